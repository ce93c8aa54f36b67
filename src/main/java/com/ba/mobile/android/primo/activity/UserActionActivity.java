/*
 * Hosts the main screen of the app. It switches between a six-tab pager, a fragment container, a
 * call screen and a tutorial screen through showScreen's integer codes. onCreate registers two
 * local broadcast receivers whose actions drive login, registration, call start and end, purchase
 * status, dialogs and deep links. Logged-out users get the tutorial or the login screen, while
 * logged-in users go through initAfterLogin, which builds the tabs, loads user data, syncs with
 * the server and processes buddies. Once resumed, notification, contact-profile, app-scheme and
 * share intents are handled, and each handled intent is replaced with an empty one. Work that
 * needs a resumed activity is parked in pendingRunnable, the consent screen waits in
 * pendingConsentRunnable until a call ends, and shared content waits in pendingShareContent until
 * the contact picker reports back through onLoaded.
 */
package com.ba.mobile.android.primo.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.CallTracker;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.DeviceCapabilities;
import com.ba.mobile.android.primo.account.FileTransferManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.MessageTaskManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.account.ZendeskManager;
import com.ba.mobile.android.primo.activity.actionbar.ActionBarHelper;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.adapter.TabPagerAdapter;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account2.ProductGroup;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.ApplyRewardResponse;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.api.push.ProfileMimeTypes;
import com.ba.mobile.android.primo.api.pps.messages.ResponseMessage;
import com.ba.mobile.android.primo.api.service.ApiRequestManager;
import com.ba.mobile.android.primo.callback.ActionPairListener;
import com.ba.mobile.android.primo.callback.DismissListener;
import com.ba.mobile.android.primo.callback.ItemChangeListener;
import com.ba.mobile.android.primo.callback.ListLoadListener;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.contacts.AddressBookManager;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactSyncManager;
import com.ba.mobile.android.primo.fragments.buyplans.BaseFragment;
import com.ba.mobile.android.primo.fragments.dialogs.CallTutorialDialogFragment;
import com.ba.mobile.android.primo.payment.BraintreePaymentManager;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.service.StopCallInProgressNotificationService;
import com.ba.mobile.android.primo.tasks.PhoneBookLoader;
import com.ba.mobile.android.primo.util.LoadingIndicator;
import com.ba.mobile.android.primo.util2.EmoticonUtils;
import com.ba.mobile.android.primo.util2.EmulatorDetector;
import com.ba.mobile.android.primo.util2.InviteHelper;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.ba.mobile.android.primo.view.LoadingScreen;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the callInteractive, callEnded, keypadButton and blackBackground fields and the
 * tearDownCall, handleIntent and setSupportActionBar2 methods inherited from its superclass. The
 * ListLoadListener callbacks receive the contact picker's result for sharing, and onDismiss turns
 * a dismissal into a back press.
 */
@SuppressWarnings("deprecation")
public class UserActionActivity extends CallActivity implements DismissListener, ItemChangeListener, ListLoadListener {

	/**
	 * Tag passed to every LogManager call made through logDebug and logError, and to the ad-ID
	 * check in onCreate.
	 */
	private static final String TAG = "UserActionActivity";

	/**
	 * Initialized from the application singleton when the class loads, so that instance must
	 * already exist before this class is first touched.
	 */
	private static final String APP_SCHEME = PrimoApplication.getInstance().getString(R.string.app_scheme);

	/**
	 * Lets onStart skip registerToServices on the first start after onCreate, because the login
	 * path in onCreate registers through syncUserData; every later start re-registers.
	 */
	private boolean firstStart = true;

	/**
	 * Holds the last value of the showTutorial extra received by ActionReceiver.
	 */
	private boolean showTutorial = false;
	private InviteHelper inviteHelper;

	/**
	 * A single slot: a second deferred action arriving before the next onPostResume replaces the
	 * first one. onPostResume runs it once and then clears it.
	 */
	private Runnable pendingRunnable;
	/**
	 * Set by the consent-update broadcast when the application status is 1 or higher. The
	 * callEnded broadcast runs it and clears it.
	 */
	private Runnable pendingConsentRunnable;

	/**
	 * Holds a String, a Uri or an ArrayList of Uri, depending on the share intent; onLoaded picks
	 * the sending path by checking which of these types it is.
	 */
	private Object pendingShareContent = null;
	/**
	 * Keeps showContactPicker from opening a second picker while one share is still pending;
	 * onLoaded and onLoadStart reset it.
	 */
	private boolean shareInProgress = false;
	private boolean notificationDismissed = false;

	/**
	 * Created when the tutorial is shown and dropped when the tutorial is hidden.
	 */
	private LoadingScreen loadingScreen = null;

	private CoordinatorLayout appScreen;
	private ActionReceiver actionReceiver;
	private NetworkReceiver networkReceiver;
	private TextView serviceStatusText;
	private RelativeLayout reconnectingLayout;

	private RelativeLayout callInProgressLayout;

	private TextView callDescription;

	private CallTutorialDialogFragment callTutorialDialog;

	private Toolbar toolbar;

	public Toolbar getToolbar() {
		return toolbar;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On an emulator the activity finishes before it sets a layout or registers receivers, so
		// actionReceiver and networkReceiver stay null. onDestroy checks them for null for that
		// reason.
		if (EmulatorDetector.isEmulator()) {
			Toast.makeText(getApplicationContext(), getString(R.string.detect_emu), Toast.LENGTH_LONG).show();
			finish();
		} else {

			// The layout must be set before initViews, because every findViewById there depends on
			// it.
			setContentView(R.layout.app_bar_main);
			// Also passes TAG, presumably so that the ad-ID lookup can log under this activity's
			// tag.
			DeviceInfo.checkPlayServicesAndLoadAdId(this, TAG);

			// A null call banner text makes showUserScreen hide the call banner until a call sets one.
			PrimoApplication.getInstance().setCallBannerText(null);

			// Init views
			initViews();

			// Registers the application object for activity lifecycle callbacks each time this
			// activity is created.
			getApplication().registerActivityLifecycleCallbacks(PrimoApplication.getInstance());

			// Every action below arrives through LocalBroadcastManager, so only in-process senders
			// reach this receiver; onDestroy unregisters it with the same manager.
			actionReceiver = new ActionReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.primo.mobile.android.app.showHome");
			filter.addAction("com.primo.mobile.android.app.callEnded");
			filter.addAction("com.primo.mobile.android.app.callStarted");
			filter.addAction("com.primo.mobile.android.app.showTutorial");
			filter.addAction("com.primo.mobile.android.app.userLoginSucc");
			filter.addAction("com.primo.mobile.android.app.userLoginFail");
			filter.addAction("com.primo.mobile.android.app.userRegister");
			filter.addAction("com.primo.mobile.android.app.purchaseVerification");
			filter.addAction("com.primo.mobile.android.app.purchaseVerificationProcessed");
			filter.addAction("com.primo.mobile.android.app.onShowDialogMsg");
			filter.addAction("com.primo.mobile.android.app.importContactsSucc");
			filter.addAction("com.primo.mobile.android.app.onUserListReceived");
			filter.addAction("com.primo.mobile.android.app.signOut");
			filter.addAction("com.primo.mobile.android.app.needUpdateApp");
			filter.addAction("com.primo.mobile.android.app.onApiMaintanceMode");
			filter.addAction("com.primo.mobile.android.app.onApiMaintanceModeEnd");
			filter.addAction("com.primo.mobile.android.app.openMainPage");
			filter.addAction("com.primo.mobile.android.app.appBoyDeepLink");
			filter.addAction("com.primo.mobile.android.app.customDialogMessage");
			filter.addAction("com.primo.mobile.android.app.onOpenSmsBoltonsForCountry");
			filter.addAction("com.primo.mobile.android.app.onConsentUpdateRequires");
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionReceiver, filter);

			// A separate receiver for network and service-connection changes, registered and
			// unregistered alongside actionReceiver.
			networkReceiver = new NetworkReceiver();
			IntentFilter networkFilter = new IntentFilter();
			networkFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
			networkFilter.addAction("com.primo.mobile.android.app.onServiceConnectionChanged");
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(networkReceiver, networkFilter);

			// Logged-out users start with their notification badges cleared.
			if (!AccountManager2.getInstance().isLoggedIn()) {
				PrimoApplication.getInstance().clearBadges();
			}

			loadPublicUrls();

			// Re-armed on every create so that the onStart right after it does not call
			// registerToServices a second time.
			firstStart = true;

			// In a freshly created instance pendingShareContent still holds its initial null, so
			// login state decides the branch. A logged-out user who has never seen the tutorial
			// gets it; otherwise the login screen appears and any Facebook session left in the SDK
			// is closed.
			if (pendingShareContent == null && !AccountManager2.getInstance().isLoggedIn()) {
				if (!UserPreferences.getInstance().isTutorialPresented()) {
					showTutorial(true);
				} else {
						showLoginScreen();
						// log out of facebook if the sdk still holds a session
						if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
								LoginManager.getInstance().logOut();
						}
				}
			} else {
				// The Crashlytics user name is the account's username only when user properties
				// are allowed; otherwise it is set to an empty string.
				if (AccountManager2.getInstance().isUserPropertiesAllowed()) {
					Crashlytics.setUserName(AccountManager2.getInstance().getUsername2());
				} else {
					Crashlytics.setUserName("");
				}
				// An already logged-in user goes straight to the tabbed main screen, data loading
				// and sync.
				initAfterLogin();
			}
			DeviceCapabilities.getInstance();
		}

	}

	/**
	 * Every finish, including the emulator exit in onCreate, also stops
	 * StopCallInProgressNotificationService.
	 */
	@Override
	public void finish() {
		super.finish();
		stopService(new Intent(Intent.ACTION_MAIN).setClass(this, StopCallInProgressNotificationService.class));
	}

	ViewPager viewPager;
	TabPagerAdapter tabPagerAdapter;
	TabLayout tabLayout;
	FrameLayout containerLayout;
	RelativeLayout mainViewPagerLayout;

	/**
	 * Caches the views that the rest of the activity toggles. It needs setContentView to have run
	 * first, and it runs before any showScreen call, which relies on mainViewPagerLayout and
	 * containerLayout being looked up.
	 */
	private void initViews() {
		appScreen = (CoordinatorLayout) findViewById(R.id.app_screen);

		callInProgressLayout = (RelativeLayout) findViewById(R.id.call_in_progress_relative_layout);
		callDescription = (TextView) findViewById(R.id.call_description);

		// Tapping the call banner asks other screens to close their keyboard through a local
		// broadcast, then brings the call screen forward. On phones it also lets the sensor choose
		// the orientation.
		callInProgressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.keyBoardClose"));
				showCallScreen();
				if (getResources().getBoolean(R.bool.isPhone)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}
			}
		});

		mainViewPagerLayout = (RelativeLayout) findViewById(R.id.mainViewPagerLayout);
		// The pager stays hidden until showScreen(0) reveals it, so onFabClicked and onBackPressed
		// treat tabs as absent until then.
		mainViewPagerLayout.setVisibility(View.GONE);

		tabPagerAdapter = new TabPagerAdapter(getFragmentManager());

		// The fragment container that showScreen(1) shows and showScreen(0) hides; its id comes
		// from the Zendesk SDK's resources.
		containerLayout = (FrameLayout) findViewById(com.zendesk.sdk.R.id.container);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar's navigation icon behaves exactly like the hardware back button.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setSupportActionBar2(toolbar);

		// The floating button's action depends on the current tab; see onFabClicked.
		keypadButton = (FloatingActionButton)findViewById(R.id.fab);
		keypadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFabClicked();
			}
		});

		blackBackground = (RelativeLayout)findViewById(R.id.background_black);
		// A black overlay that onMenuOpened dims in and onPanelClosed hides again.
		blackBackground.setBackgroundColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.black));
	}

	/**
	 * Does nothing after onDestroy nulls viewPager. When the index differs from the current page,
	 * the listener added in setupTabs updates the screen and the title.
	 */
	public void selectPage(int pageIndex) {
		if (viewPager != null)
			viewPager.setCurrentItem(pageIndex);
	}

	/**
	 * Attaches the adapter and gives each tab its icon by position. The positions are 0 account, 1
	 * calls, 2 messages, 3 contacts, 4 rewards and 5 shop, the same indices that updateTitle,
	 * onFabClicked and handleDeepLink use. The number of tabs comes from the adapter, and a tab
	 * past position 5 would get no icon.
	 */
	private void setupTabs() {

		viewPager.setAdapter(tabPagerAdapter);
		tabLayout.setupWithViewPager(viewPager);

		for (int i = 0 ; i < tabLayout.getTabCount() ; i++) {
			if (tabLayout.getTabAt(i) != null) {
				switch (i) {
					case 0 :
						tabLayout.getTabAt(i).setIcon(R.drawable.tab_my_account_selector);
						break;
					case 1:
						tabLayout.getTabAt(i).setIcon(R.drawable.tab_call_selector);
						break;
					case 2:
						tabLayout.getTabAt(i).setIcon(R.drawable.tab_message_selector);
						break;
					case 3:
						tabLayout.getTabAt(i).setIcon(R.drawable.tab_contact_selector);
						break;
					case 4:
						tabLayout.getTabAt(i).setIcon(R.drawable.tab_reward_selector);
						break;
					case 5:
						tabLayout.getTabAt(i).setIcon(R.drawable.tab_shop_selector);
						break;
				}
			}
		}

		// Selecting a page returns to the tab view through showScreen(0), which also hides the
		// fragment container and resumes ads, then sets the page's title. Only the first tab sends
		// an analytics event.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				logDebug("onPageSelected " + position);
				showScreen(0);
				updateTitle(position);
				if (position == 0) {
					AnalyticsTracker.getInstance().trackEvent("Tapped Dashboard");
				}
			}
		});

		// Starts on the account tab and sets its title explicitly, in case the pager was already
		// on page 0 and selecting it again changes nothing.
		viewPager.setCurrentItem(0);
		updateTitle(0);
	}

	/**
	 * Page 0 shows the logo instead of a title. Pages 1 to 5 set a text title; for example,
	 * position 3 shows the contacts title. An index outside 0 to 5 leaves the title empty, so
	 * showTitle is skipped. The navigation icon is always cleared, so the top-level tabs never
	 * show a back arrow.
	 */
	private void updateTitle(int position) {
		String title = "";
		switch (position) {
			case 0:
				ActionBarHelper.getInstance(this).showLogo();
				break;
			case 1:
				title = getString(R.string.title_calls);
				break;
			case 2:
				title = getString(R.string.title_chats);
				break;
			case 3:
				title = getString(R.string.title_contacts);
				break;
			case 4:
				title = getString(R.string.title_rewards);
				break;
            case 5:
                title = getString(R.string.title_plans);
                break;
		}

		if (!title.isEmpty()) {
			ActionBarHelper.getInstance(this).showTitle(title, null);
		}
		if (toolbar != null) {
			toolbar.setNavigationIcon(null);
		}
	}

	/**
	 * Code 0 shows the tabs, 1 the fragment container, 2 the call screen, 3 the tutorial, and 4
	 * the user screen without touching the pager or the container. Only code 0 resumes ads, and
	 * every code hides the soft keyboard at the end. The three screen views are looked up again on
	 * every call instead of being cached.
	 */
	public void showScreen(int type) {
		RelativeLayout userScreen = (RelativeLayout) findViewById(R.id.user_screen);
		RelativeLayout callScreen = (RelativeLayout) findViewById(R.id.call_screen);
		RelativeLayout tutorialScreen = (RelativeLayout) findViewById(R.id.tutorial_screen);

		switch (type) {
			case 0: // main tabs
				AdManager.getInstance().setPaused(false);
				userScreen.setVisibility(View.VISIBLE);
				tutorialScreen.setVisibility(View.INVISIBLE);
				callScreen.setVisibility(View.INVISIBLE);
				if (mainViewPagerLayout != null) {
					mainViewPagerLayout.getVisibility();
					mainViewPagerLayout.setVisibility(View.VISIBLE);
					// onShow refreshes the keypad button for the current tab. The current page's
					// fragment is then told it is visible, which assumes the adapter returns
					// BaseFragment subclasses.
					onShow();
					if (tabPagerAdapter != null) {
						BaseFragment baseFragment = (BaseFragment) tabPagerAdapter.getFragment(viewPager.getCurrentItem());
						if (baseFragment != null) {
							baseFragment.onFragmentVisible();
						}
					}
				}
				if (containerLayout != null) {
					containerLayout.setVisibility(View.GONE);
				}
				break;
			case 1: // fragment container
				AdManager.getInstance().setPaused(true);
				userScreen.setVisibility(View.VISIBLE);
				tutorialScreen.setVisibility(View.INVISIBLE);
				callScreen.setVisibility(View.INVISIBLE);
				if (mainViewPagerLayout != null) {
					mainViewPagerLayout.setVisibility(View.GONE);
				}
				if (containerLayout != null) {
					containerLayout.setVisibility(View.VISIBLE);
					// The keypad button is hidden whenever a full-screen fragment covers the tabs.
					hideKeypadButton();
				}
				break;
			case 2: // call
				AdManager.getInstance().setPaused(true);
				callScreen.setVisibility(View.VISIBLE);
				userScreen.setVisibility(View.INVISIBLE);
				tutorialScreen.setVisibility(View.INVISIBLE);
				break;
			case 3: // tutorial
				AdManager.getInstance().setPaused(true);
				tutorialScreen.setVisibility(View.VISIBLE);
				userScreen.setVisibility(View.INVISIBLE);
				callScreen.setVisibility(View.INVISIBLE);
				// The tutorial hides the action bar; showTutorial(false) shows it again for
				// logged-in users.
				ActionBarHelper.getInstance(this).hideActionBar();
				break;
			case 4: // user screen without changes to the tabs
				AdManager.getInstance().setPaused(true);
				userScreen.setVisibility(View.VISIBLE);
				tutorialScreen.setVisibility(View.INVISIBLE);
				callScreen.setVisibility(View.INVISIBLE);
				break;

		}
		hideKeyboard();
	}

	/**
	 * Acts only while the tab pager is visible. On the calls tab the button opens an empty dial
	 * pad, and on the messages tab it opens a new chat with no recipient. On any other tab it only
	 * hides itself. The button is hidden after every tap, including the cases that opened a
	 * screen.
	 */
	protected void onFabClicked() {
		if (mainViewPagerLayout != null && mainViewPagerLayout.getVisibility() == View.VISIBLE) {
			switch (viewPager.getCurrentItem()) {
				case 1:
					NavigationManager.getInstance(UserActionActivity.this).showDialPad("");
					AnalyticsTracker.getInstance().trackEvent("Tapped Keypad");
					break;
				case 2:
					NavigationManager.getInstance(UserActionActivity.this).showChat("");
					AnalyticsTracker.getInstance().trackEvent("Tapped New Message");
					break;
				case 3:
				case 4:
				case 5:
				case 0:
				default:
					hideKeypadButton();
					break;
			}
		}
		hideKeypadButton();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets onPostResume's getIntent read it; otherwise processIntent
		// and handleShareIntent would see the intent the activity was first started with.
		setIntent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Marks this activity as the application's current one on every start, and again in
		// onPostResume.
		PrimoApplication.getInstance().setCurrentActivity(this);
		if (!firstStart) {
			logDebug("onStart: registerToServices");
			PrimoApplication.getInstance().registerToServices();
		}
		firstStart = false;
		// While the application reports it is registering, every start replaces the fragment stack
		// with the update screen.
		if (PrimoApplication.getInstance().isRegistering()) {
			showAppUpdate();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * True from onPostResume until onSaveInstanceState. ActionReceiver reads it to decide whether
	 * to show a screen now or park the work in pendingRunnable, which avoids fragment transactions
	 * after the state has been saved.
	 */
	protected volatile boolean resumed=false;

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Set first, so that receivers firing during the rest of this method already show screens
		// directly.
		resumed = true;
		PrimoApplication.getInstance().setCurrentActivity(this);

		// Intents are acted on only for a logged-in user while the application is neither
		// registering nor logging out; otherwise they stay stored and are reconsidered on the next
		// resume.
		if (AccountManager2.getInstance().isLoggedIn() && !PrimoApplication.getInstance().isRegistering()
				&& !PrimoApplication.getInstance().isLoggingOut()) {
			processIntent(getIntent());
			handleShareIntent(getIntent());
			LoadingIndicator.getInstance();
		}

		// Runs the one parked action, then clears the slot so it cannot run again.
		if (pendingRunnable != null) { // we got some pending runnable
			pendingRunnable.run();
			pendingRunnable = null;
		}

		if (PrimoApplication.getInstance().isRegistering()) {
			NavigationManager.getInstance(this).showUpdateApp();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ads stay paused until a later showScreen(0) resumes them.
		AdManager.getInstance().setPaused(true);

		if (isFinishing()) {
			logDebug("app finishing...");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		resumed = false;
		logDebug("onSaveInstanceState");
	}

	@Override
	public void onStop() {
		super.onStop();
		// For a logged-in user whose app status is zero, the call engine enters the background
		// when the activity stops.
		if (AccountManager2.getInstance().isLoggedIn() && PrimoApplication.getInstance().isCallIdle()) {
			CallEngine.getInstance().enterBackground();
			logDebug("setToSleep");
		}
	}

	/**
	 * Both receivers are unregistered only when they were created, which is not the case on the
	 * emulator path. viewPager is nulled so that selectPage becomes a no-op. The activity-bound
	 * singletons are reset before this activity stops being the application's current one.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (actionReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionReceiver);
		}
		if (networkReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(networkReceiver);
		}
        if (viewPager != null) {
			viewPager.clearOnPageChangeListeners();
			viewPager = null;
        }
		if (tabLayout != null) {
			tabLayout.clearOnTabSelectedListeners();
		}

		logDebug("onDestroy onDestroy onDestroy");
		PrimoApplication.getInstance().disconnectServices();

		CallEngine.reset();
		LoadingIndicator.release();
		ActionBarHelper.reset();
		NavigationManager.release();

		PrimoApplication.getInstance().setCurrentActivity((Activity) null);
	}

	/**
	 * Records the trim level's name together with the available memory; levels not listed here
	 * skip that step. Every call, whatever the level, ends with a memory-usage log.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		switch (level) {
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
				logMemoryTrim("TRIM_MEMORY_RUNNING_MODERATE", getAvailableMemory(), TAG);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
				logMemoryTrim("TRIM_MEMORY_RUNNING_LOW", getAvailableMemory(), TAG);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
				logMemoryTrim("TRIM_MEMORY_RUNNING_CRITICAL", getAvailableMemory(), TAG);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
				logMemoryTrim("TRIM_MEMORY_UI_HIDDEN", getAvailableMemory(), TAG);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
				logMemoryTrim("TRIM_MEMORY_BACKGROUND", getAvailableMemory(), TAG);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
				logMemoryTrim("TRIM_MEMORY_MODERATE", getAvailableMemory(), TAG);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
				logMemoryTrim("TRIM_MEMORY_COMPLETE", getAvailableMemory(), TAG);
				break;
		}

		logMemoryUsage();
	}

	@Override
	public void onBackPressed() {
		// Any exception while deciding is logged and swallowed, so a back press never crashes the
		// activity.
		try {
			// Do not allow to show main user screen if the call is currently active

			if ( callEnded) {
				return;
			}

			// While a call is visible and interactive, the default back handling applies.
			// Otherwise the top fragment's tag decides what happens.
			boolean callIsVisible = PrimoApplication.getInstance().isActive() || PrimoApplication.getInstance().isCallInProgress();
			// Do not go back (to user or call screen) in some particular states
			if (callIsVisible && callInteractive) {
				super.onBackPressed();
			} else {

				NavigationManager navigationManager = NavigationManager.getInstance(this);

					// A null tag means no tagged fragment is on the stack, and the pager state
					// decides instead.
					String topTag = navigationManager.getCurrentTag();
					if (topTag != null) {
						// The login/sign-up and update screens are roots, so back leaves the app
						// instead of revealing the tabs underneath.
						if (topTag.equals("LoginSignUpFragment") || topTag.equals("UpdateAppFragment")) {
							finish();
						} else if(topTag.equals("ConsentsFragment")) {
							// The consent screen can be left only once the consents are up to
							// date; otherwise a toast asks the user to complete them.
							if (AccountManager2.getInstance().isConsentUpToDate()) {
								super.onBackPressed();

								// After popping, if nothing is left on the navigation stack, the
								// tabs come back with the current page's title.
								if (navigationManager.getTopFragment() == null || navigationManager.isTagStackEmpty()) {
									showScreen(0);
									updateTitle(viewPager.getCurrentItem());
								}
							} else{
								Toast.makeText(UserActionActivity.this, "Please, populate all permissions", Toast.LENGTH_SHORT).show();
							}
						} else {
							super.onBackPressed();

							if (navigationManager.getTopFragment() == null || navigationManager.isTagStackEmpty()) {
								showScreen(0);
								updateTitle(viewPager.getCurrentItem());
							}
						}
					} else if (viewPager != null && mainViewPagerLayout != null && mainViewPagerLayout.getVisibility() == View.VISIBLE) {
						// With the tabs showing, back first returns to the account tab and only
						// finishes from there. For example, on tab 3 the first back selects tab 0
						// and a second back closes the activity.
						if (tabLayout.getSelectedTabPosition() != 0) {
							selectPage(0);
						} else {
							finish();
						}
					} else {
						finish();
					}

			}
		} catch (Exception e) {
			logError("onBackPressed", e);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The tutorial dialog repositions its image after rotation, but only if one is held.
		if (callTutorialDialog != null) {
			callTutorialDialog.adjustImageMargins();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with request code 10001 go to LoadingIndicator and code 13 goes to the Braintree
		// payment manager. The superclass still receives every result afterwards.
		if (requestCode == 10001) {
			LoadingIndicator.getInstance().handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 13) {
			BraintreePaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void processIntent(Intent intent) {

		// The boolean extras are tested in a fixed order and only the first one present is
		// handled. Each handled branch replaces the activity's intent with an empty one so that
		// the next onPostResume does not handle it again.
		NavigationManager navigationManager = NavigationManager.getInstance(this);

		// topNotification
		if (intent.getBooleanExtra("notification", false)) {
			// reseting this to prevent double processing
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("notificationCallInProtress", false)) {
			// The call screen is only brought forward while a call is active.
			if (PrimoApplication.getInstance().isCallActive()) {
				// Without an active call this flag only consumes the intent.
				showCallScreen();
			}

			setIntent(new Intent());
		} else if (intent.getBooleanExtra("contactBecomePrimo", false)) {
			// This flag opens the contact's profile only when a non-empty userName extra is
			// present.
			String contactUserName = intent.getStringExtra("userName");
			if (contactUserName != null && !contactUserName.isEmpty()) {
				navigationManager.showContactProfile(contactUserName);
			}
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("notificationForCredit", false)) {
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("call", false)) {
			// Open dialogs are dismissed first, then the response stored in CallTracker is treated
			// as an incoming call.
			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.dismissDialog"));
			onIncomingCall(CallTracker.getInstance().getResponse());
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("openChatView", false)) {
			// Recent chat history is reloaded unless the intent sets getHistory to false, since
			// the default is true.
			if (intent.getBooleanExtra("getHistory", true)) {
				ChatMessagesManager.getInstance().loadRecentHistory();
			}

			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.dismissDialog"));

			navigationManager.showChat(intent.getStringExtra("userName"));
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("infoNotification", false)) {
			// Shows the notification text in a one-button dialog; a missing or empty text shows
			// nothing.
			String text = intent.getStringExtra("notificationText");
			if (text != null && !text.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(PrimoApplication.getInstance().getString(R.string.notif_service_message));
				builder.setNegativeButton(PrimoApplication.getInstance().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.setMessage(text);
				AlertDialog simpleDlg = builder.create();
				simpleDlg.show();
			}
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("voiceMailNotification", false)) {
			// Broadcasts the voicemail activation, then switches to the calls tab.
			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onSetVoiceMailActive"));
			selectPage(1);
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("notificationReward", false)) {
			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.dismissDialog"));
			String rewardName = intent.getStringExtra("notificationRewardName");
			// The reward dialog appears only when both the reward name and the text are non-empty,
			// but the intent is consumed either way.
			if (rewardName != null && !rewardName.isEmpty()) {
				String text = intent.getStringExtra("notificationText");
				if (text != null && !text.isEmpty()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.notif_service_message));
					builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.setMessage(text);
					AlertDialog simpleDlg = builder.create();
					simpleDlg.show();
				}
			}
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("notificationDeepLink", false)) {
			// A missing link name consumes the intent without acting; the country value may be
			// null.
			String deepLinkName = intent.getStringExtra("notificationDeepLinkValue");
			String deepLinkCountryName = intent.getStringExtra("notificationDeepLinkCountryValue");

			if (deepLinkName != null) {
				handleDeepLink(deepLinkName, deepLinkCountryName);
			}
			setIntent(new Intent());
		} else if (intent.getBooleanExtra("notificationInAppFacebook", false)) {
			com.facebook.notifications.NotificationsManager.presentCardFromNotification(this);
			setIntent(new Intent());
		} else if (intent.getData() != null) {
			// A data intent with a call or IM profile MIME type comes from a contact entry. The
			// URI is resolved to a username, and a call profile then starts a non-video call (type
			// 2, the value launchAnswerIntent uses for non-video) only if an audio call can start
			// now. An IM profile opens the chat instead.
			if (intent.getType() != null && (intent.getType().equalsIgnoreCase(ProfileMimeTypes.MIME_TYPE_CALL_PROFILE) || intent.getType().equalsIgnoreCase(ProfileMimeTypes.MIME_TYPE_IM_PROFILE))) {
				String contactUserName = AddressBookManager.getInstance().getSourceIdForContact(intent.getData());
				if (intent.getType().equalsIgnoreCase(ProfileMimeTypes.MIME_TYPE_CALL_PROFILE)) {
					if (contactUserName != null) {
						if (NetworkUtils.canStartAudioCall(false, false)) {
							CallLauncher.getInstance().callWithType(contactUserName,  2, true, this, "Phone Book");
						}
					}
				} else if (intent.getType().equalsIgnoreCase(ProfileMimeTypes.MIME_TYPE_IM_PROFILE)) {
					if (contactUserName != null) {
						navigationManager.showChat(contactUserName);
					}
				}
				setIntent(new Intent());
			} else if (intent.getData().getScheme() != null && intent.getData().getScheme().equalsIgnoreCase(getString(R.string.app_scheme))) {
				// Country and bolton URLs are reduced to a fixed prefix key, with the extracted
				// code kept as the parameter. The invoke-API check then runs on the possibly
				// rewritten string.
				String appDeepLink = intent.getDataString();
				String appDeepLinkParameter = null;
				if (EmoticonUtils.isCountryUrl(appDeepLink)) {
					appDeepLinkParameter = EmoticonUtils.getCountryCode(appDeepLink);
					appDeepLink = "primo://country_";
				} else if(EmoticonUtils.isBoltonUrl(appDeepLink)) {
					appDeepLinkParameter = EmoticonUtils.getBoltonCode(appDeepLink);
					appDeepLink = "primo://bolton_";
				}
				if (EmoticonUtils.isInvokeApiUrl(appDeepLink)) {
					appDeepLinkParameter = EmoticonUtils.getInvokeApiName(appDeepLink);
					appDeepLink = "primo://invokeAPI_";
				}

				// Without a data string the intent is consumed and nothing else happens.
				if (appDeepLink == null) {
					setIntent(new Intent());
					return;
				}
				// The checks use contains, so a data string holding one of these links plus
				// trailing text collapses to the bare link; for example, the purchaseCredit link
				// followed by a query maps to the plain purchaseCredit key. The first match in
				// this order wins.
				if (appDeepLink.contains("primo://purchaseDID")) {
					appDeepLink = "primo://purchaseDID";
				} else if (appDeepLink.contains("primo://purchaseCredit")) {
					appDeepLink = "primo://purchaseCredit";
				} else if (appDeepLink.contains("primo://calls")) {
					appDeepLink = "primo://calls";
				} else if (appDeepLink.contains("primo://shop")) {
					appDeepLink = "primo://shop";
				} else if (appDeepLink.contains("primo://chats")) {
					appDeepLink = "primo://chats";
				} else if (appDeepLink.contains("primo://rewards")) {
					appDeepLink = "primo://rewards";
				} else if (appDeepLink.contains("primo://contacts")) {
					appDeepLink = "primo://contacts";
				} else if (appDeepLink.contains("primo://invite")) {
					appDeepLink = "primo://invite";
				} else if (appDeepLink.contains("primo://profile")) {
					appDeepLink = "primo://profile";
				}

				logDebug("We got deep link = " + appDeepLink);

				// The countrySelected key matches only when the data string is exactly that link.
				// An unrecognised link hits the default case and the intent is left in place.
				switch (appDeepLink) {
					case "primo://purchaseDID":
					case "primo://purchaseCredit":
					case "primo://calls":
					case "primo://shop":
					case "primo://chats":
					case "primo://rewards":
					case "primo://contacts":
					case "primo://invite":
					case "primo://countrySelected":
					case "primo://profile":
						handleDeepLink(appDeepLink, null);
						setIntent(new Intent());
						break;
					case "primo://bolton_":
					case "primo://country_":
						logDebug("Country is = " + appDeepLinkParameter);
						handleDeepLink(appDeepLink, appDeepLinkParameter);
						setIntent(new Intent());
						break;
					case "primo://invokeAPI_":
						logDebug("Invoke API with value = " + appDeepLinkParameter);
						handleDeepLink(appDeepLink, appDeepLinkParameter);
						setIntent(new Intent());
						break;
					default:
						break;
				}
			}

		}
	}

	/**
	 * The tab links select their pager index: 1 calls, 2 chats, 3 contacts, 4 rewards, 5 shop. The
	 * other links open navigation screens. The country and bolton keys open the same country
	 * screen; only the bolton one passes true for addIndication, and a null parameter does
	 * nothing.
	 */
	void handleDeepLink(String appDeepLink, String parameterValue) {
		NavigationManager navMan;
		switch (appDeepLink) {
			case "primo://purchaseDID":
				navMan = NavigationManager.getInstance(this);
				navMan.showBuyDid(false);
				break;
			case "primo://purchaseCredit":
				navMan = NavigationManager.getInstance(this);
				navMan.showBuyCredits();
				break;
			case "primo://calls":
				selectPage(1);
				break;
			case "primo://shop":
				selectPage(5);
				break;
			case "primo://chats":
				selectPage(2);
				break;
			case "primo://rewards":
				selectPage(4);
				break;
			case "primo://contacts":
				selectPage(3);
				break;
			case "primo://invite":
				navMan = NavigationManager.getInstance(this);
				navMan.showInviteReward();
				break;
			case "primo://profile":
				navMan = NavigationManager.getInstance(this);
				navMan.showProfile();
				break;
			case "primo://country_":
				if (parameterValue != null) {
					openCountry(parameterValue, false);
				}
				break;
			case "primo://bolton_":
				if (parameterValue != null) {
					openCountry(parameterValue, true);
				}
				break;
			case "primo://countrySelected":
				// Opens the country that sells the account's current product, or falls back to the
				// shop tab; see openProduct.
				openProduct(AccountManager2.getInstance().getProductName());
				break;
			case "primo://invokeAPI_":
				// The link is tracked before the reward request is sent, with the parameter as the
				// reward argument. A non-empty anniversary message in the response is sent back
				// through the customDialogMessage broadcast, so ActionReceiver shows it now or
				// when the activity next resumes. An error message is shown as a toast only when
				// it is non-empty.
				AnalyticsTracker.getInstance().onStringEvent(appDeepLink, "Promo Message Accepted");
				com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().applyReward(new ApiCallback() {
					@Override
					public void onSuccess(ApiResponse apiResponse) {
						ApplyRewardResponse applyRewardResponse = (ApplyRewardResponse) apiResponse;
						if (applyRewardResponse.getAnniversary_message() != null && !applyRewardResponse.getAnniversary_message().isEmpty()) {
							LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.customDialogMessage").putExtra("customDialogMessageText", applyRewardResponse.getAnniversary_message()));
						}
					}

					@Override
					public void onError(int i, String s) {
						if (s != null && !s.equals("")) {
							Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), s, Toast.LENGTH_SHORT).show();
						}
					}
				}, parameterValue);
				break;
			default:
				break;
		}
	}

	/**
	 * Waits until rate plans are ready, then opens the first country in the all-plans group whose
	 * code matches, ignoring case; for example, "us" matches "US". With no match, no group or no
	 * countries it does nothing, and onSecondary does nothing either.
	 */
	public void openCountry(final String countryCode, final boolean addIndication) {
		PlanCatalog.getInstance().runWhenRatePlansReady(new ActionPairListener() {
			@Override
			public void onPrimary() {

				ProductGroup allGroup = PlanCatalog.getInstance().getAllPlansGroup();
				if (allGroup != null && allGroup.getCountries() != null) {
					logDebug("country code is " + countryCode);

					for (Country country : allGroup.getCountries()) {
						logDebug("country is " + country.getCode());
						if (country.getCode().equalsIgnoreCase(countryCode)) {

							NavigationManager navigationManager = NavigationManager.getInstance(UserActionActivity.this);
							navigationManager.showBuyPlanCountry(country, addIndication);

							logDebug("country FOUNDDDDDD " + country.getCode());

							break;
						}
					}
				}
			}

			@Override
			public void onSecondary() {

			}
		});
	}

	/**
	 * A null or empty product id goes straight to the shop tab. Otherwise, once plans are ready,
	 * the countries are scanned in order and the first one holding a product whose id matches,
	 * ignoring case, is opened. isFound stops the outer loop after a hit. No hit, or the plans
	 * failing to load through onSecondary, also selects the shop tab.
	 */
	public void openProduct(final String productId) {
		if (productId != null && !productId.isEmpty()) {
			PlanCatalog.getInstance().runWhenRatePlansReady(new ActionPairListener() {
				@Override
				public void onPrimary() {
					boolean isFound = false;
					ProductGroup allGroup = PlanCatalog.getInstance().getAllPlansGroup();
					if (allGroup != null && allGroup.getCountries() != null) {
						logDebug("productID is " + productId);

						for (Country country : allGroup.getCountries()) {
							if (!isFound) {
								logDebug("country is " + country.getCode());
								if (country.getProducts() != null && !country.getProducts().isEmpty()) {
									for (Product product : country.getProducts()) {
										logDebug("product is " + product.getName());

										if (product.getProduct().equalsIgnoreCase(productId)) {
											NavigationManager navigationManager = NavigationManager.getInstance(UserActionActivity.this);
											navigationManager.showBuyPlanCountry(country, false);
											logDebug("country FOUNDDDDDD " + country.getCode() + " for product = " + productId);
											isFound = true;
											break;
										}
									}
								}
							} else {
								break;
							}
						}
					}
					if (!isFound) {
						selectPage(5);
					}
				}

				@Override
				public void onSecondary() {
					selectPage(5);
				}
			});
		} else {
			selectPage(5);
		}
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	/**
	 * Set when the call-in-progress notification is swiped away.
	 */
	public void setNotificationDismissed(boolean notificationDismissed) {
		this.notificationDismissed = notificationDismissed;
	}

	/**
	 * Loads the username and recents, and registers for Zendesk push; a failure there is logged
	 * and does not stop the rest. When contact sync is allowed, contacts permission is requested
	 * with code 139: if granted, the phone book is loaded, and if denied, the contact cache loads
	 * instead. Both outcomes then request phone-state permission with code 138. Without sync, only
	 * the phone-state request and the cache load run.
	 */
	private void initUserData() {
		AccountManager2.getInstance().loadUsernameFromPreferences();
		CallLauncher.getInstance();
		try {
			ZendeskManager.getInstance().registerPush();
		} catch (Exception e) {
			logError("loadUserDataLocal", e);
		}
		RecentsManager.getInstance().requestReload();

		if (ContactSyncManager.getInstance().isSyncAllowed()) {
			PermissionManager.getInstance().requestContactsPermission(UserActionActivity.this, 139, new PermissionResultListener() {
				@Override
				public void onGranted(int requestCode) {
					new PhoneBookLoader(UserActionActivity.this).execute();
					PermissionManager.getInstance().requestPhoneStatePermission(UserActionActivity.this, 138, null);
				}

				@Override
				public void onDenied(int requestCode) {
					PermissionManager.getInstance().requestPhoneStatePermission(UserActionActivity.this, 138, null);
					ContactCache.getInstance().load(null, false);
				}
			});
		} else {
			PermissionManager.getInstance().requestPhoneStatePermission(UserActionActivity.this, 138, null);
			ContactCache.getInstance().load(null, false);
		}

        // The app screen becomes visible only once user data loading has started.
        appScreen.setVisibility(View.VISIBLE);

        // The message task manager is created 5 seconds later on the task-manager thread instead
        // of during login.
        ThreadManager.getInstance().getTaskManagerHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Start MessagesManager
                MessageTaskManager.getInstance();
            }
        }, 5000L);
	}

	private void processBuddiesNow() {
		ContactSyncManager.getInstance().processBuddies();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards every result to PermissionManager, which calls the listener registered for that
		// request code, such as 138, 139 or 140.
		PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// ///////////////////////////////////////////////////////////////
	// //////////// Calling /////////////////////
	// ///////////////////////////////////////////////////////////////

	public void onIncomingCall(final ResponseMessage message) {
		// Ignored when the message is null or the application already reports a call as active. If
		// a call is already in progress, it is torn down and the answer is launched 500 ms later;
		// otherwise the answer is launched at once. Both paths run on the UI thread.
		if (message != null) {
			if (!PrimoApplication.getInstance().isActive()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (PrimoApplication.getInstance().isCallInProgress()) {
							tearDownCall(false);

							// With a call already in progress, answering waits 500 ms after
							// tearing down the current call.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									launchAnswerIntent(message);
								}
							}, 500L);

						} else {
							launchAnswerIntent(message);
						}

					}
				});
			}
		}
	}

	/**
	 * Builds an ANSWER intent in the VOICE category that carries the caller, the auto-answer flag
	 * and the unescaped display name. callType is 1 for video and 2 otherwise. The intent is
	 * handled in-process through startCallFromIntent and is never sent to the system.
	 */
	private void launchAnswerIntent(ResponseMessage message) {
		Intent answerIntent = new Intent();
		answerIntent.setAction("android.intent.action.ANSWER");
		answerIntent.addCategory("android.intent.category.VOICE");
		answerIntent.putExtra("showOffer", true);
		answerIntent.putExtra("callPartner", message.getFrom());
		answerIntent.putExtra("autoAnswer", message.isAutoAnswer());
		answerIntent.putExtra("displayName", UnicodeEscapes.unescapeUnicode(message.getFrom_dn()));
		answerIntent.putExtra("callType", message.isVideo() ? 1 : 2);
		startCallFromIntent(answerIntent);
	}

    /**
     * The call screen is made visible before handleIntent consumes the intent.
     */
    public void startCallFromIntent(Intent intent) {
        // Show the call screen first
        showCallScreen();

        // Call method to handle the intent
        handleIntent(intent);
    }

	/**
	 * Setting callInteractive before updateCallBanner(null) ensures the banner is hidden. It also
	 * makes onBackPressed use the default handling while the call stays visible.
	 */
	public void showCallScreen() {
		// Display tne Call screen
		showScreen(2);
		toolbar.setVisibility(View.GONE);

		callInteractive = true;

		updateCallBanner(null);
		PrimoApplication.getInstance().setCallInProgress(true);
	}

	public void onCallEnded() {
		showUserScreen();
		NotificationHelper.getInstance().cancelCallInProgressNotification();
	}

	/**
	 * Restore the user screen
	 */
	public void showUserScreen() {
		// Display tne User screen
		showScreen(4);
		// callInteractive is cleared before the banner update, because the banner shows only when
		// a text is stored and the call screen is not interactive.
		toolbar.setVisibility(View.VISIBLE);
		callInteractive = false;
		PrimoApplication.getInstance().setCallInProgress(false);
		updateCallBanner(PrimoApplication.getInstance().getCallBannerText());
	}

    /**
     * A non-null description shows the banner and colors the status bar, but only while the call
     * screen is not interactive; any other case hides the banner and restores the status bar
     * color. Both updates are posted to the UI thread, because receivers and call code call this
     * method.
     */
    protected void updateCallBanner(final String description) {

        if(description != null && !callInteractive){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusBarColor(null, true);
                    if (callDescription != null && callInProgressLayout != null) {
                        callDescription.setText(description);
                        callInProgressLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusBarColor(null, false);
                    if (callInProgressLayout != null) {
                        callInProgressLayout.setVisibility(View.GONE);
                    }
                }
            });

        }

    }

    // ///////////////////////////////////////////////////////////////
	// //////////// Data synchronisation /////////////////////
	// ///////////////////////////////////////////////////////////////

	private void syncUserData() {

		// With a balance and a network connection, the activity registers to services, then starts
		// voicemail polling and refreshes the dialing rules and account info. Without a balance
		// but with a network, SIP info is fetched first, and only success starts voicemail
		// polling, while both outcomes refresh the dialing rules and account info. Without a
		// network, nothing happens.
		boolean hasNetwork = NetworkUtils.isNetworkConnected();

		if (AccountManager2.getInstance().hasBalance()) {
			logDebug("User DataCache is valid! Register to services!");
			if (hasNetwork) {
				PrimoApplication.getInstance().registerToServices();

				ApiRequestManager.getInstance().voiceMailPolling();

				CallLauncher.getInstance().refreshDialingRulesIfNeeded();
				AccountManager2.getInstance().refreshAccountInfo(null);
			}
		} else if (hasNetwork) {

			try {
				logDebug("getUserDataFromServer");

				AccountManager2.getInstance().refreshSipInfo(new SuccessErrorCallback() {
					@Override
					public void onSuccess(boolean consentRequired) {
						ApiRequestManager.getInstance().voiceMailPolling();


						CallLauncher.getInstance().refreshDialingRulesIfNeeded();
						AccountManager2.getInstance().refreshAccountInfo(null);

					}

					@Override
					public void onError(String messageCode) {
						CallLauncher.getInstance().refreshDialingRulesIfNeeded();
						AccountManager2.getInstance().refreshAccountInfo(null);

					}
				});
				// Registration to services starts right away and does not wait for the SIP-info
				// callback.
				PrimoApplication.getInstance().registerToServices();

			} catch (Exception e) {
				logError("getUserDataFromServer", e);
			}

		}
	}

	/**
	 * Requests the current public URLs from the server.
	 */
	private void loadPublicUrls() {
		// Sent only while a network is connected; both callbacks ignore the outcome, and any
		// exception is logged.
		try {
			if (NetworkUtils.isNetworkConnected()) {
				com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getPublicURLs(new ApiCallback() {
					@Override
					public void onError(int i, String s) {
					}

					@Override
					public void onSuccess(ApiResponse apiResponse) {

					}
				});
			}
		} catch (Exception e) {
			logError("getPublicUrls", e);
		}
	}

	/**
	 * Every action registered in onCreate is dispatched here by an equals chain.
	 * LocalBroadcastManager delivers on the main thread, so the runOnUiThread calls below run
	 * their work immediately.
	 */
	private class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			NavigationManager navigationManager = NavigationManager.getInstance(UserActionActivity.this);

			if (intent.getAction().equals("com.primo.mobile.android.app.userLoginSucc")) {

				// A successful login always starts from an empty fragment stack.
				navigationManager.clearFragmentStack();

				// A registration login stores the new account with the system AccountManager,
				// using the profile's username and password, before deciding between importing
				// contacts and going to the main screen.
				boolean isRegistration = intent.getBooleanExtra("registration", false);
				intent.getBooleanExtra("claim", false);

				if (isRegistration) {
					AccountProfile response = AccountManager2.getInstance().getResponse();

					String username = response.getUser().getUsername();
					if (username != null && !username.isEmpty()) {
						// An account is added only when the profile carries a non-empty username.
						Account account = new Account(username, "com.primo.mobile.android.app");
						AccountManager am = AccountManager.get(getBaseContext());
						am.addAccountExplicitly(account, response.getPassword(), null);
					}

					// Without contact-import permission, the import screen is shown now or parked
					// until resume; with it, the main screen is set up. An exception here still
					// leads to initAfterLogin.
					try {
						if (!UserPreferences.getInstance().isContactImportGranted()) {
							if (resumed){
								navigationManager.showImportContacts();
							} else {
								pendingRunnable = new Runnable() {
									@Override
									public void run() {
										NavigationManager.getInstance(UserActionActivity.this).showImportContacts();
									}
								};
							}
						} else {
							initAfterLogin();
						}
					} catch (Exception e) {
						logError("BROADCAST_USER_LOGIN_SUCCESS", e);
						initAfterLogin();
					}

				} else {
					initAfterLogin();
				}

			} else if (intent.getAction().equals("com.primo.mobile.android.app.userLoginFail")) {
				showLoginScreen();

			} else if (intent.getAction().equals("com.primo.mobile.android.app.userRegister")) {
				// Branch parameters are read from the activity's own intent, not from this
				// broadcast. The phone number and token come from the broadcast's extras when it
				// has any; the username and country code stay empty.
				inviteHelper = new InviteHelper(UserActionActivity.this);
				inviteHelper.handleBranchParams(getIntent());
				String userName = "";
				String number = "";
				String cca2 = "";
				String digitsToken = "";

				if(intent.getExtras() != null){
					number = intent.getStringExtra("msisdn");
					digitsToken = intent.getStringExtra("digitsToken");
				}
				// When the activity is not resumed, the registration screen is parked with the
				// same values and replaces any action already waiting.
				if (resumed){
					navigationManager.showRegister(userName, number, false, cca2, digitsToken);
				} else {
					final String finalNumber = number;
					final String finalDigitsToken = digitsToken;
					pendingRunnable = new Runnable() {
						@Override
						public void run() {
							NavigationManager.getInstance(UserActionActivity.this).showRegister("", finalNumber, false, "", finalDigitsToken);
						}
					};
				}

			} else if (intent.getAction().equals("com.primo.mobile.android.app.onConsentUpdateRequires")) {

				// The consent screen opens at once only while the application status is below 1;
				// otherwise it waits for the next callEnded broadcast.
				if (PrimoApplication.getInstance().getAppStatus() < 1) {
					NavigationManager.getInstance(UserActionActivity.this).showConsents(true);
				} else {
					pendingConsentRunnable = new Runnable() {
						@Override
						public void run() {
							NavigationManager.getInstance(UserActionActivity.this).showConsents(true);
						}
					};
				}

			} else if (intent.getAction().equals("com.primo.mobile.android.app.importContactsSucc")) {
				initAfterLogin();
			} else if (intent.getAction().equals("com.primo.mobile.android.app.showHome")) {
				showMainScreen();

			} else if (intent.getAction().equals("com.primo.mobile.android.app.callEnded")) {
				// After the user screen is restored, a parked consent screen takes priority. On a
				// locked screen with nothing parked, the screen is unlocked and the task is moved
				// to the back. The banner is hidden at the end in every case.
				onCallEnded();
				if (NotificationHelper.getInstance().isScreenLocked()) {
					if (pendingConsentRunnable != null) {
						pendingConsentRunnable.run();
						pendingConsentRunnable = null;
					} else {
						NotificationHelper.getInstance().unlockScreen();
						moveTaskToBack(true);
					}
				} else {
					if (pendingConsentRunnable != null) {
						pendingConsentRunnable.run();
						pendingConsentRunnable = null;
					}
				}
				updateCallBanner(null);

			} else if (intent.getAction().equals("com.primo.mobile.android.app.callStarted")) {
				// The banner shows the description only when the call screen is not interactive;
				// see updateCallBanner.
				String callBannerText = intent.getStringExtra("com.primo.mobile.android.app.callDescription");
				updateCallBanner(callBannerText);
			} else if (intent.getAction().equals("com.primo.mobile.android.app.showTutorial")) {
				showTutorial = intent.getBooleanExtra("showTutorial", false);
				showTutorial(showTutorial);

			} else if (intent.getAction().equals("com.primo.mobile.android.app.purchaseVerification")) {

				// The status string drives the reconnecting view through updateServiceStatus. For
				// "2", a success text is shown, and 1 second later "3" switches to the processing
				// text and hides the view. Non-PayPal purchases also open the all-set screen with
				// the info message.
				String serviceStatus = intent.getStringExtra(".purchaseVerificationStatus");
				boolean isPayPal = intent.getBooleanExtra(".purchaseVerificationPaypal", false);

				String infoMessage = intent.getStringExtra(".purchaseVerificationInfoMessage");

				// Update UI in Service status view
				updateServiceStatus(serviceStatus);
				if (serviceStatus.equalsIgnoreCase("2")) {

					// After a second display the processing text
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							updateServiceStatus("3");
						}
					}, 1000L);

					if (!isPayPal) {
						navigationManager.showYouAreAllSet(infoMessage);
					}
				}

			} else if (intent.getAction().equals("com.primo.mobile.android.app.purchaseVerificationProcessed")) {
				navigationManager.showYouAreAllSet(null);

			} else if (intent.getAction().equals("com.primo.mobile.android.app.onShowDialogMsg")) {
				// Shows the text with a single OK button.
				final String txt1 = intent.getStringExtra("customTxt1");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						navigationManager.showCustomDialog(null, null, txt1, getString(R.string.ok), null);
					}
				});
			} else if (intent.getAction().equals("com.primo.mobile.android.app.customDialogMessage")) {
				final String txt1 = intent.getStringExtra("customDialogMessageText");
				// When the activity is not resumed, the dialog waits in pendingRunnable and
				// replaces anything already parked there.
				if (resumed){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							navigationManager.showCustomDialog(null, null, txt1, null, null);
						}
					});
				} else {
					pendingRunnable = new Runnable() {
						@Override
						public void run() {
							navigationManager.showCustomDialog(null, null, txt1, null, null);
						}
					};
				}
			} else if (intent.getAction().equals("com.primo.mobile.android.app.signOut")) {
				showLoginScreen();
			} else if (intent.getAction().equals("com.primo.mobile.android.app.onUserListReceived")) {

				// The picker is reopened only when a share is still waiting, for example after the
				// cache lacked items when the share first arrived.
				if (pendingShareContent != null) {
					showContactPicker(UserActionActivity.this);
				}

			} else if (intent.getAction().equals("com.primo.mobile.android.app.needUpdateApp")) {

				showAppUpdate();

			} else if (intent.getAction().equals("com.primo.mobile.android.app.onApiMaintanceMode")) {

				logDebug("Maintenance mode start");
			} else if (intent.getAction().equals("com.primo.mobile.android.app.onApiMaintanceModeEnd")) {

				logDebug("Maintenance mode ended");
			} else if (intent.getAction().equals("com.primo.mobile.android.app.openMainPage")) {
				// Only positive positions are honoured, so the missing-extra default of -1 and tab
				// 0 are both ignored.
				final int position = intent.getIntExtra("com.primo.mobile.android.app.mainTabPositionValue", -1);
				if (position > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							selectPage(position);
						}
					});
				}
			} else if (intent.getAction().equals("com.primo.mobile.android.app.appBoyDeepLink")) {
				final String appDeepLinkName =  intent.getStringExtra("notificationDeepLinkValue");
				final String countryName =  intent.getStringExtra("notificationDeepLinkCountryValue");

				// A missing link name is ignored; the country value may be null.
				if (appDeepLinkName != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleDeepLink(appDeepLinkName, countryName);
						}
					});
				}
			} else if (intent.getAction().equals("com.primo.mobile.android.app.onOpenSmsBoltonsForCountry")) {
				// A missing country extra is passed as null, which matches no country code, so
				// nothing opens.
				final String countryName =  intent.getStringExtra("notificationDeepLinkCountryValue");
				final boolean showSMS =  intent.getBooleanExtra("scrollToBottom", false);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openCountry(countryName, showSMS);
					}
				});
			}

		}
	}

	@Override
	public void minimizeCall() {
		// Minimizing is handled like a call end for the UI: the user screen returns and the
		// in-progress notification is cancelled.
		onCallEnded();
	}

	private void handleShareIntent(Intent intent) {
		if (intent != null) {
			// facebook
			Intent launchIntent = getIntent();

			// When the activity's intent carries a push bundle, its opening is logged to the
			// Facebook app-events logger along with the intent's action.
			Bundle b = launchIntent.getBundleExtra("push");

			if (b != null) {
				AppEventsLogger.newLogger(this).logPushNotificationOpen(b, launchIntent.getAction());
			}

			String action = intent.getAction();
			// For text types the text extra is used, with the stream Uri as a fallback. For other
			// types, SEND keeps a single Uri and SEND_MULTIPLE keeps the Uri list. The picker then
			// opens, if it can.
			if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))) {

				if (intent.getType().contains("text/")) {
					pendingShareContent = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (pendingShareContent == null) {
						pendingShareContent = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
					}
				} else {
					if (action.equals(Intent.ACTION_SEND)) {
						pendingShareContent = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
					} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
						pendingShareContent = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					}
				}

				showContactPicker(this);

			}
		}
	}

	/**
	 * Does nothing for a null or empty selection. The sharing work runs only once external-write
	 * permission (code 140) is granted, and a denial does nothing.
	 */
	@Override
	public void onLoaded(final String action, final List<Contact> contacts, final String extras) {

		if (contacts != null && !contacts.isEmpty()) {
			PermissionManager.getInstance().requestExternalWritePermission(UserActionActivity.this, 140, new PermissionResultListener() {
				@Override
				public void onGranted(int requestCode) {

					if (action.equals("share_action")) {
						// A non-empty extras string is shared into a chat with the first selected
						// contact; pendingShareContent is not touched in this case.
						if (extras != null &&!extras.equalsIgnoreCase("")) {
							Contact singleContact = contacts.get(0);
							NavigationManager navigationManager = NavigationManager.getInstance(UserActionActivity.this);
							navigationManager.showChatWithShare(singleContact.getDeviceId(), extras);
						} else {
							// Share content
							if (pendingShareContent != null) {
								// The type stored by handleShareIntent decides the path: a String
								// is sent as text, a Uri as one file, and anything else is treated
								// as a Uri list.
								if (pendingShareContent instanceof String) {
									sendTextToChats(contacts, (String) pendingShareContent);
								} else if (pendingShareContent instanceof Uri) {
									shareFileToChats(contacts, (Uri) pendingShareContent);
								} else {
									shareFilesToChats(contacts, (ArrayList<Uri>) pendingShareContent);
								}

								pendingShareContent = null;
								shareInProgress = false;

								// Setting the action to MAIN makes the next onPostResume skip this
								// share instead of opening the picker again.
								getIntent().setAction(Intent.ACTION_MAIN);
							}

							// If we shared content to single contact and we open particular chat - go there and continue with chat
							if (contacts.size() == 1) {
								Contact singleContact = contacts.get(0);

								NavigationManager navigationManager = NavigationManager.getInstance(UserActionActivity.this);
								navigationManager.showChat(singleContact.getDeviceId());
							}
						}
					}

				}

				@Override
				public void onDenied(int requestCode) {

				}
			});

		}

	}

	@Override
	public void onLoadStart() {
		// A new picker load discards any pending share and resets the intent action the same way
		// onLoaded does.
		shareInProgress = false;
		pendingShareContent = null;
		getIntent().setAction(Intent.ACTION_MAIN);
	}

	private void sendTextToChats(List<Contact> list, String text) {

		// Sends one message per contact; an empty list sends nothing.
		for (Contact item : list) {
			ChatMessagesManager.getInstance().sendChatMessage(item.getDeviceId(), text);
		}

	}

	private void shareFileToChats(List<Contact> list, Uri uri) {

		FileTransferManager fileTransferManager = FileTransferManager.getInstance();

		String path;

		// The path is resolved again for each contact. A URI without a direct path is turned into
		// a file through FileManager, and if both lookups fail, that contact is skipped with a log
		// entry.
		for (Contact item : list) {
			path = FileManager.getPathFromUri(this, uri);
			if (path == null) {
				File file = FileManager.getFile(getApplicationContext(), uri);
				if (file != null) {
					path = file.getAbsolutePath();
				} else {
					logDebug(getString(R.string.chat_txt_err_open_file));
				}
			}
			if (path != null) {
				fileTransferManager.shareFile(item.getDeviceId(), path);
			} else {
				logDebug("handleSharedFile path iS NULL");
			}
		}
	}

	private void shareFilesToChats(List<Contact> list, ArrayList<Uri> uris) {
		// Loops over URIs first, so each file reaches every contact before the next file starts;
		// for example, 2 URIs and 3 contacts make 6 shareFile calls.
		for (Uri uri : uris) {
			shareFileToChats(list, uri);
		}
	}

	private void showContactPicker(ListLoadListener listener) {
		// Opens at most one picker per pending share, and only when the contact cache's item check
		// passes; otherwise the content stays pending until onUserListReceived tries again.
		if (!shareInProgress) {
			if (ContactCache.getInstance().hasPrimoItems()) {
				shareInProgress = true;
				NavigationManager.getInstance(this).showContactSelect(listener, "share_action");
			}
		}
	}

	@Override
	public void onRemove(String sourceId) {

	}

	@Override
	public void onUpdate(String sourceId) {

	}

	private void updateServiceStatus(String serviceStatus) {
		// Find views if any available
		serviceStatusText = (TextView) findViewById(R.id.txt_service_connection_status);
		if (serviceStatusText == null) {
			return;
		}

		reconnectingLayout = (RelativeLayout) findViewById(R.id.view_reconnecting);
		if (reconnectingLayout == null) {
			return;
		}

		// Process incoming status
		switch (serviceStatus) {
			case "1":
				reconnectingLayout.setVisibility(View.VISIBLE);
				break;
			case "2":
				serviceStatusText.setText(R.string.service_purchase_success);
				reconnectingLayout.setVisibility(View.VISIBLE);
				break;
			case "3":
				serviceStatusText.setText(R.string.service_purchase_processing);
				reconnectingLayout.setVisibility(View.GONE);
				break;
			case "4":
				reconnectingLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * A network state change is only logged, with true as the value when the extra is missing.
	 */
	private class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {

				boolean networkState = intent.getBooleanExtra("com.primo.mobile.android.app.networkState", true);

				logDebug("INTERNET onNetworkStateChange " + networkState);

			} else if (intent.getAction().equals("com.primo.mobile.android.app.onServiceConnectionChanged")) {
				intent.getStringExtra("serviceStatus");
				intent.getStringExtra("serviceType");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

		}
	}

	@Override
	public void onShow() {
		// The keypad icon follows the current tab only while the pager is visible; in every other
		// state the button is hidden.
		if (mainViewPagerLayout != null && mainViewPagerLayout.getVisibility() == View.VISIBLE) {
			updateKeypadIcon(viewPager.getCurrentItem());
		} else {
			onHide();
		}
	}

	@Override
	public void onHide() {
		hideKeypadButton();
	}

	@Override
	public void onDismiss() {
		// Dismissing a child screen goes through the same decision tree as a back press.
		onBackPressed();
	}

	private void showLoginScreen() {
		// State 1 - User Login screen
		try {
			NavigationManager.getInstance(UserActionActivity.this).clearFragmentStack();
		} catch (Exception e) {
			logError("clearFragmentStack", e);
		}
		try {
			NavigationManager.getInstance(UserActionActivity.this).showLoginSignUp();
		} catch (Exception e) {
			LogManager.getInstance().logWithError(1, TAG, "set LoginUserFragment", e);
		}
		toolbar.setVisibility(View.GONE);

		if (reconnectingLayout != null && reconnectingLayout.getVisibility() == View.VISIBLE) {
			reconnectingLayout.setVisibility(View.GONE);
		}
	}

	private void showTutorial(boolean visible) {

		// Showing the tutorial also shows a fresh LoadingScreen. Hiding it returns to the user
		// screen: a logged-out user gets login, and a logged-in user gets the keypad button and
		// the action bar back.
		if (visible) {
			showScreen(3);

			loadingScreen = new LoadingScreen(this);
			loadingScreen.show();

		} else {
			showScreen(4);
			loadingScreen = null;
			if (!AccountManager2.getInstance().isLoggedIn()) {
				NavigationManager.getInstance(UserActionActivity.this).showLoginSignUp();
			} else {
				onShow();
				ActionBarHelper.getInstance(this).showActionBar();
			}

		}
	}

	private void showAppUpdate() {
		if (toolbar != null) {
			toolbar.setVisibility(View.GONE);
		}
		NavigationManager navigationManager = NavigationManager.getInstance(this);
		// The tag check keeps repeated update requests from onStart and the needUpdateApp
		// broadcast from stacking copies of the update screen.
		if (!"UpdateAppFragment".equals(navigationManager.getCurrentTag())) {
			navigationManager.clearFragmentStack();
			navigationManager.showUpdateApp();
		}
	}

	/**
	 * The UI is built first, so that initUserData can reveal appScreen over the set-up tabs; the
	 * server sync and buddy processing run after it.
	 */
	private void initAfterLogin() {
		showMainScreen();
		initUserData();
		syncUserData();
		processBuddiesNow();
	}

	public void showMainScreen() {
		// Clears all child screens, attaches the pager, reveals the tabs and lands on the account
		// tab.
		NavigationManager.getInstance(UserActionActivity.this).clearFragmentStack();

		// Show and initialize here the main UI
		toolbar.setVisibility(View.VISIBLE);

		setupTabs();

		showScreen(0);
		selectPage(0);

	}

	public void hideKeyboard() {
		// Uses the content view's window token, so the keyboard closes whichever view in the
		// window has focus.
		View currentFocus = findViewById(android.R.id.content);
		if (currentFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocus.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Only on the contacts tab (index 3), opening the options menu dims the page behind it
		// with the black overlay at alpha 0.5 and fades the toolbar to the same alpha.
		if (mainViewPagerLayout != null && mainViewPagerLayout.getVisibility() == View.VISIBLE) {
			if (viewPager != null) {
				if (viewPager.getCurrentItem() == 3) {
					if (blackBackground != null) {
						blackBackground.setVisibility(View.VISIBLE);
						blackBackground.setBackgroundColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.black));
						blackBackground.setAlpha(0.5f);
					}
					if (toolbar != null) {
						toolbar.setAlpha(0.5f);
					}
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		// Undoes onMenuOpened's dimming when the menu closes on the contacts tab, restoring both
		// alphas to 1.
		if (mainViewPagerLayout != null && mainViewPagerLayout.getVisibility() == View.VISIBLE) {
			if (viewPager != null && viewPager.getVisibility() == View.VISIBLE) {
				if (viewPager.getCurrentItem() == 3) {
					if (blackBackground != null) {
						blackBackground.setVisibility(View.GONE);
						blackBackground.setAlpha(1f);
					}
					if (toolbar != null) {
						toolbar.setAlpha(1f);
					}
				}
			}
		}
	}

	private void logDebug(String logMessage) {
		// Debug entries are logged at level 3, while logError below uses level 1 with the
		// exception attached.
		LogManager.getInstance().logEntry(3, -1, TAG, logMessage);
	}

	private void logError(String errorName, Exception exception) {
		LogManager.getInstance().logWithCodeError(1, -1, TAG, errorName, exception);
	}
}
