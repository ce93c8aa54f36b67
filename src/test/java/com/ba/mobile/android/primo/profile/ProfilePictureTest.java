/*
 * Covers the gallery path of the profile picture. The test writes a 600×400 JPEG into the cache
 * and picks the first item of the add-photo dialog. It returns the file as the chooser's result,
 * runs the crop activity and feeds its result back, then waits until the server profile holds an
 * image. It fetches the stored image by the URL the API returns and requires a square of at most
 * 300 pixels. After a restart, Home must fetch the avatar and draw it as a bitmap. NATIVE graphics
 * mode makes encoding, decoding and bitmap sizes real.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePictureTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aPictureFromTheGalleryIsCroppedUploadedAndShownAfterANewStart() throws Exception {
		Account account = app.logInAsNewUser("i11picture", "picture12");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// 600 by 400 is not square, so the later width-equals-height check shows that cropping
			// took place.
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Nav.fromMyAccount(app, R.id.profile_layout, "ProfileFragment");
		Nav.open(app, R.id.picture_layout, "PrimoPictureFragment");

		app.click(R.id.button_add_photo);
		// Item 0 of the picker dialog must be the one that starts the chooser checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		app.idle();
		ShadowActivity screen = shadowOf(app.activity);
		Intent gallery = screen.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
		// Robolectric launches nothing for a started activity, so the chooser's answer is
		// delivered by hand with a file URI of the written photo.
		screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		app.idle();

		Intent crop = screen.getNextStartedActivityForResult().intent;
		// The crop screen is built and set up by hand from the app's crop intent, for the same
		// reason.
		CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		app.waitFor("the cropped picture", () -> {
			// Done is clicked again on each poll until the activity finishes, so a click that does
			// not finish it is simply retried.
			cropScreen.findViewById(R.id.btn_done).performClick();
			return cropScreen.isFinishing();
		});
		ShadowActivity cropped = shadowOf(cropScreen);
		// Hands the crop activity's result code and data to the app's activity as the answer to
		// its crop request.
		screen.receiveResult(crop, cropped.getResultCode(), cropped.getResultIntent());
		app.waitFor("the upload", () -> account.profile.get("profile_image_large") != null);

		// Calls the profile image API directly with the account's username and login token; its
		// JSON answer carries the image URL read next.
		String url = new OkHttpClient().newCall(new Request.Builder().url(app.server.baseUrl()
				+ "/pr/manageintl/3/app/api/manageintl__GetProfileImage").post(new FormBody.Builder()
				.add("username", account.username).add("login_token", account.loginToken).build()).build())
				.execute().body().string();
		url = (String) app.server.gson.fromJson(url, Map.class).get("url");
		Bitmap stored;
		try (InputStream in = new URL(url).openStream()) {
			stored = BitmapFactory.decodeStream(in);
		}
		assertEquals(stored.getWidth(), stored.getHeight());
		assertTrue(stored.getWidth() <= 300);

		app.restart();
		// Requires a request under /avatars/ as well as a bitmap drawable, so the avatar must have
		// been fetched from the server and not only drawn.
		app.waitFor("the avatar on Home", () -> app.server.received().stream().anyMatch(r -> r.path.startsWith("/avatars/"))
				&& ((ImageView) app.view(R.id.primo_user_avatar)).getDrawable() instanceof BitmapDrawable);
	}
}
