/*
 * Builds the profile settings screen: rows that open editors for name, picture, email, birthplace,
 * current residence, gender and birthday, plus a sign-out row, with the phone row hidden. Each
 * row's click asks NavigationManager to show the matching screen and, for most rows, records an
 * analytics event. While the fragment is started, a local broadcast receiver refreshes the rows'
 * enabled state on network changes, and updateEnabledState disables and dims every row when
 * offline. Arrow icons are rotated for right-to-left locales.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.util.Locale;

public class ProfileFragment2 extends BaseFragment implements MarkerListener
{
	private LinearLayout nameLayout;
	private LinearLayout pictureLayout;
	private LinearLayout emailLayout;
	private LinearLayout phoneLayout;
	private LinearLayout birthplaceLayout;
	private LinearLayout currentlyResidingLayout;
	private LinearLayout signOutLayout;
	private LinearLayout genderLayout;
	private LinearLayout birthdayLayout;
	/**
	 * Replaced on every onStart and unregistered in onStop. It is registered for both the
	 * network-change action and the user-data-reload action.
	 */
	private NetworkStateReceiver networkReceiver;

	/**
	 * Returns a fragment with an empty argument bundle, because the screen reads no arguments.
	 */
	public static ProfileFragment2 newInstance()
	{
		ProfileFragment2 fragment = new ProfileFragment2();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		bindViews(view);

		setHasOptionsMenu(true);
		setActionBarTitle(getString(R.string.title_profile));

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// registering broadcast for network change
		networkReceiver = new NetworkStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
		filter.addAction("com.primo.mobile.android.app.onUserDataReload");
		LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, // registering for the broadcast
				filter);
		// Applies the current connectivity on each start, because broadcasts sent while the
		// fragment was stopped were missed.
		updateEnabledState();
	}

	@Override
	public void onStop()
	{
		// Unregisters only if a receiver exists. onStart always creates one, so a receiver exists
		// whenever onStop follows onStart.
		super.onStop();
		if (networkReceiver != null)
		{
			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
		}
	}

	/**
	 * Looks up the nine row layouts, their titles and their arrow icons, then styles and connects
	 * them. It does nothing when the view is null, which leaves the fields unset for
	 * updateEnabledState.
	 */
	protected void bindViews(View view)
	{
		if (view != null)
		{
			nameLayout = (LinearLayout) view.findViewById(R.id.name_layout);
			pictureLayout = (LinearLayout) view.findViewById(R.id.picture_layout);
			phoneLayout = (LinearLayout) view.findViewById(R.id.phone_layout);
			emailLayout = (LinearLayout) view.findViewById(R.id.email_layout);
			birthplaceLayout = (LinearLayout) view.findViewById(R.id.birthplace_layout);
			currentlyResidingLayout = (LinearLayout) view.findViewById(R.id.currently_residing);
			genderLayout = (LinearLayout) view.findViewById(R.id.your_gender);
			birthdayLayout = (LinearLayout) view.findViewById(R.id.your_birthday);
			signOutLayout = (LinearLayout) view.findViewById(R.id.sign_out_layout);

			TextView nameTitle = (TextView) view.findViewById(R.id.name_title_txt);
			TextView pictureTitle = (TextView) view.findViewById(R.id.picture_title_txt);
			TextView phoneTitle = (TextView) view.findViewById(R.id.phone_title_txt);
			TextView emailTitle = (TextView) view.findViewById(R.id.email_title_txt);
			TextView birthplaceTitle = (TextView) view.findViewById(R.id.birthplace_title_txt);
			TextView currentlyResidingTitle = (TextView) view.findViewById(R.id.current_residing_title_txt);
			TextView signoutTitle = (TextView) view.findViewById(R.id.signout_title_txt);
			TextView birthdayTitle = (TextView) view.findViewById(R.id.your_birthday_title_txt);
			TextView genderTitle = (TextView) view.findViewById(R.id.your_gender_title_txt);

			ImageView nameNav = (ImageView) view.findViewById(R.id.img_name_nav);
			ImageView phoneNav = (ImageView) view.findViewById(R.id.img_phone_nav);
			ImageView pictureNav = (ImageView) view.findViewById(R.id.img_picture_nav);
			ImageView emailNav = (ImageView) view.findViewById(R.id.img_email_nav);
			ImageView birthplaceNav = (ImageView) view.findViewById(R.id.img_birthplace_nav);
			ImageView currentlyResidingNav = (ImageView) view.findViewById(R.id.img_residing_nav);
			ImageView genderNav = (ImageView) view.findViewById(R.id.img_gender_nav);
			ImageView birthdayNav = (ImageView) view.findViewById(R.id.img_birthday_nav);
			ImageView signoutNav = (ImageView) view.findViewById(R.id.img_sign_out_nav);

			// The device's default locale is read when the views are bound, so a locale change
			// only takes effect when the view is rebuilt.
			Locale locale = Locale.getDefault();
			// In a right-to-left locale every nav arrow is turned 180 degrees, so it points the
			// opposite way from its left-to-right direction.
			if (RtlLocales.isRtl(locale))
			{
				nameNav.setRotation(180f);
				phoneNav.setRotation(180f);
				pictureNav.setRotation(180f);
				emailNav.setRotation(180f);
				birthplaceNav.setRotation(180f);
				currentlyResidingNav.setRotation(180f);
				genderNav.setRotation(180f);
				birthdayNav.setRotation(180f);
				signoutNav.setRotation(180f);
			}

			nameTitle.setTypeface(primaryTypeface);
			pictureTitle.setTypeface(primaryTypeface);
			phoneTitle.setTypeface(primaryTypeface);
			emailTitle.setTypeface(primaryTypeface);
			birthplaceTitle.setTypeface(primaryTypeface);
			currentlyResidingTitle.setTypeface(primaryTypeface);
			signoutTitle.setTypeface(primaryTypeface);
			genderTitle.setTypeface(primaryTypeface);
			birthdayTitle.setTypeface(primaryTypeface);

			// Each row handler below navigates through the NavigationManager for the current
			// activity and then tracks the tap, unless noted otherwise.
			nameLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NavigationManager.getInstance(getActivity()).showEditName();
					AnalyticsTracker.getInstance().trackEvent("Tapped Name");
				}
			});

			pictureLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The picture row records no analytics event, unlike the other editor rows.
					NavigationManager.getInstance(getActivity()).showPictureEdit();
				}
			});

			emailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NavigationManager.getInstance(getActivity()).showEditEmail();
					AnalyticsTracker.getInstance().trackEvent("Tapped Email Address");
				}
			});

			// The phone row is hidden and gets no click handler, although updateEnabledState still
			// enables and dims it.
			phoneLayout.setVisibility(View.GONE);

			birthplaceLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Birthplace and current residence share one editor screen. As these two rows
					// show, true selects birthplace and false selects current residence.
					NavigationManager.getInstance(getActivity()).showEditBirthPlace(true);
					AnalyticsTracker.getInstance().trackEvent("Tapped Birthplace");
				}
			});

			currentlyResidingLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NavigationManager.getInstance(getActivity()).showEditBirthPlace(false);
					AnalyticsTracker.getInstance().trackEvent("Tapped Currently Residing");
				}
			});

			genderLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NavigationManager.getInstance(getActivity()).showGenderDialog();
					AnalyticsTracker.getInstance().trackEvent("Tapped Gender");
				}
			});

			birthdayLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NavigationManager.getInstance(getActivity()).showBirthdayFragment();
					AnalyticsTracker.getInstance().trackEvent("Tapped Birthday");
				}
			});

			signOutLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Sign-out runs in this order: record the tap in both trackers, pass null to
					// EventTracker.identify, call AnalyticsTracker.onResume, broadcast the
					// sign-out action within the app package, and finally log out. No confirmation
					// is asked.
					AnalyticsTracker.getInstance().trackEvent("Tapped Sign Out");
					EventTracker.getInstance().trackEvent("Tapped Sign Out");
					EventTracker.getInstance().identify(null);
					AnalyticsTracker.getInstance().onResume();
					LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
							.sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut"));
					PrimoApplication.getInstance().logout(false);
				}
			});
			// Sets the initial state. Later changes come from NetworkStateReceiver and onStart.
			updateEnabledState();
		}
	}

	/**
	 * Returns early when the fragment is not attached. Otherwise it reads connectivity once and
	 * applies it to all nine rows: enabled at full opacity when connected, disabled at 0.4 alpha
	 * when not. It needs bindViews to have run so the fields are non-null.
	 */
	private void updateEnabledState()
	{
		if (!isAdded())
		{
			return;
		}

		boolean isConnected = NetworkUtils.checkConnectivity("ProfileFragment");
		nameLayout.setEnabled(isConnected);
		pictureLayout.setEnabled(isConnected);
		phoneLayout.setEnabled(isConnected);
		emailLayout.setEnabled(isConnected);
		birthplaceLayout.setEnabled(isConnected);
		currentlyResidingLayout.setEnabled(isConnected);
		genderLayout.setEnabled(isConnected);
		birthdayLayout.setEnabled(isConnected);
		signOutLayout.setEnabled(isConnected);

		if (isConnected)
		{
			nameLayout.setAlpha(1f);
			pictureLayout.setAlpha(1f);
			phoneLayout.setAlpha(1f);
			emailLayout.setAlpha(1f);
			birthplaceLayout.setAlpha(1f);
			currentlyResidingLayout.setAlpha(1f);
			genderLayout.setAlpha(1f);
			birthdayLayout.setAlpha(1f);
			signOutLayout.setAlpha(1f);
		}
		else
		{
			nameLayout.setAlpha(0.4f);
			pictureLayout.setAlpha(0.4f);
			phoneLayout.setAlpha(0.4f);
			emailLayout.setAlpha(0.4f);
			birthplaceLayout.setAlpha(0.4f);
			currentlyResidingLayout.setAlpha(0.4f);
			genderLayout.setAlpha(0.4f);
			birthdayLayout.setAlpha(0.4f);
			signOutLayout.setAlpha(0.4f);
		}
	}

	/**
	 * The filter also admits the user-data-reload action, but only the network-state action
	 * triggers a refresh, and any other action is ignored.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged"))
			{
				updateEnabledState();
			}
		}
	}
}
