/*
 * Converts a string to and from an ASCII form in which every character outside printable ASCII,
 * except newline, is written as a backslash, 'u' and four lowercase hex digits. unescapeUnicode
 * reverses this and leaves any backslash-u that is not followed by four hex digits as it is.
 */
package com.ba.mobile.android.primo.util2;

public class UnicodeEscapes {

    public static String escapeUnicode (String input) {

        if (input != null) {
            StringBuffer b = new StringBuffer();

            int len = input.length();
            for (int i=0; i<len; i++) {
                char ch = input.charAt(i);
                if ((0x20 <= ch && ch <= 0x7e) || ch == '\n') { // Space to Tilde (visible) ascii and \n are allowed through as is
                    b.append(ch);
                } else { // Convert char to unicode escape form (4 digits zero filled hex)
                    b.append("\\u");
                    String hex = Integer.toHexString(input.charAt(i) & 0xffff);
                    // Pads the hex on the left to four digits. Char 0xE9 gives "e9", which is
                    // written as "00e9" after the backslash-u prefix. A character above U+FFFF
                    // comes out as its two surrogate chars, each escaped separately.
                    for(int k=0;k<4-hex.length();k++) {
                        b.append("0");
                    }
                    b.append(hex.toLowerCase());
                }
            }

            return new String(b);
        } else {
            return null;
        }
    }


    public static String unescapeUnicode (String input) {
        if (input != null) {
            // Text with no escapes is returned as the same string.
            if (input.indexOf("\\u") == -1) {
                return input;
            }

            String result = "";

            int esc = input.indexOf("\\u");
            while (esc != -1) {
                if (esc!=0) {
                    result += input.substring(0, esc);
                }
                // Math.min stops at the end of the text. An escape cut short, such as a
                // backslash-u followed by only "12", yields fewer than four characters and fails
                // the check below.
                String hex = input.substring(esc+2, Math.min(esc+6, input.length()));
                if (hex.matches("[0-9a-fA-F]{4}")) {
                    result += (char) Integer.parseInt(hex, 16);
                    // Moves past the whole six-character escape so the next search starts after
                    // it.
                    input = input.substring(esc+6);
                } else {
                    // not an escape: the backslash and the u stay as they are
                    result += "\\u";
                    input = input.substring(esc+2);
                }
                esc = input.indexOf("\\u");
            }

            return result + input;
        }
        // Unlike escapeUnicode, a null input gives an empty string here.
        return "";
    }
}
