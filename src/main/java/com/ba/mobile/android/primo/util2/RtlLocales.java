/*
 * Tells whether a locale uses a right-to-left language by looking its language code up in a fixed,
 * unmodifiable set built once in a static initializer.
 */
package com.ba.mobile.android.primo.util2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RtlLocales {
	private static final Set<String> rtlLanguages;
	
	static {
		Set<String> pLanguages = new HashSet<String>();
		pLanguages.add("ar");
		pLanguages.add("dv");
		pLanguages.add("fa");
		pLanguages.add("ha");
		pLanguages.add("he");
		pLanguages.add("iw");
		pLanguages.add("ji");
		pLanguages.add("ps");
		pLanguages.add("ur");
		pLanguages.add("yi");
		
		rtlLanguages = Collections.unmodifiableSet(pLanguages);
	}
	
	public static boolean isRtl(Locale iLocale) {
		if (iLocale == null) return false;
		// Only the language part is compared, so a locale with language "ar" counts whatever its
		// country.
		return rtlLanguages.contains(iLocale.getLanguage());
	}
}
