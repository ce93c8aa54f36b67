/*
 * Checks that when a contact who is an app user sets a new profile picture, the user's app learns
 * of it by push, fetches the picture from the server and saves it where ImageManager looks it up
 * for that contact. The picture is a plain red square, sent by the other account through the
 * server API, so the saved file can be checked with a single pixel.
 */
package com.ba.mobile.android.primo;

import static com.ba.mobile.android.primo.ContactsImportTest.importFromTab;
import static com.ba.mobile.android.primo.ContactsImportTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.ba.mobile.android.primo.contacts.Contact;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.primo.mobile.android.app.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import okhttp3.FormBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.phone.PhoneBook;

@RunWith(RobolectricTestRunner.class)
public class ContactPictureTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aContactsNewPictureIsPushedFetchedAndSavedForTheContact() throws Exception {
		OtherParty gus = new OtherParty(app.server, "picgus15", Map.of("msisdn", "14155550177"));
		new PhoneBook().add("Gus", "Pike", "+14155550177");
		app.logInAsNewUser("picown15", "pictures1");
		importFromTab(app);
		// The contact must be in ContactCache before its device contact can be read below.
		app.waitFor("Gus as an app user", () -> app.deliverPushes() && rows(app).equals(Arrays.asList("Other picgus15")) && ContactCache.getInstance().getItemByKey("picgus15") != null);

		// Gus's phone sets a new picture: the server tells the owner's app, which fetches and keeps it
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Sends the PNG as base64 without line breaks, with the other account's login token, as
		// that account's own phone would.
		gus.call("manageintl__SetProfileImage", new FormBody.Builder().add("login_token", gus.loginToken)
				.add("base64_data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
		Contact gusContact = ContactCache.getInstance().getItemByKey("picgus15").getDeviceContact();
		// The path is found by the contact's country code value and exists only once the fetch has
		// saved the file, so the wait keeps delivering pushes until then.
		app.waitFor("the saved picture", () -> app.deliverPushes() && ImageManager.getContactPicturePath(gusContact.getCountryCode()) != null);
		assertEquals("picgus15", app.server.lastCall("GetContactProfileImage").param("contact_login_name"));
		Bitmap saved = BitmapFactory.decodeFile(ImageManager.getContactPicturePath(gusContact.getCountryCode()));
		// Only the middle pixel is checked, with a margin on each channel, because the assertion's
		// message says the picture is saved as a JPEG, and its compression can shift exact values.
		int middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
		assertTrue("red, as saved as a JPEG", Color.red(middle) > 240 && Color.green(middle) < 16 && Color.blue(middle) < 16);
	}
}
