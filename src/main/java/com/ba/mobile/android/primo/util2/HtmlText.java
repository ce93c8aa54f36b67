/*
 * Builds HTML strings for chat message bubbles and turns HTML into Android Spanned text.
 * formatHtml and formatHtmlWithLinks wrap the message in a styled div whose text alignment depends
 * on whether the message was received. They then use findLinks to locate URLs and replace each one
 * in place with an anchor, or, in formatHtml only, with a YouTube iframe built by youtubeEmbed;
 * hrefs are normalised through ensureHttp. The other static helpers classify media links, unescape
 * and trim trailing newlines, expand matching short links, turn "##"-marked text into a link, and
 * parse HTML with toSpanned.
 */
package com.ba.mobile.android.primo.util2;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.webkit.URLUtil;

import com.ba.mobile.android.primo.account.LogManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlText {

	private static final String logTag = "";


	/**
	 * The message text is appended raw, so any markup it contains passes straight through. Each
	 * found link is rewritten with replaceAll on a quoted pattern, so a link that appears twice is
	 * replaced everywhere in one pass.
	 */
	public static String formatHtml(String text, boolean isReceived) {
		String htmlString = "<html><body>"
				+ "<div style='font-size:20pt; word-wrap:break-word; text-align:"
				+ (isReceived ? "left" : "right") + " '>"
				+ text;

		ArrayList<String> links = findLinks(text);

		if (links.size() > 0) {
			for (int i = 0, l = links.size(); i < l; i++) {
				// The presence check runs against the original text, not against the growing
				// htmlString.
				if (text.contains(links.get(i).toString())) {

					// Any link whose text contains "youtube" goes to youtubeEmbed, which returns
					// either an iframe or a plain anchor.
					if( links.get(i).toString().contains("youtube")) {
						htmlString = htmlString.replaceAll(
								Pattern.quote(links.get(i).toString().trim()),
								youtubeEmbed(links.get(i).toString().trim()));
					} else {
						htmlString = htmlString.replaceAll(
								Pattern.quote(links.get(i).toString().trim()),
								" <a href='" + ensureHttp(links.get(i).toString()) + "'>"
										+ links.get(i).toString().trim() + "");
					}
				}
			}
		}

		// Newlines are removed rather than turned into line breaks, so a multi-line message
		// renders as one run of text.
		if (text != null && text.contains("\n")) {
			htmlString = htmlString.replaceAll("\n", "");
		}

		return htmlString + "</div></body></html>";
	}

	/**
	 * Works like formatHtml, but every link becomes an anchor and none is embedded as a YouTube
	 * player.
	 */
	public static String formatHtmlWithLinks(String text, boolean isReceived) {
		String htmlString = "<html><body>"
				+ "<div style='font-size:20pt; word-wrap:break-word; text-align:"
				+ (isReceived ? "left" : "right") + " '>"
				+ text;

		ArrayList<String> links = findLinks(text);

		if (links.size() > 0) {
			for (int i = 0, l = links.size(); i < l; i++) {
				if (text.contains(links.get(i).toString())) {

					htmlString = htmlString.replaceAll(
							Pattern.quote(links.get(i).toString().trim()),
							" <a href='" + ensureHttp(links.get(i).toString()) + "'>"
									+ links.get(i).toString().trim() + "");

				}
			}
		}

		if (text != null && text.contains("\n")) {
			htmlString = htmlString.replaceAll("\n", "");
		}

		return htmlString + "</div></body></html>";
	}

	/**
	 * The link is used unchanged as both href and anchor text; unlike the formatters, it does not
	 * pass through ensureHttp.
	 */
	public static String linkHtml(String link) {
		return "<html><body>"
				+ "<div style='font-size:20pt; word-wrap:break-word'>"
				+ " <a href='"
				+ link
				+ "'>" + link + "";
	}

	/**
	 * True only when findLinks returns exactly one link and that link equals the whole trimmed
	 * input. Null or empty input yields false: findLinks returns an empty list, and the && stops
	 * before input.trim() runs.
	 */
	public static boolean isSingleLink(String input){
		ArrayList<String> links = findLinks(input);
		if(links.size() == 1 && links.get(0).toString().trim().equals(input.trim()))
			return true;
		else
			return false;
	}


	private static String ensureHttp(String link) {
		if(!link.contains("http")){
			return "http://" + link;
		}
		return link;
	}

	/**
	 * There are three cases. An "/embed/" link is used directly as the iframe src. A link
	 * containing "=" takes the text after its first "=" up to the next "&" as the video id, so
	 * "watch?v=abc&t=5" gives "abc". Anything else becomes a plain anchor.
	 */
	private static String youtubeEmbed(String link) {
		if(link.contains("/embed/")){
			return "<iframe class='youtube-player' type='text/html' src='"+link+"' frameborder='0'></iframe>";
		} else if (link.contains("=")) {
			return "<iframe class='youtube-player' type='text/html' src='"+"http://www.youtube.com/embed/"+ link.split("=")[1].split("&")[0] +"' frameborder='0'></iframe>";
		}
		return " <a href='" + link + "'>" + link + "";
	}

	/**
	 * Makes two regex passes over the text. The first adds every match; the second adds only
	 * matches not already in the list. The result therefore keeps first-pass order, followed by
	 * new second-pass matches. Null or empty text returns an empty list.
	 */
	public static ArrayList<String> findLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();

		if (text == null || text.isEmpty()) {
			return links;
		}

		String s = text;

		String regex = "";

		Matcher matcher = Pattern.compile(regex).matcher(s);

		while (matcher.find()) {

			String urlStr = matcher.group();
			// A match wrapped in parentheses, such as "(x.com/a)", is stored without them as
			// "x.com/a".
			if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
				urlStr = urlStr.substring(1, urlStr.length() - 1);

			}

			links.add(urlStr);
		}

		regex = "";

		matcher = Pattern.compile(regex).matcher(s);

		while (matcher.find()) {
			String urlStr = matcher.group();
			if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
				urlStr = urlStr.substring(1, urlStr.length() - 1);
			}

			if(!links.contains(urlStr))
				links.add(urlStr);
		}

		return links;
	}

	/**
	 * Returns 8 for null or empty input and when nothing matches. An image extension (matched
	 * case-insensitively, e.g. ".PNG") sets 9. Later passes overwrite earlier ones, so a match in
	 * the last pass (10) wins over the second pass (11), which wins over 9.
	 */
	public static int getMediaType(String href) {

		if (href == null || href.isEmpty()) {
			return 8;
		}

		int type = 8;

		String regex = "(?i)\\.(tiff|tif|jpg|jpeg|gif|png|bmp|BMPf|ico|cur|xbm)";

		Matcher matcher = Pattern.compile(regex).matcher(href);

		// One match is enough to set the type; repeated finds just assign the same value again.
		while (matcher.find()) {
			type = 9;
		}

		regex = "";

		matcher = Pattern.compile(regex).matcher(href);

		while (matcher.find()) {
			type = 11;
		}

		regex = "";

		matcher = Pattern.compile(regex).matcher(href);

		while (matcher.find()) {
			type = 10;
		}
		return type;
	}

	/**
	 * Turns each backslash immediately followed by 'n' into a real newline, so the characters a,
	 * \, n, b become a, newline, b. A backslash in the last position is kept as is.
	 */
	private static CharSequence unescapeNewlines(CharSequence str) {
		String unescapedStr = "";
		for(int i=0; i<str.length(); i++){
			if(str.charAt(i) == '\\' && i + 1 < str.length() && str.charAt(i+1) == 'n'){
				unescapedStr += "\n";
				i++;
			} else {
				unescapedStr += str.charAt(i);
			}
		}

		return unescapedStr;
	}

	/**
	 * Unescapes "\n" sequences first, then strips every trailing newline, so "hi" followed by two
	 * newlines (escaped or real) becomes "hi". An input made only of newlines becomes empty. Null
	 * input throws inside unescapeNewlines.
	 */
	public static CharSequence trimTrailingNewlines(CharSequence str){

		str = unescapeNewlines(str);

		if(str.length() > 0){
			while(str.length() > 0 && str.charAt(str.length()-1)=='\n'){
				str = str.subSequence(0, str.length()-1);
			}
		}

		return str;
	}

	/**
	 * Splits the input, and for each piece URLUtil accepts as an http or https URL, replaces every
	 * literal occurrence with expandShortUrl's result. Matcher.quoteReplacement stops a "$" or "\"
	 * in the expanded URL from being read as a group reference.
	 */
	public static String expandShortUrls(String input){
		String output= input;

		String[] links = input.split("");

		for (String link : links) {
			if(URLUtil.isHttpUrl(link) || URLUtil.isHttpsUrl(link)){
				output= output.replaceAll(Pattern.quote(link.toString().trim()),
						Matcher.quoteReplacement(expandShortUrl(link).toString().trim()));
			}
		}

		return output;
	}

	/*
	Rewrites a matching short link into a youtube.com/watch?v= URL
	whose video id is taken from the link's path.
	 */
	public static String expandShortUrl(String url){

		// Keeps the original protocol and uses the link's path, minus its leading slash, as the v
		// parameter; a path of "/abc" ends in "watch?v=abc". Only getPath is read, so any query
		// string on the short link is dropped.
		try{
			if(url.contains("")) {
				final URL tempUrl = new URL(url);
				final boolean hasWww = url.contains("www");
				url = tempUrl.getProtocol() + "://";
				if (hasWww){
					url = url + "";
				}
				url = url+ "youtube.com/watch?v=";
				url = url + (tempUrl.getPath().startsWith("/")? tempUrl.getPath().substring(1) : tempUrl.getPath());
			}
		} catch (MalformedURLException e){
			// Because new URL throws before any reassignment, the caller gets back the original
			// url unchanged.
			LogManager.getInstance().logWithError(1, logTag, "Error in expanding shortURL", null);
		}

		return url;
	}

	/**
	 * Only the first pair of "##" markers is used: the text between them becomes the anchor text
	 * for linkUri, and the text before and after is kept. Null, empty or a single unmatched "##"
	 * returns the input unchanged.
	 */
	public static String linkMarkedText(String inTxt, String linkUri) {
		if (inTxt == null || inTxt.isEmpty()) {
			return inTxt;
		}

		String outTxt = inTxt;
		String linkTxt = null;
		int sI = inTxt.indexOf("##");
		int eI = -1;
		if (sI > -1){
			eI = inTxt.indexOf("##",sI+2);
			if( eI > -1) {
				// Moves the end index past the closing marker, so substring covers both markers
				// and the tail starts after them.
				eI +=2;
				linkTxt = inTxt.substring(sI, eI).replaceAll("##", "");
				outTxt = inTxt.substring(0, sI) + "<a href=" + linkUri + " >" + linkTxt + ""
						+ inTxt.substring(eI, inTxt.length());
			}
		}

		return outTxt;
	}

	/**
	 * Uses FROM_HTML_MODE_LEGACY on Android N and later and the one-argument fromHtml before that.
	 * Any exception is logged and null is returned, so callers must handle a null result.
	 */
	public static Spanned toSpanned (String text) {
		Spanned spanned = null;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
			} else {
				spanned = Html.fromHtml ( text );
			}
		}catch (Exception e){
			LogManager.getInstance().logWithError(1, logTag, "Error fromHtml", e);
		}

		return spanned;
	}
}
