/*
 * Builds an account dashboard screen that shows the user's name, avatar, presence status, phone
 * number, voicemail, rate plan, SMS bundle, credit, reward minutes and a no-ads card, all read
 * from the AccountManager2 singleton. onCreateView inflates the layout and bindViews looks up
 * every view, styles it and attaches click handlers. onResume calls refreshUserInfo, which fills
 * the header and then calls the per-card update methods in turn. Two local broadcast receivers
 * trigger refreshes: one is registered from onStart to onStop, the other only from onResume to
 * onPause. Click handlers either navigate through NavigationManager or the host
 * UserActionActivity, or send local broadcasts, and most also record analytics events.
 */
package com.ba.mobile.android.primo.fragments.buyplans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.ApplyRewardResponse;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.ba.mobile.android.primo.callback.PairSelectionListener;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.profile.ProfilePhotoEditor;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.primo.mobile.android.app.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is its own ProfilePhotoEditor.PhotoCallback for avatar changes and its own
 * PairSelectionListener, so the presence picker opened from the status row reports back through
 * onPairSelected.
 */
public class HomeFragment extends BaseFragment implements ProfilePhotoEditor.PhotoCallback, PairSelectionListener,
		MarkerListener {
	/**
	 * These four constants are the only inputs updateActivationButton and updateRenewButton switch
	 * on, so their values only need to be distinct. For the phone-number card, TYPE_INACTIVE gives
	 * the activate label, TYPE_MONTHLY gives buy, TYPE_YEARLY gives renew and TYPE_EXPIRY gives
	 * the check-mark label. updateRenewButton has no TYPE_INACTIVE case and shows buy for it.
	 */
	private static final int TYPE_MONTHLY = 2;

	private static final int TYPE_YEARLY = 3;

	private static final int TYPE_EXPIRY = 4;

	private static final int TYPE_INACTIVE = 1;

	/**
	 * Like every view field, this is assigned only in bindViews, so it stays null until
	 * onCreateView has run for the current view.
	 */
	private TextView fullNameText;
	private TextView usernameText;
	private TextView didTitle;
	private TextView smsTitle;
	private TextView smsAmount;

	private TextView smsExpire;
	private TextView smsButtonText;

	private LinearLayout smsButton;
  
	private TextView noAdsText;
	private TextView noAdsTitle;
	private TextView noAdsExpire;
	private TextView noAdsButtonText;
	private LinearLayout noAdsButton; 
	private TextView didNumber;

	private TextView planName;
	private TextView planCredit;
	private TextView planSms;
	private TextView planMinutes;

	private LinearLayout planSmsLayout;
	private LinearLayout planMinutesLayout;

	private TextView planPlusLabel;
	private TextView creditLabel;
	private TextView creditValue;
	private TextView creditButtonText;
	
	private TextView planSmsText;
	private TextView planMinutesText;
	
	private TextView planUpto;
	private TextView planUnlimited;
	private View dividerOne; 
	private View dividerTwo;
	private LinearLayout planBasicDesc;
	
	private TextView rewardMinutesLabel;
	private TextView rewardMinutesValue;
	private TextView rewardMinutesButtonText;

	private TextView voicemailTitle;
	private TextView voicemailButtonText;
	private TextView voicemailPlan;
	private TextView voicemailExpire;
	
	private TextView didExpire;
	 
	private TextView didButtonText;
	 
	private TextView statusText;
	private ImageView smsFlag;
	private ImageView planFlag;

	private RelativeLayout category1Layout;
	private RelativeLayout category2Layout;
	private RelativeLayout category3Layout;

	private ImageView category1Image;
	private ImageView category2Image;
	private ImageView category3Image;
	
	private TextView category1Title;
	private TextView category2Title;
	private TextView category3Title;
	
	/**
	 * Each receiver is created anew on every onStart or onResume and kept in a field, so that the
	 * matching onStop or onPause unregisters the same instance it registered.
	 */
	private UserDataReceiver userDataReceiver;
	private CreditReceiver creditReceiver;
	/**
	 * Created in onCreateView and rebuilt on demand by getImagePicker if it is null, so callers
	 * should go through getImagePicker rather than reading this field directly.
	 */
	private ProfilePhotoEditor imagePicker;
	
	private LinearLayout didLayout;
	private RelativeLayout planLayout;
	private LinearLayout creditLayout;
	private LinearLayout rewardMinutesLayout;
	private LinearLayout statusLayout;
	private RelativeLayout voicemailLayout;
	private RelativeLayout smsLayout;
	private RelativeLayout noAdsLayout;
	private LinearLayout didButton;
	private LinearLayout planButton;
	private TextView planButtonText;
	private LinearLayout creditButton;
	private LinearLayout rewardMinutesButton;
	private Button shopNowButton;
	private RelativeLayout withPlanLayout;
	private LinearLayout plusSequelLayout;
	private LinearLayout noPlanLayout;
	private LinearLayout voicemailButton;
	private ImageView voicemailImage;
	private ImageView avatarImage;
	private ImageView statusIcon;
	/**
	 * These fonts come from the application singleton and are applied to the views in bindViews.
	 */
	private Typeface typefaceRegular2;
	private Typeface typefaceBold2;
	private Typeface typefaceHeading;
  
	/**
	 * Creates a new instance of the fragment.
	 *
	 * @return the instantiated fragment
	 */
	public static HomeFragment newInstance() {
		// The argument bundle is empty; it is set so that getArguments returns a bundle rather
		// than null if anything later reads or adds to it.
		HomeFragment fragment = new HomeFragment();
		Bundle arguments = new Bundle();
		fragment.setArguments(arguments);
		return fragment;
	}
  
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// The typefaces must be loaded before bindViews runs, because bindViews passes these
		// fields to setTypeface; in the other order every view would receive a null typeface.
		typefaceRegular2 = PrimoApplication.getInstance().getRegularTypeface();
		typefaceBold2 = PrimoApplication.getInstance().getBoldTypeface();
		typefaceHeading = PrimoApplication.getInstance().getSemiboldTypeface();
		
		View v = inflater.inflate(R.layout.fragment_home, container, false);
		bindViews(v);
		// The fragment is passed twice, together with the avatar view that the editor updates. The
		// same construction is repeated in getImagePicker for the case where this field is null.
		imagePicker = new ProfilePhotoEditor(getActivity(), this, avatarImage, this);
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Four actions are routed to one receiver. onNetworkStateChanged only toggles the enabled
		// state, while the other three reload all user info; see UserDataReceiver.
		userDataReceiver = new UserDataReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
		intentFilter.addAction("com.primo.mobile.android.app.onUserDataReload");
		intentFilter.addAction("com.primo.mobile.android.app.onMySipPresenceChange");
		intentFilter.addAction("com.primo.mobile.android.app.onUserDidAssigned");
		// Registration goes through the application context's LocalBroadcastManager, so only
		// broadcasts sent within this app arrive, and unregister in onStop must use the same
		// manager.
		LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(userDataReceiver, intentFilter);
	}
	 
	@Override
	public void onResume() { 
	    super.onResume();
	    // Both refreshes run on every resume, so data changed while the screen was hidden (a
	    // purchase, a lost connection) is shown at once, before any broadcast arrives.
	    refreshUserInfo();
	    refreshEnabledState();
	    // The credit and dismiss-dialog actions are only listened for while the fragment is
	    // resumed; broadcasts sent while paused are not seen here, which is why onResume refreshes
	    // first.
	    creditReceiver = new CreditReceiver();
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.primo.mobile.android.app.creditAdded");
	    intentFilter.addAction("com.primo.mobile.android.app.dismissDialog");
	    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(creditReceiver, intentFilter);
	}
	  
	@Override
	public void onPause() {
		super.onPause();
		// The null check covers a pause that arrives without a prior onResume, where no receiver
		// was ever created.
		if (creditReceiver != null) {
			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(creditReceiver);
		}
	}
	  
	@Override
	public void onStop() {
		super.onStop(); 
		// Mirrors the onStart registration; a null field means onStart never ran, and
		// unregistering would then have nothing to remove.
		if (userDataReceiver != null) {
			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(userDataReceiver);
		}
	} 
	
	/**
	 * Looks up each view by its id in the fragment_home layout and styles it. A null view leaves
	 * every field null. Any id missing from the layout makes the following setTypeface or
	 * setOnClickListener call throw a NullPointerException. Click listeners read AccountManager2
	 * at tap time, not at bind time, so they always act on the latest account data.
	 */
	protected void bindViews(View view) {
		if (view != null) {
	      
		    avatarImage = (ImageView) view.findViewById(R.id.primo_user_avatar);
		    didLayout = (LinearLayout) view.findViewById(R.id.layout_did);
		    planLayout = (RelativeLayout) view.findViewById(R.id.layout_plan);
		    creditLayout = (LinearLayout) view.findViewById(R.id.layout_credit);
		    rewardMinutesLayout = (LinearLayout) view.findViewById(R.id.layout_reward_minutes);
		    statusLayout = (LinearLayout) view.findViewById(R.id.layout_status);
		    voicemailLayout = (RelativeLayout) view.findViewById(R.id.layout_voicemail);
		    smsLayout = (RelativeLayout) view.findViewById(R.id.layout_sms);
		    noAdsLayout = (RelativeLayout) view.findViewById(R.id.layout_no_ads);
		    
		    Button myAccountButton = (Button) view.findViewById(R.id.my_account_button);
		    myAccountButton.setTypeface(typefaceRegular2);
		
		    // Opens the account screen through NavigationManager and logs the tap; no isAdded
		    // check is made here, unlike the shop handlers.
		    myAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationManager.getInstance(getActivity()).showMyAccount();
					AnalyticsTracker.getInstance().trackEvent("Tapped My Account"); 
				}  
		    });     
		    
		    shopNowButton = (Button) view.findViewById(R.id.shop_now_button);
		    shopNowButton.setTypeface(typefaceRegular2);
		    
		    shopNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// selectPage is only reached while attached, because getActivity can be null
					// after detaching. The host must be a UserActionActivity for the cast to hold.
					if (isAdded()) {
						((UserActionActivity)getActivity()).selectPage(5);
					}
					// The analytics event is logged even when the fragment is detached and no page
					// was selected.
					AnalyticsTracker.getInstance().trackEvent("Tapped Dashboard Shop");
				}
		    });   
	
		    fullNameText = (TextView) view.findViewById(R.id.primo_first_last);
		    fullNameText.setTypeface(typefaceHeading);
		    usernameText = (TextView) view.findViewById(R.id.primo_user_name);
		    usernameText.setText(R.string.primo_user_username_txt);
		    usernameText.setTypeface(typefaceRegular2);
		    didNumber = (TextView) view.findViewById(R.id.primo_did);
		    didNumber.setTypeface(typefaceBold2);
		    didTitle = (TextView) view.findViewById(R.id.primo_did_title);
		    didTitle.setTypeface(typefaceRegular2);
		    didExpire = (TextView) view.findViewById(R.id.primo_did_expire);
			didExpire.setTypeface(typefaceRegular2);
		    didButton = (LinearLayout) view.findViewById(R.id.primo_did_button);
		    didButtonText = (TextView) view.findViewById(R.id.primo_did_button_text);
		    didButtonText.setTypeface(typefaceBold2);
		    
			// The false argument distinguishes this entry point from the voicemail flow, which
			// calls showBuyDid(true).
			didButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					NavigationManager.getInstance(getActivity()).showBuyDid(false);
					AnalyticsTracker.getInstance().trackEvent("Tapped Dashboard Shop - US Phone Number");
					EventTracker.getInstance().trackEvent("Tapped Primo US Number");
				}
			});
			
			noAdsText = (TextView) view.findViewById(R.id.primo_no_ads);
			noAdsText.setTypeface(typefaceBold2);
			noAdsTitle = (TextView) view.findViewById(R.id.primo_no_ads_title);
			noAdsTitle.setTypeface(typefaceRegular2);
			
			// The card title is replaced by the catalog product title only when the product and a
			// non-empty title exist; otherwise the layout's default text stays. This runs once per
			// view creation and is not refreshed by refreshUserInfo.
			if (PlanCatalog.getInstance().getNoAdsProduct() != null && PlanCatalog.getInstance().getNoAdsProduct().getTitle() != null && !PlanCatalog.getInstance().getNoAdsProduct().getTitle().isEmpty()) {
				noAdsTitle.setText(PlanCatalog.getInstance().getNoAdsProduct().getTitle());
			}
			noAdsExpire = (TextView) view.findViewById(R.id.primo_no_ads_expire);
			noAdsExpire.setTypeface(typefaceRegular2);
			noAdsButton = (LinearLayout) view.findViewById(R.id.primo_no_ads_button);
			noAdsButtonText = (TextView) view.findViewById(R.id.primo_no_ads_button_text);
			noAdsButtonText.setTypeface(typefaceBold2);
			
			// Switches the host to page 5 and then broadcasts ScrollToBottom so that the receiving
			// page can scroll; both analytics events fire only when the fragment is attached.
			noAdsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					if (isAdded()) {
						((UserActionActivity)getActivity()).selectPage(5);
						LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
							.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.ScrollToBottom"));
						AnalyticsTracker.getInstance().trackEvent("Tapped Primo No Ads");
						EventTracker.getInstance().trackEvent("Tapped Primo No Ads");	
					}
				}
			});
		
		    smsAmount = (TextView) view.findViewById(R.id.primo_sms);
		    smsAmount.setTypeface(typefaceBold2);
		    smsTitle = (TextView) view.findViewById(R.id.primo_sms_title);
		    smsTitle.setTypeface(typefaceRegular2);
		    smsExpire = (TextView) view.findViewById(R.id.primo_sms_expire);
		    smsExpire.setTypeface(typefaceRegular2);
		    smsButton = (LinearLayout) view.findViewById(R.id.primo_sms_button);
		    smsButtonText = (TextView) view.findViewById(R.id.primo_sms_button_text);
		    smsButtonText.setTypeface(typefaceBold2);
		    smsFlag = (ImageView) view.findViewById(R.id.sms_flag);
		    
			smsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					if (isAdded()) {
						// The country is chosen in priority order: the SMS bolt-on country, then
						// the plan country, then the non-empty country on the user profile. For
						// example, with no bolt-on, a null plan country and a profile country of
						// "GB", code becomes "GB".
						String code = null;
						if (AccountManager2.getInstance().getSmsBoltonCountry() != null) {
							code = AccountManager2.getInstance().getSmsBoltonCountry();
						} else if (AccountManager2.getInstance().getPlanCountryCode() != null) {
							code = AccountManager2.getInstance().getPlanCountryCode();
						} else if (AccountManager2.getInstance().getResponse() != null && AccountManager2.getInstance().getResponse().getUser() != null
								&& AccountManager2.getInstance().getResponse().getUser().getCountry() != null
								&& !AccountManager2.getInstance().getResponse().getUser().getCountry().equalsIgnoreCase("")) {
							code = AccountManager2.getInstance().getResponse().getUser().getCountry();
						}
						
						// With no known country, the current country from NetworkUtils is used. If
						// coarse location is already allowed it is used at once; otherwise fine
						// location is requested under request id 154 and the same lookup runs only
						// on grant. On denial nothing happens.
						if (code == null) {
							if (PermissionManager.getInstance().checkCoarseLocationPermission(getActivity())) {
								String countryCode = NetworkUtils.getCurrentCountryCode();
								// Building a Locale with an empty language normalizes the country,
								// so "us" becomes "US". An empty country code yields an empty
								// country, and openCountry is then skipped.
								String defaultCountry = new Locale("", countryCode).getCountry();
								if (defaultCountry != null && !defaultCountry.equals("")) {
									((UserActionActivity) getActivity()).openCountry(defaultCountry, true);
								}
							} else {
								// request permission
								PermissionManager.getInstance().requestFineLocationPermission(getActivity(),
										154, new PermissionResultListener() {
									
									@Override
									public void onGranted(int requestID) {
										String countryCode = NetworkUtils.getCurrentCountryCode();
										String defaultCountry = new Locale("", countryCode).getCountry();
										if (defaultCountry != null && !defaultCountry.equals("")) {
											((UserActionActivity) getActivity()).openCountry(defaultCountry, true);
										}
									}
									
									@Override
									public void onDenied(int requestID) {
									}
								});
							}
						} else {
							// With a known country, the SMS bolt-ons are requested by broadcast
							// (country code plus a scroll flag) before page 5 is selected.
							// LocalBroadcastManager.sendBroadcast queues delivery on the main
							// thread, so the receiver runs after this handler returns.
							LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
								.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onOpenSmsBoltonsForCountry")
									.putExtra("scrollToBottom", true)
									.putExtra("notificationDeepLinkCountryValue", code));
							((UserActionActivity) getActivity()).selectPage(5);
						}
		
					}
					// Logged on every tap, including taps while detached.
					AnalyticsTracker.getInstance().trackEvent("Tapped Dashboard Shop - Buy SMS");
				}
			});
		  
		    // planImage, planExpire and the two included-feature labels are declared near the end
		    // of the class but are assigned here like the other views.
		    planImage = (ImageView) view.findViewById(R.id.plan_image);
		    planName = (TextView) view.findViewById(R.id.primo_plan);
		    planName.setTypeface(typefaceBold2);
		    planExpire = (TextView) view.findViewById(R.id.primo_plan_expire);
		    planExpire.setTypeface(typefaceRegular2);
		    planCredit = (TextView) view.findViewById(R.id.plan_credit);
		    planCredit.setTypeface(typefaceBold2);
		    planSms = (TextView) view.findViewById(R.id.plan_sms);
		    planSms.setTypeface(typefaceBold2);
		    planMinutes = (TextView) view.findViewById(R.id.plan_mins);
		    planMinutes.setTypeface(typefaceBold2);
		    
		    planSmsLayout = (LinearLayout) view.findViewById(R.id.plan_sms_layout);
		    planMinutesLayout = (LinearLayout) view.findViewById(R.id.plan_min_layout);
	
		    planFlag = (ImageView) view.findViewById(R.id.plan_flag);
		    planPlusLabel = (TextView) view.findViewById(R.id.primo_plus);
		    planPlusLabel.setTypeface(typefaceBold2);
		    
		    planSmsText = (TextView) view.findViewById(R.id.plan_sms_text);
			planSmsText.setTypeface(typefaceRegular2);
		    planMinutesText = (TextView) view.findViewById(R.id.plan_mins_text);
		    planMinutesText.setTypeface(typefaceRegular2);
		    planUpto = (TextView) view.findViewById(R.id.primo_plan_upto);
		    planUpto.setTypeface(typefaceRegular2); 
		    planUnlimited = (TextView) view.findViewById(R.id.primo_plan_unlimited);
		    planUnlimited.setTypeface(typefaceBold2);
		    
		    dividerOne = view.findViewById(R.id.view_divider1);
		    dividerTwo = view.findViewById(R.id.view_divider2);
		    planBasicDesc = (LinearLayout)view.findViewById(R.id.plan_basic_desc);
		    
		    includedDidText = (TextView) view.findViewById(R.id.included_did);
		    includedDidText.setTypeface(typefaceRegular2);
		    includedVoicemailText = (TextView) view.findViewById(R.id.included_basic_vm);
		    includedVoicemailText.setTypeface(typefaceRegular2);
		  
		    withPlanLayout = (RelativeLayout) view.findViewById(R.id.with_plan_layout);
		    plusSequelLayout = (LinearLayout) view.findViewById(R.id.primo_plus_sequel_layout);
		    noPlanLayout = (LinearLayout) view.findViewById(R.id.no_plan_layout);

		    planButton = (LinearLayout) view.findViewById(R.id.primo_plan_button);
		    planButtonText = (TextView) view.findViewById(R.id.primo_plan_button_text);
		    planButtonText.setTypeface(typefaceBold2);
		    // Uses the same fallback as the SMS button but skips the bolt-on country, and opens
		    // the country with false where the SMS flow passes true. A known code opens the
		    // country directly, without a broadcast or a page switch.
		    planButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAdded()) {
						String code = null;
						if (AccountManager2.getInstance().getPlanCountryCode() != null) {
							code = AccountManager2.getInstance().getPlanCountryCode();
						} else if (AccountManager2.getInstance().getResponse() != null && AccountManager2.getInstance().getResponse().getUser() != null
								&& AccountManager2.getInstance().getResponse().getUser().getCountry() != null
								&& !AccountManager2.getInstance().getResponse().getUser().getCountry().equalsIgnoreCase("")){
							code = AccountManager2.getInstance().getResponse().getUser().getCountry();
						}
						
						if (code == null) {
							if (PermissionManager.getInstance().checkCoarseLocationPermission(getActivity())) {
								String countryCode = NetworkUtils.getCurrentCountryCode(); 
								String defaultCountry = new Locale("", countryCode).getCountry();
								if (defaultCountry != null && !defaultCountry.equals("")) {
									((UserActionActivity)getActivity()).openCountry(defaultCountry, false);
								}
							} else {
								// request permission
								PermissionManager.getInstance().requestFineLocationPermission(getActivity(),
			                    154, new PermissionResultListener() {
							
			                    @Override
			                    public void onGranted(int requestID) {
			                    	String countryCode = NetworkUtils.getCurrentCountryCode();
			                    	String defaultCountry = new Locale("", countryCode).getCountry();
			                    	if (defaultCountry != null && !defaultCountry.equals("")) {
			                    		((UserActionActivity)getActivity()).openCountry(defaultCountry, false);
			                    	}
			                    }
							
			                    @Override
			                    public void onDenied(int requestID) { 
			                    }
			                });
							}
						} else {
							((UserActionActivity)getActivity()).openCountry(code, false);
						}
					}
					AnalyticsTracker.getInstance().trackEvent("Tapped Dashboard Shop - Renew Rate Plan"); 
				}
			});
		  
		    // This label text is only the initial state; updateCreditDetails switches it between
		    // the remaining-credit and plain credit strings.
		    creditLabel = (TextView) view.findViewById(R.id.primo_credit_txt);
		    creditLabel.setTypeface(typefaceRegular2);
		    creditLabel.setText(R.string.primo_user_remaining_credit_txt);
		    creditValue = (TextView) view.findViewById(R.id.primo_credit_value);
		    creditValue.setTypeface(typefaceBold2);
		    creditButton = (LinearLayout) view.findViewById(R.id.primo_credit_button);
		    creditButtonText = (TextView) view.findViewById(R.id.primo_credit_button_text);
		    creditButtonText.setTypeface(typefaceBold2);
		    creditButton.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {  
					NavigationManager.getInstance(getActivity()).showBuyCredits();
					AnalyticsTracker.getInstance().trackEvent("Tapped Dashboard Shop - Buy Credit");
					EventTracker.getInstance().trackEvent("Tapped Primo Credit - Buy Primo Credit");
				}
			});
	
		    rewardMinutesLabel = (TextView) view.findViewById(R.id.primo_reward_minutes_txt);
		    rewardMinutesLabel.setTypeface(typefaceRegular2);
		    // Opens the reward-minutes help page in the in-app web viewer. The URL comes from
		    // preferences, with a fixed fallback when it is null or empty. The title is the
		    // minutes string with every colon removed, so "Minutes:" becomes "Minutes".
		    rewardMinutesLabel.setOnClickListener(new View.OnClickListener() {
		    	
				@Override
				public void onClick(View v) {
					String url = UserPreferences.getInstance().getUrlRefAnnMinutes();
					if (url == null || url.isEmpty()) {
						url = "https://helpdesk.example/hc/en-us/articles/222975947";
					}
					NavigationManager.getInstance(getActivity()).showWebPageViewer(url, 
							getString(R.string.primo_user_minutes_txt).replace(":", ""), false);
				}
			});
		    
		    rewardMinutesValue = (TextView) view.findViewById(R.id.primo_reward_minutes_value);
		    rewardMinutesValue.setTypeface(typefaceBold2);
		    rewardMinutesButton = (LinearLayout) view.findViewById(R.id.primo_reward_minutes_button);
		    rewardMinutesButtonText = (TextView) view.findViewById(R.id.primo_reward_minutes_button_text);
		    rewardMinutesButtonText.setTypeface(typefaceBold2);
		    rewardMinutesButton.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {  
					NavigationManager.getInstance(getActivity()).showInviteReward();
					AnalyticsTracker.getInstance().trackEvent("Tapped Dashboard - Earn Credit");
				}
		    });
		    
		    voicemailTitle = (TextView) view.findViewById(R.id.primo_voicemail_title);
		    voicemailTitle.setTypeface(typefaceRegular2);
		    voicemailPlan = (TextView) view.findViewById(R.id.primo_voicemail);
		    voicemailPlan.setTypeface(typefaceBold2);
	
		    voicemailButton = (LinearLayout) view.findViewById(R.id.primo_voicemail_button);
		    voicemailButtonText = (TextView) view.findViewById(R.id.primo_voicemail_button_text);
		    voicemailButtonText.setTypeface(typefaceBold2);
		    voicemailExpire = (TextView) view.findViewById(R.id.primo_voicemail_expire);
		    voicemailExpire.setTypeface(typefaceRegular2);
		    voicemailImage = (ImageView) view.findViewById(R.id.voicemail_image);
		    // The image only reacts when a voicemail plan exists. It then broadcasts a request to
		    // open main tab 1 and a second broadcast to activate voicemail, the same pair the
		    // premium button path and requestVoicemail send.
		    voicemailImage.setOnClickListener(new View.OnClickListener() {
		      @Override public void onClick(View v) {
		        if (AccountManager2.getInstance().getVoiceMailInfo2() != null && AccountManager2.getInstance().getVoiceMailInfo2().getPlan() != null) {
		        	LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
		        		.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.openMainPage")
		        				.putExtra("com.primo.mobile.android.app.mainTabPositionValue", 1));
		        	LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
		        		.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onSetVoiceMailActive"));
		        }
		      }
		    });
		    // The branches match the labels set in updateVoicemail. A premium plan opens voicemail
		    // (Open). A plan that is not premium goes to showBuyDid(true) (Upgrade). No plan but a
		    // non-empty DID calls requestVoicemail (Activate). No plan and no DID goes to
		    // showBuyDid(true) (Buy).
		    voicemailButton.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {  
			        if (AccountManager2.getInstance().getVoiceMailInfo2() != null && AccountManager2.getInstance().getVoiceMailInfo2().getPlan() != null) {
			        	if (AccountManager2.getInstance().getVoiceMailInfo2().isPremium()) {
				        	LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
				        			.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.openMainPage")
				        					.putExtra("com.primo.mobile.android.app.mainTabPositionValue", 1));
				        	LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
				        			.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onSetVoiceMailActive"));
			        	} else {
			        		NavigationManager.getInstance(getActivity()).showBuyDid(true);
			        	}
			        } else {
			        	if (AccountManager2.getInstance().getDid2() != null && !AccountManager2.getInstance().getDid2().equals("")) {
			        		requestVoicemail();
			        	} else {
			        		NavigationManager.getInstance(getActivity()).showBuyDid(true);
			        	}
			        }
					AnalyticsTracker.getInstance().trackEvent("Tapped Dashboard Voicemail"); 
			        EventTracker.getInstance().trackEvent("Tapped Primo Voicemail");
				}
			});
		    // Goes through getImagePicker so that a null picker field is recreated before the
		    // chooser is shown.
		    avatarImage.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {  
				    getImagePicker().showPhotoChooser();
				    AnalyticsTracker.getInstance().trackEvent("Changed Profile Image");
				}
		    });
	
		    statusText = (TextView) view.findViewById(R.id.present_status_subtitle_txt);
		    statusText.setTypeface(typefaceRegular2);
		    statusIcon = (ImageView) view.findViewById(R.id.profile_status);
		    // The presence picker is opened only while the XMPP service is connected, and this
		    // fragment is passed as the listener for the chosen status. Otherwise a long toast
		    // reports that the service is unavailable. The tap is logged in both cases.
		    statusLayout.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
				    if (SmackConnection.getInstance().isServiceConnected()) {
				      NavigationManager.getInstance(getActivity()).showPresenceStatus((PairSelectionListener) HomeFragment.this);
				    } else { 
				      Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), PrimoApplication.getInstance()
				          .getApplicationContext().getText(R.string.service_not_available), Toast
				          .LENGTH_LONG).show();
				    }
					AnalyticsTracker.getInstance().trackEvent("Tapped Status"); 
				}
		    });
	
		    // The three category tiles are looked up and their titles styled here; nothing else in
		    // this class reads or changes them.
		    category1Layout = (RelativeLayout) view.findViewById(R.id.category1);
		    category1Image = (ImageView) view.findViewById(R.id.category1_image);
		    category1Title = (TextView) view.findViewById(R.id.category1_title);
		    category1Title.setTypeface(typefaceBold2);
	
		    category2Layout = (RelativeLayout) view.findViewById(R.id.category2);
		    category2Image = (ImageView) view.findViewById(R.id.category2_image);
		    category2Title = (TextView) view.findViewById(R.id.category2_title);
		    category2Title.setTypeface(typefaceBold2);
	
		    category3Layout = (RelativeLayout) view.findViewById(R.id.category3);
		    category3Image = (ImageView) view.findViewById(R.id.category3_image);
		    category3Title = (TextView) view.findViewById(R.id.category3_title);
		    category3Title.setTypeface(typefaceBold2);
	    }
	  }
  
	  /**
	   * Asks the api.account AccountManager2, which is a different class from the imported one, to
	   * apply a reward with the literal key shown. On success it sends the same two broadcasts as
	   * opening an existing voicemail: main tab 1, then voicemail active. On failure it shows a
	   * short toast, but only when the server message is non-empty.
	   */
	  private void requestVoicemail() {
		  
		com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().applyReward(new ApiCallback() {
			  
			@Override
		    public void onSuccess(ApiResponse response) {
		    	ApplyRewardResponse applyRewardResponse = (ApplyRewardResponse) response;
		        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
		        	.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.openMainPage")
		        			.putExtra("com.primo.mobile.android.app.mainTabPositionValue", 1));				  
		        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
		        	.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onSetVoiceMailActive"));		
		    }
			
		    @Override
		    public void onError(int statusCode, String message) {
		    	if (message != null && !message.equals("")) {
		    		Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		    	}

		    } 
		 }, "YOUMAIL");				
	  }
 
	/**
	 * Disables and dims the interactive cards when NetworkUtils reports no connectivity, and
	 * restores them when it does. Disabled cards are drawn at 0.4 alpha and enabled ones at full
	 * alpha. The early isAdded return keeps this from running on a detached fragment whose views
	 * may not be usable.
	 */
	private void refreshEnabledState() {
		if (!isAdded()) {
			  return;
		  }
		  
		  boolean enabled = NetworkUtils.checkConnectivity(HomeFragment.class.getSimpleName());
		  
		  didLayout.setEnabled(enabled);
		  creditLayout.setEnabled(enabled);
		  planLayout.setEnabled(enabled);
		  avatarImage.setEnabled(enabled);
		  rewardMinutesLayout.setEnabled(enabled);
		  statusLayout.setEnabled(enabled);
		  shopNowButton.setEnabled(enabled);
		  creditButton.setEnabled(enabled);
		  didButton.setEnabled(enabled);
		  planButton.setEnabled(enabled);
		  rewardMinutesButton.setEnabled(enabled);
		  rewardMinutesLabel.setEnabled(enabled);
		  voicemailLayout.setEnabled(enabled);
		  smsLayout.setEnabled(enabled);
		  
		  // The alpha lists differ from the setEnabled list: plusSequelLayout is only faded, never
		  // disabled, and avatarImage is set to full alpha on the enabled branch only.
		  if (enabled) {
			  didLayout.setAlpha(1);
			  creditLayout.setAlpha(1);
			  planLayout.setAlpha(1);
			  avatarImage.setAlpha(1);
			  rewardMinutesLayout.setAlpha(1);
			  statusLayout.setAlpha(1);
			  shopNowButton.setAlpha(1);
			  voicemailLayout.setAlpha(1);
			  plusSequelLayout.setAlpha(1);
			  smsLayout.setAlpha(1);
		  } else {
			  didLayout.setAlpha(0.4f);
			  creditLayout.setAlpha(0.4f);
			  planLayout.setAlpha(0.4f);
			  rewardMinutesLayout.setAlpha(0.4f);
			  statusLayout.setAlpha(0.4f);
			  shopNowButton.setAlpha(0.4f);
			  voicemailLayout.setAlpha(0.4f);
			  plusSequelLayout.setAlpha(0.4f);
			  smsLayout.setAlpha(0.4f);
		  }		
	}

	/**
	 * Lazily rebuilds the editor with the same arguments as onCreateView. It never returns null,
	 * so callers can chain on it.
	 */
	private ProfilePhotoEditor getImagePicker() {
		if (imagePicker == null) {
			imagePicker = new ProfilePhotoEditor(getActivity(), this,
					avatarImage,
					this);
		}

		return imagePicker;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results, such as a picked or captured photo, to the editor only while attached,
		// since the editor was built with this fragment's activity; super is called in every case.
		if (isAdded()) {
			getImagePicker().onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 
  /**
   * Fills the header, then calls each card's update method. If the cached profile has no user yet,
   * it asks AccountManager2 to refresh the account and calls itself again on success. Errors leave
   * the screen unchanged. Both the isAdded and getView checks are needed: broadcasts and the async
   * callback can arrive after the view is gone.
   */
  private void refreshUserInfo() {
	  
	  if (!isAdded()) {
		  return;
	  }

    if (getView() != null) {
    	
    	UserAccount account = null;
 
    	AccountProfile profile = AccountManager2.getInstance().getResponse();
    	if (profile != null) {
    		account = profile.getUser();
    	}
	      
        if (account != null) {
	        
        	// The full name is built from whichever parts exist. "Ann" and "Lee" give "Ann Lee". A
        	// null first name with "Lee" gives " Lee". Both null give "", which is then set as
        	// empty text.
        	String fullName = "";
	        if (account.getFirst_name() != null) {
	        	fullName = account.getFirst_name();
	        }
	        if (account.getLast_name() != null) {
	        	fullName += " " + account.getLast_name();
	        }
	        
	        if (fullName.trim().length() > 0) {
	        	fullNameText.setText(fullName);
	        } else {
	        	fullNameText.setText("");
	        }
	        
	        // Loads the profile picture URL into the avatar, with round_edget_box_black as the
	        // placeholder resource.
	        ImageLoader.getInstance().loadUserImageFromUrl(avatarImage, null, R.drawable.round_edget_box_black, account.getUserProfilePictureUrl(), false);
	        
	        // The username is shown after the username label. The line is checked for an ellipsis
	        // on its last line, and if it is truncated the label is dropped. getLayout is null
	        // before the first layout pass, and then the labelled text is kept. Any exception from
	        // the measurement is swallowed and also keeps the labelled text.
	        String username = getString(R.string.primo_user_username_txt) + " ";
	        if (account.getUsername() != null) {
	        	username += account.getUsername();
	        }
	
	        usernameText.setText(username);
	        boolean oneLine = true;
	        try {
	            Layout layout = usernameText.getLayout();
	            if (account.getUsername() != null && layout != null) {
	                int lines = layout.getLineCount();
	                if (lines > 0) {
	                	int ellipsisCount = layout.getEllipsisCount(lines - 1);
	                	if (ellipsisCount > 0) {
	                		  oneLine = false;
	                	}
	                }
	            }
	          } catch (Exception e) {
	          }
			  if (!oneLine) {
				  // the label and the username do not fit, show the username alone
				  usernameText.setText(account.getUsername());
			  }
		      
			  // The card updates are independent and each repeats the isAdded check, so their
			  // order only affects which card is filled first.
			  updatePhoneNumber();
		      updateVoicemail();
		      updatePlanDetails();
		      updateSmsDetails();
		      updateCreditDetails();
		      updateNoAds();
		   
		      // The status row is redrawn from the current SIP status string held by
		      // SipPresenceManager.
		      updateStatusIcon(SipPresenceManager.getInstance().getSipStatus());
        } else {
          //request user profile details
          AccountManager2.getInstance().refreshAccountInfo(new SuccessErrorCallback() {
            // The callback reruns the whole refresh, so once the profile arrives all cards are
            // filled in one pass.
            @Override public void onSuccess(boolean fromCache) {
              refreshUserInfo();
            }
 
            @Override public void onError(String errorMessage) {
            }
          });
        }
    }
  }
  
  /**
   * The no-ads card is hidden only for a paying user who has no no-ads info; any other user,
   * including an unknown one, sees it. The expiry line starts hidden and is shown only when no-ads
   * info exists and the expiration from the user's own no-ads info is positive.
   */
  private void updateNoAds() {
	  if (!isAdded()) {
		  return;
	  }
	  noAdsExpire.setVisibility(View.GONE);
	  
	  UserAccount user = null;
	  
	  AccountProfile profile = AccountManager2.getInstance().getResponse();
	  if (profile != null) {
		  user = profile.getUser();
	  }
	  
	  if (user != null && user.is_paying() && AccountManager2.getInstance().getNoAdsInfo2() == null) {
		  noAdsLayout.setVisibility(View.GONE);
	  } else {
		  noAdsLayout.setVisibility(View.VISIBLE);
	  }
	  
	  if (user != null && AccountManager2.getInstance().getNoAdsInfo2() != null && user.getNoAdsInfo().getExpiration() > 0) {
		  // get expire date and set text
		  noAdsExpire.setVisibility(View.VISIBLE);
		  try {
			  // The stored expiration is multiplied by 1000 before being passed to Date, so it is
			  // treated as seconds; for example 86400 becomes 86400000 ms. The result is formatted
			  // as a long localized date.
			  Long expireMilliseconds = AccountManager2.getInstance().getNoAdsInfo2().getExpiration();
			  if (expireMilliseconds > 0) {
				  String expiryDate = DateFormat.getDateInstance(DateFormat.LONG).format(
				              new Date(expireMilliseconds * 1000));
				  noAdsExpire.setText(getString(R.string.primo_user_expire_on_txt, expiryDate));  
			  } else {
			      // A non-positive value is reported to Crashlytics as a non-fatal Throwable that
			      // includes the username; the screen keeps going.
			      Crashlytics.logException(new Throwable("No Ads expiration missing for " + user.getUsername()));
			  }
		  } catch (Exception e) {
			  // Any failure while formatting hides the expiry line and logs it under the setNoAds
			  // tag.
			  noAdsExpire.setVisibility(View.GONE);
			  LogManager.getInstance().logWithCodeError(1, -1, "HomeFragment", "setNoAds", e);
		  }
	  }
  }

	// update users voicemail details
	private void updateVoicemail() {
		if (!isAdded()) {
			return;
		}

		if (AccountManager2.getInstance().getVoiceMailInfo2() != null && AccountManager2.getInstance().getVoiceMailInfo2().getPlan() != null) {// if user has a voicemail plan

			voicemailPlan.setText(AccountManager2.getInstance().getVoiceMailInfo2().getPlan());
			try {
				// The expiry arrives as a string of seconds. Parsing and formatting happen in one
				// try, so a null or non-numeric value hides the expiry line and is logged instead
				// of crashing.
				long milliseconds = Long.parseLong(AccountManager2.getInstance()
						.getVoiceMailInfo2().getExpires());
				String expiryDate = DateFormat.getDateInstance(
						DateFormat.LONG).format(
						new Date(milliseconds * 1000));
				voicemailExpire.setVisibility(View.VISIBLE);
				voicemailExpire.setText(getString(
						R.string.primo_user_expire_on_txt, expiryDate));

			} catch (Exception e) {
				voicemailExpire.setVisibility(View.GONE);
				LogManager.getInstance().logWithCodeError(1, -1, "HomeFragment", "setUserVoicemail", e);
			}
			if (AccountManager2.getInstance().getVoiceMailInfo2().isPremium()) {
				voicemailButtonText.setText(getString(R.string.settings_open));
			} else {
				voicemailButtonText
						.setText(getString(R.string.settings_upgrade));
			}

		} else {
			voicemailExpire.setVisibility(View.GONE);
			// Without a plan, the plan text is set to a single space and the expiry line is
			// hidden.
			voicemailPlan.setText(" ");

			if (AccountManager2.getInstance().getDid2() != null
					&& !AccountManager2.getInstance().getDid2().equals("")) {// allow user to activate if has a did
				voicemailButtonText
						.setText(getString(R.string.primo_user_btn_activate_txt));
			} else {
				voicemailButtonText
						.setText(getString(R.string.my_account_txt_buy));
			}
		}
	}
 
	/**
	 * Shows the user's phone number (DID) and its expiry, and picks the DID button label. A stored
	 * expiry in the future that DateTimeUtils.isWithinWindow(604800000L, expiry) accepts gives
	 * TYPE_YEARLY (renew). A future expiry it rejects gives TYPE_EXPIRY (check mark). A past
	 * expiry gives TYPE_MONTHLY (buy). With no number, the label is activate when a trial is
	 * available and buy otherwise.
	 */
	private void updatePhoneNumber() {
		if (!isAdded()) {
			return;
		}

		final String number = AccountManager2.getInstance().getDid2();
		if (number != null && !number.isEmpty()) {
			// The expiry is in seconds; the long literal keeps the multiplication to milliseconds
			// in long arithmetic.
			long expiry = AccountManager2.getInstance().getDidExpires() * 1000L;
			if (expiry > DateTimeUtils.utcTimeMillis()) {// did not expired
				if (DateTimeUtils.isWithinWindow(604800000L,
						expiry)) {
					updateActivationButton(TYPE_YEARLY);
				} else {
					updateActivationButton(TYPE_EXPIRY);
				}
			} else {// inactive did
				updateActivationButton(TYPE_MONTHLY);
			}
			String expiryDate = DateFormat.getDateInstance(DateFormat.LONG)
					.format(new Date(expiry));

			String formatted = null;
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			// Numbers starting with "1" and at most 11 characters long are parsed with the US
			// region and shown in national format with the country code in front. For example
			// "12025550123" becomes "+1 (202) 555-0123". If parsing fails, the error is logged and
			// the previous texts remain.
			if (number.startsWith("1") && number.length() <= 11) {// user starts with 1
				try {
					Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number,
							Locale.US.getCountry());
					formatted = phoneUtil.format(phoneNumber,
							PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

					didTitle.setText(getString(R.string.primo_user_primo_us_phone_number));
					didNumber.setVisibility(View.VISIBLE);
					// The U+200E left-to-right marks keep the leading plus sign and the digit
					// groups in order when the surrounding layout is right-to-left.
					didNumber.setText("\u200E" + "+" + phoneNumber.getCountryCode()
							+ " " + formatted + "\u200E");
					didExpire.setVisibility(View.VISIBLE);
					didExpire
							.setText(getString(
									R.string.primo_user_expire_on_txt, expiryDate));
				} catch (NumberParseException e) {
					LogManager.getInstance().logWithError(1,
							"HomeFragment", "setUsaPatternOrAddPlusForOther", e);
				}
			} else {
				didTitle.setText(getString(R.string.primo_user_primo_us_phone_number));
				didNumber.setVisibility(View.VISIBLE);
				// Other numbers are shown raw behind a plus sign, so "447700900123" becomes
				// "+447700900123".
				didNumber.setText("\u200E" + "+" + number + "\u200E");
				didExpire.setVisibility(View.VISIBLE);
				didExpire.setText(getString(
						R.string.primo_user_expire_on_txt, expiryDate));
			}

		} else {
			// Without a number, the title stays, the number is blanked with a single space, and
			// the expiry line is hidden.
			didTitle.setText(getString(R.string.primo_user_primo_us_phone_number));
			didNumber.setText(" ");
			didExpire.setVisibility(View.GONE);

			if (AccountManager2.getInstance().isTrialAvailable()) {
				updateActivationButton(TYPE_INACTIVE);
			} else {
				updateActivationButton(TYPE_MONTHLY);
			}
		}
	}
 
	/**
	 * Maps a TYPE constant to the DID button label. Unknown values fall through to the buy label.
	 */
	private void updateActivationButton(int type) {
		 
		switch (type) {
		case TYPE_INACTIVE:
			didButtonText.setText(getString(R.string.primo_user_btn_activate_txt));
			break;
		case TYPE_MONTHLY:
			didButtonText.setText(getString(R.string.my_account_txt_buy));
			break;
		case TYPE_YEARLY:
			didButtonText.setText(getString(R.string.primo_user_btn_renew_txt));
			break;
		case TYPE_EXPIRY:
			didButtonText.setText(getString(R.string.primo_user_btn_check_mark_txt));
			break;
		default:
			didButtonText.setText(getString(R.string.my_account_txt_buy));
		}
	 
	}
 
	/**
	 * Same mapping as updateActivationButton but for the plan button. TYPE_INACTIVE has no case
	 * here and, like any unknown value, shows buy.
	 */
	private void updateRenewButton(int type) {
		
		switch (type) {
		case TYPE_MONTHLY:
			planButtonText.setText(getString(R.string.my_account_txt_buy));
			break;
		case TYPE_YEARLY:
			planButtonText.setText(getString(R.string.primo_user_btn_renew_txt));
			break;
		case TYPE_EXPIRY:
			planButtonText.setText(getString(R.string.primo_user_btn_check_mark_txt));
			break;
		default:
			planButtonText.setText(getString(R.string.my_account_txt_buy));
		}
		 
	}
 
	/**
	 * While XMPP is connected, the status string is matched case-insensitively. "online" and
	 * "unknown" both show online. "away" shows away. "invisible" shows the hidden text. "busy"
	 * shows the busy drawable with the status_txt_not_busy text. Anything else shows offline.
	 * While XMPP is disconnected, offline is always shown, whatever the SIP status.
	 */
	private void updateStatusIcon(String status) {

		if (SmackConnection.getInstance().isServiceConnected()) {
			if (status.equalsIgnoreCase("online")
					|| status.equalsIgnoreCase("unknown")) {
				statusIcon.setBackground(SipPresenceManager.getInstance().getOnlineDrawable());
				statusText.setText(R.string.status_txt_online);
			} else if (status
					.equalsIgnoreCase("away")) {
				statusIcon.setBackground(SipPresenceManager.getInstance()
						.getAwayDrawable());
				statusText.setText(R.string.status_txt_away);
			} else if (status
					.equalsIgnoreCase("invisible")) {
				statusIcon.setBackground(SipPresenceManager.getInstance().getInvisibleDrawable());
				statusText.setText(R.string.status_txt_hidden);
			}else if(status.equalsIgnoreCase("busy")){
				statusIcon.setBackground(SipPresenceManager.getInstance().getBusyDrawable());
				statusText.setText(R.string.status_txt_not_busy);
			} else {
				statusIcon.setBackground(SipPresenceManager.getInstance().getOfflineDrawable());
				statusText.setText(R.string.status_txt_offline);
			}
		} else {// xmpp is not connected
			statusIcon.setBackground(SipPresenceManager.getInstance().getOfflineDrawable());
			statusText.setText(R.string.status_txt_offline);
		}

	}

	/**
	 * Update plus plan details
	 */
	synchronized public void updatePlanDetails() {
		if (!isAdded()) {
			return;
		}

		UserAccount user = null;
		AccountProfile profile = AccountManager2.getInstance().getResponse();
		if (profile != null) {
			user = profile.getUser();
		}
		if ((user != null && user.getCurrentRatePlan() != null)
				&& (user.getUsername() != null || profile.getMsisdn() != null)) {

			noPlanLayout.setVisibility(View.GONE); 
			withPlanLayout.setVisibility(View.VISIBLE);
			plusSequelLayout.setVisibility(View.VISIBLE);
			planUnlimited.setText("");
			planBasicDesc.setVisibility(View.GONE);
			
			if (user.getCurrentRatePlan().getPlan_country_flag() != null) {
				planFlag.setVisibility(View.VISIBLE);
				// The flag URL is lowercased before loading; when it is null the flag keeps
				// whatever visibility it had.
				ImageLoader.getInstance().loadUrlImage(planFlag, user.getCurrentRatePlan().getPlan_country_flag().toLowerCase());
			}

			if (user.getCurrentRatePlan().getExpires() != null) {
				planExpire.setVisibility(View.VISIBLE);
				try {
					// The expiry is read from AccountManager2's current rate plan, not from the
					// user object checked above, and is parsed as seconds. The renew label uses
					// the same window rules as the phone number. A future expiry inside the window
					// gives renew, one outside it gives the check mark, and a past one gives buy.
					long milliseconds = Long.parseLong(AccountManager2.getInstance()
							.getCurrentRatePlan2().getExpires());
					if (milliseconds * 1000 > DateTimeUtils.utcTimeMillis()) {// did not expire
						if (DateTimeUtils.isWithinWindow(
								604800000L, milliseconds * 1000)) {
							updateRenewButton(TYPE_YEARLY);
						} else {
							updateRenewButton(TYPE_EXPIRY);
						}
					} else {
						updateRenewButton(TYPE_MONTHLY);
					}
					if (milliseconds > 0) {
						String expiryDate = DateFormat.getDateInstance(
								DateFormat.LONG).format(
								new Date(milliseconds * 1000));
						planExpire.setText(getString(
								R.string.primo_user_expire_on_txt, expiryDate));
					} else {
						// A zero or negative expiry still sets the button label above but writes
						// no date, and is reported to Crashlytics as a non-fatal error.
						Crashlytics.logException(new Throwable("Plan expiration missing for " + user.getUsername()));
					}

				} catch (Exception e) {
					// Any parse or lookup failure hides the expiry line and is logged; the button
					// label may then be left as it was.
					planExpire.setVisibility(View.GONE);
					LogManager.getInstance().logWithCodeError(1, -1, "HomeFragment",
							"setUserCurrentPlanDetails", e);
				}
			}

			planPlusLabel.setText(AccountManager2.getInstance().getCurrentRatePlan2()
					.getShort_title());

			// Bundle plans show credit, SMS and minutes with dividers. However, when getMinutes()
			// is exactly "0", the three figures are blanked and made INVISIBLE, so the card keeps
			// its height, and the basic description is shown instead.
			if (user.getCurrentRatePlan().getProduct_type() != null
					&& user.getCurrentRatePlan().getProduct_type()
							.equalsIgnoreCase("bundle")) {

				planCredit.setVisibility(View.VISIBLE);
				planSms.setVisibility(View.VISIBLE);
				planSmsLayout.setVisibility(View.VISIBLE);
				dividerOne.setVisibility(View.VISIBLE);
				dividerTwo.setVisibility(View.VISIBLE);
				planMinutesLayout.setVisibility(View.VISIBLE);

					planUpto.setText(R.string.primo_user_upto_txt);
					// Credit is shown with a literal dollar sign and a trailing space, for example
					// a bundle credit of 5 gives "$5 ".
					planCredit.setText("$" + user.getCurrentRatePlan().getBundle_credit() + " ");
					planSms.setText(user.getCurrentRatePlan().getBundle_sms());
						
					if (!"0".equalsIgnoreCase(user.getCurrentRatePlan().getMinutes())) {
					 	planMinutes.setText(" " + user.getCurrentRatePlan().getBundle_minutes());
					  	planUnlimited.setText(R.string.primo_user_with_plan_txt);
					} else {
						planBasicDesc.setVisibility(View.VISIBLE);
						planCredit.setText("");
						planSms.setText("");
						planMinutes.setText("");
						planSmsLayout.setVisibility(View.INVISIBLE);
						planMinutesLayout.setVisibility(View.INVISIBLE);
						dividerOne.setVisibility(View.INVISIBLE);
						dividerTwo.setVisibility(View.INVISIBLE);
						planUpto.setText("");
					}

			} else {
				
				// Non-bundle plans show only the remaining plan minutes, with 0 when the value is
				// null (so 120 is shown as "120"). The credit, SMS and dividers are GONE here
				// rather than INVISIBLE, so the card collapses.
				int minutes = 0;
				if (user.getPlan_minutes() != null) {	
					minutes = user.getPlan_minutes();
				}
				planCredit.setVisibility(View.GONE);
				planSms.setVisibility(View.GONE);
				planMinutes.setText(minutes + "");
				planSmsLayout.setVisibility(View.GONE);
				dividerOne.setVisibility(View.GONE);
				dividerTwo.setVisibility(View.GONE);
				planMinutesLayout.setVisibility(View.VISIBLE);
				planUpto.setText(R.string.primo_user_remaining_txt);

			}
		} else {
			// The no-plan state hides the plan card, flag and expiry, and resets the plan button
			// to buy. plusSequelLayout becomes INVISIBLE, not GONE, so its space is kept.
			noPlanLayout.setVisibility(View.VISIBLE);// without a plan
			withPlanLayout.setVisibility(View.GONE);
			plusSequelLayout.setVisibility(View.INVISIBLE);
			planFlag.setVisibility(View.GONE);
			planExpire.setVisibility(View.GONE);
			updateRenewButton(TYPE_MONTHLY);
		}
	}
   
	/**
	 * Fills the credit and reward-minutes card. It returns false only when the profile is missing
	 * a user or both identifiers; a detached fragment returns true without touching any view. A
	 * null balance or null free minutes counts as zero.
	 */
	public synchronized boolean updateCreditDetails() {
		if (!isAdded()) {
			return true;
		}

		UserAccount user = null;
		AccountProfile profile = AccountManager2.getInstance().getResponse();
		if (profile != null) {
			user = profile.getUser();
		}

		if ((user != null) && (user.getUsername() != null
				|| profile.getMsisdn() != null)) {

			double credit = 0.0d;
			int reward = 0;
			if (user.getBalance() != null) {
				credit = user.getBalance();
			}
			if (user.getFree_minutes() != null) {
				// intValue drops any fraction, so 12.9 free minutes would show as 12, and the
				// setScale(0) below never changes the integer it wraps.
				reward = user.getFree_minutes().intValue();
			}

			// new BigDecimal(double) keeps the exact binary value before rounding half up to two
			// places. So 3.456 shows as 3.46, but 2.675 is stored just below 2.675 and shows as
			// 2.67.
			BigDecimal bg = new BigDecimal(credit);
			bg = bg.setScale(2, BigDecimal.ROUND_HALF_UP);
			// The test uses the unrounded balance, so 0.004 still takes this branch and shows the
			// remaining-credit label with 0.00.
			if (credit > 0) {
				creditLabel.setText(R.string.primo_user_remaining_credit_txt);
				creditValue
						.setText(
								(" " + PrimoApplication.getInstance().getString(
										R.string.balance_txt_currency)
										+ new DecimalFormat("#0.00")
												.format(bg))
								);
			} else {
				creditLabel.setText(R.string.primo_credit);
				creditValue.setText(" ");
			}
			
			BigDecimal minutes = new BigDecimal(reward);		
			minutes = minutes.setScale(0, BigDecimal.ROUND_HALF_UP);
			rewardMinutesValue.setText(" " + minutes  + " " + getString(R.string.rewards_txt_minutes));

			return true;
		} else {// profile is not valid
			// Without a valid profile, the card shows zero reward minutes and the plain credit
			// label, with blank credit.
			BigDecimal minutes = new BigDecimal(0);		
			minutes = minutes.setScale(0, BigDecimal.ROUND_HALF_UP);
			rewardMinutesValue.setText(" " + minutes  + " " + getString(R.string.rewards_txt_minutes));

			creditLabel.setText(R.string.primo_credit);
			creditValue.setText(" ");
			return false;
		}
	}
   
	/**
	 * Fills the SMS bolt-on card. It returns true only when a bolt-on was shown or the fragment is
	 * detached, and false when there is no valid profile or no bolt-on. The bolt-on expiry is a
	 * string of seconds and, like the other cards, a parse failure hides the line instead of
	 * crashing.
	 */
	public synchronized boolean updateSmsDetails() {

		if (!isAdded()) {
			return true;
		}

		UserAccount user = null;
		AccountProfile profile = AccountManager2.getInstance().getResponse();
		if (profile != null) {
			user = profile.getUser();
		}

		if ((user != null)
				&& (user.getUsername() != null || profile.getMsisdn() != null)) {

			if (user.getSMS_Bolton_data() != null) {// user has a sms package

				// get remaining sms and set text
				smsTitle.setText(R.string.primo_user_remaining_sms_txt);
				smsAmount.setText(user.getSMS_Bolton_data().getAmount());
				smsButtonText.setText(R.string.primo_user_buy_more_txt);
				smsExpire.setVisibility(View.VISIBLE);// sms is valid
				// get expire date and set text
				try {
					long milliseconds = Long.parseLong(user
							.getSMS_Bolton_data().getExpires());
					String expiryDate = DateFormat.getDateInstance(
							DateFormat.LONG).format(
							new Date(milliseconds * 1000));
					smsExpire.setVisibility(View.VISIBLE);
					smsExpire.setText(getString(
							R.string.primo_user_expire_on_txt, expiryDate));

				} catch (Exception e) {
					smsExpire.setVisibility(View.GONE);
					LogManager.getInstance().logWithCodeError(1, -1, "HomeFragment",
							"setUserSmsPlan", e);
				}
				
				// The flag is shown only for a non-empty flag URL, lowercased before loading; an
				// empty or null flag leaves the flag view as it was.
				if (user.getSMS_Bolton_data().getFlag() != null && !user.getSMS_Bolton_data().getFlag().isEmpty()) {
					smsFlag.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().loadUrlImage(smsFlag, user.getSMS_Bolton_data().getFlag().toLowerCase());
				}
				return true;
			} else {// user does not have a sms package
				smsTitle.setText(R.string.primo_user_sms_bolton_txt);
				smsButtonText.setText(R.string.my_account_txt_buy);
				smsAmount.setText(" ");
				smsExpire.setVisibility(View.GONE);
				smsFlag.setVisibility(View.GONE);
			}
		} else {
			smsTitle.setText(R.string.primo_user_sms_bolton_txt);
			//no profile, no sms
			smsButtonText.setText(R.string.my_account_txt_buy);
			smsAmount.setText(" ");
			smsExpire.setVisibility(View.GONE);
			smsFlag.setVisibility(View.GONE);
		}

		return false;
	}

	/**
	 * Called by the presence picker. The icon is updated at once, and the chosen status is then
	 * passed to SipPresenceManager; a null status changes nothing.
	 */
	@Override
	public void onPairSelected(String status, String message) {
		if (status != null) {
			updateStatusIcon(status);

			SipPresenceManager.getInstance().setPresenceStatus(status);
		}
	}

	/**
	 * Handles the four actions registered in onStart. A network change only toggles the enabled
	 * state. A data reload, a newly assigned DID or a change in own presence reloads every card
	 * through refreshUserInfo.
	 */
	private class UserDataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"com.primo.mobile.android.app.onNetworkStateChanged")) {
				refreshEnabledState();

			} else if (intent.getAction().equals(
					"com.primo.mobile.android.app.onUserDataReload") 
					||	intent.getAction().equals(
					"com.primo.mobile.android.app.onUserDidAssigned") 
					||	intent.getAction().equals(
					"com.primo.mobile.android.app.onMySipPresenceChange")) {
				refreshUserInfo();
			}
		}
	}

	/**
	 * Handles the two actions registered in onResume. A creditAdded broadcast refreshes only when
	 * its amount extra is positive, and the -1 default means a missing extra is ignored.
	 * dismissDialog closes the photo picker.
	 */
	private class CreditReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.primo.mobile.android.app.creditAdded")) {
				int amount = intent.getIntExtra(
						"com.primo.mobile.android.app.creditAddedAmount", -1);
				if (amount > 0) {
					refreshUserInfo();
				}
			} else if (intent.getAction().equals(
					"com.primo.mobile.android.app.dismissDialog")) {
				if (getImagePicker() != null) {
					getImagePicker().dismissPicker();
				}
			}
		}
	}

	
	/**
	 * Declared here but assigned in bindViews like the other view fields.
	 */
	private TextView planExpire;
	private ImageView planImage;
	private TextView includedDidText;
	private TextView includedVoicemailText;
 
 
	/**
	 * Each time the fragment becomes visible, AdManager is told that the current screen is this
	 * class's simple name, "HomeFragment".
	 */
	@Override
	public void onFragmentVisible() {
		super.onFragmentVisible();
	    AdManager.getInstance().setCurrentScreen(HomeFragment.class.getSimpleName());
	}
 
	/**
	 * Both upload results of ProfilePhotoEditor.PhotoCallback are accepted without any action; the
	 * avatar view is handed to the editor at construction.
	 */
	@Override
	public void onUploaded() {
	}
	
	@Override
	public void onUploadFailed() {
	}
}
