package com.ba.mobile.android.primo.util2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmoticonUtils {
	/**
	 * Maps each emoticon text to the emoji string that replaces it. It is filled once in the
	 * static block below and only read after that.
	 */
	private static Map<String, String> emoticons;
	
	static {
        emoticons = new HashMap<String, String>();

        emoticons.put(":-)", "\uD83D\uDE0A"); // smile
        emoticons.put(":)", "\uD83D\uDE0A");
        emoticons.put(":]", "\uD83D\uDE0A");

        emoticons.put(";)", "\uD83D\uDE09"); // wink
        emoticons.put(";-)", "\uD83D\uDE09");
        emoticons.put(";-]", "\uD83D\uDE09");
        
        emoticons.put(";-(", "\uD83D\uDE22"); // cry
        emoticons.put(";(", "\uD83D\uDE22");
        emoticons.put(":-D", "\uD83D\uDE00"); // laugh
        emoticons.put(":D", "\uD83D\uDE00");
        emoticons.put(":-/", "\uD83D\uDE15"); // unsure
        emoticons.put(":/", "\uD83D\uDE15");
        emoticons.put(":-(", "\uD83D\uDE1E"); // sad frown
        emoticons.put(":(", "\uD83D\uDE1E");
        emoticons.put(":[", "\uD83D\uDE1E");
        emoticons.put(":O", "\uD83D\uDE27"); // gasping
        emoticons.put(":-O", "\uD83D\uDE27");
        emoticons.put(":-*", "\uD83D\uDE18"); // kiss
        emoticons.put(":*", "\uD83D\uDE18");
        emoticons.put(":-P", "\uD83D\uDE1B"); // tongue
        emoticons.put(":P", "\uD83D\uDE1B");
        emoticons.put(":-$", "\uD83D\uDE0A"); // blush?
        emoticons.put(":$", "\uD83D\uDE0A");
        emoticons.put("(blush)", "\uD83D\uDE0A"); // blush
        
        emoticons.put("|-)", "\uD83D\uDCA4"); // sleeping
        emoticons.put("|-(", "\uD83D\uDE12"); // bored
        emoticons.put("(inlove)", "\uD83D\uDE0D"); // in love

        emoticons.put("X-(", "\uD83D\uDE23"); // angry
        emoticons.put("x(", "\uD83D\uDE23");

        emoticons.put("B-)", "\uD83D\uDE0E"); // sunglasses
        emoticons.put("B)", "\uD83D\uDE0E");
        emoticons.put("(cool)", "\uD83D\uDE0E");
        
        emoticons.put("(party)", "\uD83C\uDF89"); // party, hooray
        emoticons.put("(grin)", "\uD83D\uDE2C"); // grin
        emoticons.put("(bomb)", "\uD83D\uDCA3"); // bomb
        emoticons.put("(clap)", "\uD83D\uDC4F"); // clap
        emoticons.put("(rofl)", "\uD83D\uDE02"); // laugh
        emoticons.put("(lol)", "\uD83D\uDE02"); // laugh?
        emoticons.put("(joy)", "\uD83D\uDE02"); // laugh?
        emoticons.put("(y)", "\uD83D\uDC4D"); // thumb up
        emoticons.put("(Y)", "\uD83D\uDC4D"); // thumb up
        emoticons.put("(n)", "\uD83D\uDC4E"); // thumb down
        emoticons.put("(N)", "\uD83D\uDC4E"); // thumb down
        emoticons.put("(angel)", "\uD83D\uDE07"); // angel
        emoticons.put("(devil)", "\uD83D\uDE08"); // devil
        emoticons.put("(angry)", "\uD83D\uDE21"); // angry large
        emoticons.put("(smirk)", "\uD83D\uDE0F"); // smirk
        
        // The key is HTML-escaped, so it matches text in which '<' has already been turned into
        // "&lt;".
        emoticons.put("&lt;3", "\u2764\uFE0F"); // heart red
        emoticons.put("(h)", "\u2764\uFE0F"); // heart red
        emoticons.put("(sun)", "\uD83C\uDF1E"); // sun
        emoticons.put("(music)", "\uD83C\uDFB6"); // music
        emoticons.put("(rain)", "\u2614"); // rain
        emoticons.put("(coffee)", "\u2615"); // coffee
        emoticons.put("(beer)", "\uD83C\uDF7A"); // beer
        emoticons.put("(flex)", "\uD83D\uDCAA"); // flex
        emoticons.put("(drink)", "\uD83C\uDF78"); // drink
        emoticons.put("(star)", "\uD83C\uDF1F"); // star
        emoticons.put("(surf)", "\uD83C\uDFC4"); // surf
    }
	
	// true if iString occurs inside one of the links found in iText
	private static boolean containsText(String iString, String iText) {
		boolean pRes = false;
		// Returns true as soon as the toString of one link from HtmlText.findLinks contains
		// iString. With no links it stays false.
		ArrayList<?> pParts = HtmlText.findLinks(iText);
		
		for (int i = 0, cSize = pParts.size(); i < cSize; i++) {
			if (pParts.get(i).toString().contains(iString)) {
				pRes = true;
				break;
			}
		}
		
		return pRes;
	}
	
	public static CharSequence replaceEmoticons(CharSequence iSource) {
		// Edits go into a copy, so the caller's CharSequence is left unchanged and a new String is
		// returned.
		StringBuffer pBuffer = new StringBuffer(iSource);
		
		for (String pKey : emoticons.keySet()) {			
			// The index is searched again in the current buffer for each key, so earlier
			// replacements that changed the buffer's length cannot leave stale positions. Only the
			// first match of the key is used.
			int pIndex = pBuffer.indexOf(pKey);
			
			// The link check uses the original source text, not the partly replaced buffer. An
			// emoticon that appears anywhere inside a link is therefore not replaced anywhere in
			// the text.
			if (pIndex > -1 && !containsText(pKey, iSource.toString())) {
				pBuffer.replace(pIndex, pIndex + pKey.length(), emoticons.get(pKey));
			}
		}
		
		return pBuffer.toString();
	}
	
	public static boolean containsIgnoreCase(String str, String subString) {
		// An empty subString is found in any str. The loop below also yields false when subString
		// is longer than str, because its start index is then negative.
		int pLength = subString.length();
		
		if (pLength == 0) {
	        return true;
		}
		
	    // Both cases of the first character are taken, so most positions can be skipped before the
	    // full comparison.
	    char pFirstLo = Character.toLowerCase(subString.charAt(0));
	    char pFirstUp = Character.toUpperCase(subString.charAt(0));

	    // Tries each possible start position from the last one back to 0. For example, for str
	    // "abcd" and subString "CD" it starts at index 2.
	    for (int i = str.length() - pLength; i >= 0; i--) {
	        char ch = str.charAt(i);
	        
	        if (ch != pFirstLo && ch != pFirstUp) {
	            continue;
	        }

	        // regionMatches with ignoreCase true compares the whole subString from position i.
	        if (str.regionMatches(true, i, subString, 0, pLength)) {
	            return true;
	        }
	    }

	    return false;
	}
	
	public static boolean isCountryUrl(String iURL) {
		// Null and empty URLs give false instead of throwing.
		return (iURL != null && !iURL.isEmpty() && iURL.startsWith("primo://country_"));
	}
	
	public static String getCountryCode(String iCountryUrl) {
		return iCountryUrl.substring("primo://country_".length(), "primo://country_".length() + 2);
	}
	
	public static boolean isBoltonUrl(String iURL) {
		return (iURL != null && !iURL.isEmpty() && iURL.startsWith("primo://bolton_"));
	}
	
	public static String getBoltonCode(String iCountryUrl) {
		return iCountryUrl.substring("primo://bolton_".length(), "primo://bolton_".length() + 2);
	}
	
	public static boolean isInvokeApiUrl(String iURL) {
		return (iURL != null && !iURL.isEmpty() && iURL.startsWith("primo://invokeAPI_"));
	}
	
	public static String getInvokeApiName(String iURL) {
		return iURL.substring("primo://invokeAPI_".length(), iURL.length());
	}
}
