/*
 * Builds the privacy settings screen with five rows (deactivate account, blocked users, consents,
 * view data and forget me) and connects each row to navigation, a confirmation dialog or an
 * account API call. While the fragment is started, a local broadcast receiver listens for
 * network-state changes and calls updateEnabledState, which enables or dims all five rows
 * together. The forget-me and deactivate flows end by broadcasting a sign-out intent and then
 * logging the application out, while view data only shows the server's reply. The asynchronous
 * callbacks check isAdded before touching the UI, because they can return after the fragment has
 * been detached.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account3.ForgetMeResponse;
import com.ba.mobile.android.primo.api.account3.ViewDataResponse;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.primo.mobile.android.app.R;

public class PrivacyFragment extends BaseFragment implements MarkerListener {
  private LinearLayout deactivateAccountLayout;
  private LinearLayout blockedUsersLayout;
  private LinearLayout consentsLayout;
  private LinearLayout viewDataLayout;
  private LinearLayout forgetMeLayout;
  /**
   * A new receiver is created in each onStart and unregistered in onStop, so it only delivers
   * updates while the fragment is started.
   */
  private NetworkStateReceiver networkReceiver;

  public static PrivacyFragment newInstance() {
    PrivacyFragment fragment = new PrivacyFragment();
    fragment.setArguments(new Bundle());
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_privacy, container, false);
    bindViews(view);

    setHasOptionsMenu(true);
    setActionBarTitle(getString(R.string.title_privacy));

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    networkReceiver = new NetworkStateReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver,   // registering for the broadcast
        filter);
    // Connectivity is read again on every start, because network changes broadcast while the
    // fragment was stopped were not received.
    updateEnabledState();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (networkReceiver != null) {
      LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
    }
  }

  /**
   * Finds the five row layouts and their titles, applies the primary typeface and attaches the
   * click handlers. A null view leaves every field unset, and updateEnabledState would then fail
   * on those null fields.
   */
  protected void bindViews(View view) {
    if (view != null) {
      deactivateAccountLayout = (LinearLayout) view.findViewById(R.id.deactivate_account_layout);
      blockedUsersLayout = (LinearLayout) view.findViewById(R.id.blocked_users_layout);
      consentsLayout = (LinearLayout) view.findViewById(R.id.consents_layout);
      viewDataLayout = (LinearLayout) view.findViewById(R.id.view_data_layout);
      forgetMeLayout = (LinearLayout) view.findViewById(R.id.forget_me_layout);

      TextView deactivateTitle = (TextView) view.findViewById(R.id.deactivate_account_title_txt);
      TextView blockedUsersTitle = (TextView) view.findViewById(R.id.blocked_users_title_txt);
      TextView consentsTitle = (TextView) view.findViewById(R.id.consents_title_txt);

      TextView viewDataTitle = (TextView) view.findViewById(R.id.view_data_title_txt);
      TextView forgetMeTitle = (TextView) view.findViewById(R.id.forget_me_title_txt);

      blockedUsersTitle.setTypeface(primaryTypeface);
      deactivateTitle.setTypeface(primaryTypeface);
      consentsTitle.setTypeface(primaryTypeface);
      viewDataTitle.setTypeface(primaryTypeface);
      forgetMeTitle.setTypeface(primaryTypeface);

      blockedUsersLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Unlike the other rows, this one checks the network itself before navigating. The tap
          // is tracked whether or not navigation happens.
          if (NetworkUtils.isNetworkConnected()) {
            NavigationManager.getInstance(getActivity()).showBlockList();

          }
          AnalyticsTracker.getInstance().trackEvent("Tapped Blocked Users");
        }
      });

      deactivateAccountLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The dialog method checks isAdded itself, so a tap that arrives while the fragment is
          // detaching shows nothing but is still tracked.
          showDeactivateDialog();
          AnalyticsTracker.getInstance().trackEvent("Tapped Deactivate Account");
        }
      });

      consentsLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          NavigationManager.getInstance(getActivity()).showConsents(false);
          AnalyticsTracker.getInstance().trackEvent("Tapped Consents");
        }
      });

      viewDataLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showViewDataDialog();
        }
      });

      forgetMeLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showForgetMeDialog();
        }
      });


      // The fragment is already attached during onCreateView, so this call sets the rows' initial
      // enabled state right after the views are bound.
      updateEnabledState();
    }
  }

  /**
   * Asks NetworkUtils for connectivity once and applies the result to all five rows: enabled at
   * full opacity when connected, disabled at 0.4 alpha otherwise. It returns early when the
   * fragment is not attached and relies on bindViews having set the layout fields first.
   */
  private void updateEnabledState() {
    if (!isAdded()) {
      return;
    }
    boolean isConnected = NetworkUtils.checkConnectivity("PrimoUserPrivacyFragment");
    deactivateAccountLayout.setEnabled(isConnected);
    blockedUsersLayout.setEnabled(isConnected);
    consentsLayout.setEnabled(isConnected);
    viewDataLayout.setEnabled(isConnected);
    forgetMeLayout.setEnabled(isConnected);
    if (isConnected) {
      deactivateAccountLayout.setAlpha(1f);
      blockedUsersLayout.setAlpha(1f);
      consentsLayout.setAlpha(1f);
      viewDataLayout.setAlpha(1f);
      forgetMeLayout.setAlpha(1f);
    }
    else {
      deactivateAccountLayout.setAlpha(0.4f);
      blockedUsersLayout.setAlpha(0.4f);
      consentsLayout.setAlpha(0.4f);
      viewDataLayout.setAlpha(0.4f);
      forgetMeLayout.setAlpha(0.4f);
    }
  }


  /**
   * Asks for confirmation before calling requestToBeForgotten. The No button only dismisses the
   * dialog, and nothing is sent.
   */
  private void showForgetMeDialog() {
    if (isAdded()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getString(R.string.my_account_confirm_forget_me_title));
      builder.setMessage(getString(R.string.my_account_confirm_forget_me));
      builder.setPositiveButton(getString(R.string.my_account_confirm_forget_me_yes), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {
          AccountManager2.getInstance().requestToBeForgotten(new ApiCallback()
          {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
              // If the fragment is still attached, the server's forget response is shown in a
              // confirm dialog and sign-out waits for the user. If it is detached, sign-out
              // happens right away.
              if (isAdded()) {
                NavigationManager.getInstance(getActivity()).showConfirmDialog(new TripleActionListener()
                {
                  @Override
                  public void onStart() {
                    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                        .sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut"));
                    PrimoApplication.getInstance().logout(false);
                  }
                  @Override
                  public void onCancel() {
                    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                        .sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut"));
                    PrimoApplication.getInstance().logout(false);
                  }
                  @Override
                  public void onStop() {
                    return;
                  }
                }, getString(R.string.notif_service_message),
                    ((ForgetMeResponse) apiResponse).getForget_response(), getString(R.string.ok),
                    null);
              }
              else {
                LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                    .sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut"));
                PrimoApplication.getInstance().logout(false);
              }
              // This event is tracked on every successful reply, whether or not the fragment is
              // attached.
              EventTracker.getInstance().trackEvent("Request Data Deletion");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
              // Errors with a null or empty message produce no feedback. The toast uses the
              // application context, so it does not depend on the fragment's activity.
              if (errorMessage != null && !errorMessage.isEmpty()) {
                Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT)
                    .show();
              }
            }
          });
        }
      });
      builder.setNegativeButton(getString(R.string.my_account_confirm_forget_me_no), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      builder.create().show();
    }
  }


  /**
   * Requests the user's data without a confirmation step. If the fragment is still attached when
   * the reply arrives, the view response is shown in a custom dialog. The reply is cast to
   * ViewDataResponse, so this callback expects that type from requestToViewData.
   */
  private void showViewDataDialog() {
    if (isAdded()) {
      AccountManager2.getInstance().requestToViewData(new ApiCallback() {
        @Override
        public void onSuccess(ApiResponse apiResponse) {
          if (isAdded()) {
            NavigationManager.getInstance(getActivity()).showCustomDialog(null,
                getString(R.string.notif_service_message),
                ((ViewDataResponse) apiResponse).getView_response(), null, null);
          }
          // Tracking runs even when the fragment is detached and the dialog was skipped, and it
          // reads the same view response text.
          EventTracker.getInstance().trackRequestData(((ViewDataResponse) apiResponse).getView_response());
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
          if (errorMessage != null && !errorMessage.isEmpty()) {
            Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT)
                .show();
          }
        }
      });

    }
  }


  /**
   * Confirms with Yes or No, then calls setPinlessAccountFields. Deactivation completes on
   * success, and also when the error code is 1.
   */
  private void showDeactivateDialog() {
    if (isAdded()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(getString(R.string.my_account_confirm_delete));
      builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {

          AccountManager2.getInstance().setPinlessAccountFields(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
              completeDeactivation();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
              // Error code 1 counts as success for deactivation. Any non-empty message is still
              // shown as a toast afterwards, so one error can both sign the user out and show a
              // message.
              if (errorCode == 1) {
                completeDeactivation();
              }
              if (errorMessage != null && !errorMessage.isEmpty()) {
                Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

              }

            }
          });
        }
      });
      builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });

      builder.create().show();
    }
  }

  /**
   * Ends the session after deactivation. It broadcasts sign-out with skipLogOutApi set to true, an
   * extra the other sign-out broadcasts in this class leave out, records the event in both
   * trackers, and logs out last, just as the forget-me flow sends its broadcast before logout.
   */
  private void completeDeactivation() {
    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(
        new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut").putExtra("skipLogOutApi", true));
    // track delete account event
    AnalyticsTracker.getInstance().trackEvent("Successfully Deactivated Account");
    EventTracker.getInstance().trackEvent("Successfully Deactivated Account");
    PrimoApplication.getInstance().logout(false);
  }
  /**
   * Receives the local broadcasts registered in onStart and recomputes the row states only when
   * the network-state action arrives.
   */
  private class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
        updateEnabledState();
      }
    }
  }
}
