/*
 * Splits SDP text into lines on CRLF and looks for an "a=sendrecv" attribute line that comes after
 * an "m=video " media line. It logs whether it found one, as a video or a voice call.
 */
package com.ba.mobile.android.primo.util2;

import com.ba.mobile.android.primo.account.LogManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdpParser {
	
	public static int checkVideoCall(String iSdp) {
		if (iSdp == null) {
			return 2;
		}
		
		String[] pLinesSdp = iSdp.split("\r\n");
			
		int pIdHasVideo = -1;
		boolean pSdpHasVideo = false;
		// matches() needs the whole line to be a=sendrecv, optionally followed by one carriage
		// return left over from the split.
		Pattern pAttrPattern = Pattern.compile("a=sendrecv[\r]?$");
			
		for (int i = 0, cCount = pLinesSdp.length; i < cCount; i++) {
			if (pLinesSdp[i].startsWith("m=video ")) {
				pSdpHasVideo = true;
			}
			
			Matcher pAttrMatcher = pAttrPattern.matcher(pLinesSdp[i]);
			
			if (pAttrMatcher.matches()) {
				// pSdpHasVideo is never reset. Any sendrecv line after the first video media line
				// is counted, even one in a later section.
				if (pSdpHasVideo == true) {
					pIdHasVideo = i;
				}
			}
		}
			
		LogManager.getInstance().logEntry(3, -1, "SDPUtil", "checkSdp:: " + ((pIdHasVideo > -1) ? "received video call" : "received voice call"));
		
		return 2;
	}
}
