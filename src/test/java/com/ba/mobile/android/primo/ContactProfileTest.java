/*
 * Walks through the profile of a contact who is an app user and then the profile of one who is
 * only in the phone book. From Bob's profile it places a voice call that Bob's Phone receives and
 * declines, marks him a favourite, shares him as a vCard through the system chooser, blocks his
 * number and opens a chat. From Ann's profile it opens the invitation screen. Each action is
 * checked by what it leaves behind: the other phone's call states, the database row, the started
 * intent and the file it points to, and the button labels that flip.
 */
package com.ba.mobile.android.primo;

import static com.ba.mobile.android.primo.ContactsImportTest.rows;
import static com.ba.mobile.android.primo.ContactsImportTest.signUpAndImport;
import static com.ba.mobile.android.primo.DirectorySearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.linphone.core.Call;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.phone.PhoneBook;
import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void anAppUsersProfileCallsFavouritesSharesBlocksAndChatsAndAPhoneContactsInvites() throws Exception {
		Account bob = app.server.state.createAccount("prfbob15", "secret18");
		bob.profile.put("first_name", "Bob");
		bob.profile.put("last_name", "Stone");
		bob.profile.put("msisdn", "14155550141");
		PhoneBook phone = new PhoneBook();
		phone.add("Bob", "Stone", "+14155550141");
		phone.add("Ann", "Zane", "+14155550142");
		Application context = RuntimeEnvironment.getApplication();
		Phone.prepareDevice();
		Phone bobsPhone = new Phone(bob);
		app.launchToLogin();
		signUpAndImport(app, "prf15user", "profiles1", "prf15@example.org");
		app.waitFor("the main screen", app::onMainScreen);
		((TabLayout) app.view(R.id.tab_layout)).getTabAt(3).select();
		// Row 0 is Bob because app users are listed above the other contacts. The wait also
		// delivers pushes, so his app-user mark can arrive.
		app.waitFor("Bob as an app user", () -> app.deliverPushes() && rows(app).size() == 2 && rows(app).get(0).equals("Bob Stone"));

		row(0).findViewById(R.id.iconPrimo).performClick();
		app.waitFor("Bob's profile", () -> app.fragment("amprfbob15") != null);
		View profile = app.fragment("amprfbob15").getView();
		// Lets the profile finish filling its views before their text is read.
		app.idle();
		assertEquals("Bob Stone", text(profile, R.id.primo_user_name));
		assertEquals("prfbob15", text(profile, R.id.textView_contact_primo_username_data));

		profile.findViewById(R.id.button_primo_voice).performClick();
		// The call is seen on Bob's side through the states his Phone records, and its remote
		// address names the calling user.
		app.waitFor("Bob's phone ringing", () -> bobsPhone.states.contains(Call.State.IncomingReceived));
		assertTrue(bobsPhone.call.getRemoteAddress().asStringUriOnly().startsWith("sip:prf15user@"));
		// Bob ends the call without answering. The app then shows its busy-call buttons, and
		// Cancel returns to the user screen.
		bobsPhone.call.terminate();
		app.waitFor("the declined call", () -> app.view(R.id.buttons_busy_call_container).isShown());
		app.click(R.id.buttonCancel);
		app.waitFor("the call's end", () -> app.view(R.id.user_screen).isShown());

		profile.findViewById(R.id.favorite_btn).performClick();
		assertEquals(context.getString(R.string.contacts_chats_option_unfavorite), text(profile, R.id.favorite_btn));
		// The favourite is stored as the string "true" on the contact's database row.
		assertEquals("true", PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, "prfbob15").getFa());

		profile.findViewById(R.id.send_contact_btn).performClick();
		// The share goes through a chooser intent that wraps an ACTION_SEND, whose stream is a
		// content URI under the app's own provider authority.
		Intent chooser = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(context.getPackageName() + ".provider", shared.getAuthority());
		// The file the app's FileProvider hands out (read directly: closing a provider's stream needs java.io opened to Robolectric)
		String card = new String(Files.readAllBytes(new File(FileManager.getExternalFilesPath(context), shared.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
		// The card is passed as the assertion message, so a failure shows its text.
		assertTrue(card, card.startsWith("BEGIN:VCARD") && card.contains("\nN:Stone;Bob;") && card.contains("TEL;CELL;PREF:+14155550141"));

		profile.findViewById(R.id.block_contact_btn).performClick();
		app.waitFor("the block dialog", () -> app.fragment("BlockContactDialogFragment") != null);
		View dialog = app.fragment("BlockContactDialogFragment").getView();
		ListView numbers = dialog.findViewById(R.id.blocked_contacts_list);
		// Selects the first number in the block dialog before Done. The profile's block button
		// then reads as unblock.
		numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.select).performClick();
		dialog.findViewById(R.id.btn_done).performClick();
		app.waitFor("Bob blocked", () -> context.getString(R.string.contacts_primo_profile_un_block).equals(text(profile, R.id.block_contact_btn)));

		profile.findViewById(R.id.button_primo_chat).performClick();
		app.waitFor("the chat with Bob", () -> app.fragment("ChatFragmentprfbob15") != null);
		// Two back presses leave the chat and then the profile, returning to the main screen.
		app.activity.onBackPressed();
		app.activity.onBackPressed();
		app.waitFor("the main screen", app::onMainScreen);
		app.waitFor("the Contacts tab", () -> rows(app).size() == 2);
		row(1).findViewById(R.id.iconPrimo).performClick();
		app.idle();
		// Ann's profile is read as whatever fragment fills the container, because no tag is looked
		// up for her.
		View annProfile = app.activity.getFragmentManager().findFragmentById(R.id.container).getView();
		assertEquals("Ann Zane", text(annProfile, R.id.primo_user_name));
		annProfile.findViewById(R.id.invite_contact_btn).performClick();
		app.waitFor("the invitation screen", () -> app.fragment("InviteRewardFragment") != null);
	}

	/**
	 * Builds a fresh view of one row of the contacts list from its adapter on each call, so it
	 * reflects the row's current state.
	 */
	private View row(int index) {
		ListView list = app.view(R.id.user_listview);
		return list.getAdapter().getView(index, null, list);
	}
}
