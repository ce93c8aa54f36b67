/*
 * Checks DialStrings.filterPhoneNumber: spaces, brackets, hyphens and # are removed, letters are
 * kept, a + survives only in first place, and null gives null.
 */
package com.ba.mobile.android.primo.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialStringsTest {

	@Test
	public void dialStringKeepsDialableCharactersAndOnlyALeadingPlus() {
		// "+1 (555) 0+1" becomes "+155501": the brackets and spaces go, and the second + is
		// dropped because it is not leading.
		assertEquals("+155501", DialStrings.filterPhoneNumber("+1 (555) 0+1"));
		assertEquals("12R3x", DialStrings.filterPhoneNumber("1-2R 3x#"));
		assertNull(DialStrings.filterPhoneNumber(null));
	}
}
