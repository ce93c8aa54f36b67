/*
 * Turns a phone number string into dial characters. Digits, '+', R, L, X and x are kept in order
 * and everything else is dropped. A null input gives null.
 */
package com.ba.mobile.android.primo.util2;

public class DialStrings {
	public static final String filterPhoneNumber(String iPhoneNumber) {
		if (iPhoneNumber == null) return null;
		
		int pLength = iPhoneNumber.length();
		StringBuffer pBuffer = new StringBuffer(pLength);
		// Becomes true once any character has been kept, so a later '+' is skipped. For example,
		// "+1 (+2)" becomes "+12".
		boolean pCharAppended = false;
		
		for (int i = 0; i < pLength; i++) {
			char cChar = iPhoneNumber.charAt(i);
			// a '+' is only kept as the first character of the result
			if (!isPhoneNumberChar(cChar) || (cChar == '+' && pCharAppended)) continue;
			pBuffer.append(cChar);
			pCharAppended = true;
		}
		
		return pBuffer.toString();
	}
	
	public static final boolean isPhoneNumberChar(char iCharacter) {
		return (iCharacter >= '0' && iCharacter <= '9') || iCharacter == '+' ||
			iCharacter == 'R' || iCharacter == 'L' || iCharacter == 'X' || iCharacter == 'x';
	}
}
