/*
 * Shows the user's contacts from ContactCache in a single-choice list and opens a chat with a
 * tapped contact. The list is filtered by the cache's filter mode (all, online or favorites) and
 * narrowed by the text in the search view. Submitting the search asks the remote user directory
 * for ten users per page. refreshContactList merges those hits, minus ones already listed, as
 * hidden contacts below the local matches, and pulling up from the bottom fetches the next page.
 * Local broadcasts, registered while the fragment is started or resumed, either rebuild the list
 * or redraw its rows. An invite button starts a referral and shares it, or shows a dialog when
 * user properties are not allowed.
 */
package com.ba.mobile.android.primo.fragments.buyplans;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.adapter.ContactAdapter;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.api.account2.IdentifiedContact;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.ReferralResponse;
import com.ba.mobile.android.primo.api.account3.SearchResultsResponse;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactEntry;
import com.ba.mobile.android.primo.contacts.ContactSyncManager;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.tasks.PhoneBookLoader;
import com.ba.mobile.android.primo.util2.EmoticonUtils;
import com.ba.mobile.android.primo.util2.InviteHelper;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as its own item click listener, set in onActivityCreated and set again each time
 * refreshContactList installs a new adapter.
 */
public class ContactsListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
  private ContactUpdateReceiver contactUpdateReceiver;
  private NetworkStateReceiver networkStateReceiver;
  private ContactAdapter contactAdapter;
  private ArrayList<Contact> pendingContacts = new ArrayList();
  private ListView userListView;
  private ProgressBar progressBar;
  private TextView appToAppText;
  private LinearLayout.LayoutParams expandedSearchParams;
  private LinearLayout.LayoutParams collapsedSearchParams;
  /**
   * Directory page to request on the next pull. It becomes page + 1 after a successful search and
   * is reset to 0 when refresh is disabled or when both the old and new query are empty. It is
   * saved with the query across recreation.
   */
  private int pageNumber = 0;
  /**
   * True while a directory search is in flight; the pull-to-refresh listener skips starting a new
   * request while it is set.
   */
  protected boolean loadingMore = false;
  /**
   * Current search text, or null when the box is empty, since onQueryTextChange turns empty text
   * into null; other code still checks for both null and the empty string.
   */
  private String query;
  private MenuItem showOnlineItem;
  private MenuItem showAllItem;
  private MenuItem showFavoritesItem;
  /**
   * Rows given to the adapter by the last refreshContactList: local matches first, then any
   * directory hits.
   */
  private ArrayList<Contact> displayedContacts = null;
  /**
   * Directory hits gathered across pages. Null or empty means no directory search is on screen,
   * which the back key handler, refreshContactList and the selection logic all test.
   */
  private ArrayList<IdentifiedContact> searchResults = null;
  /**
   * Directory hits wrapped as hidden Contact objects by the last refreshContactList;
   * handleDownloadBroadcast updates their images in place, so the rows see the change on redraw.
   */
  private ArrayList<Contact> searchContacts;
  private SearchView searchView;
  private SwipyRefreshLayout swipeRefreshLayout;
  private LinearLayout emptySection;
  private View rootView;
  private InviteHelper inviteHelper;
  private Button inviteButton;
  private TextView freeMinutesText;
  /**
   * Size of searchResults before the latest page was appended, or 0 for a first page. E.g. holding
   * 10 hits and loading page 1 sets it to 10, and refreshContactList then selects adapter row 10
   * if the adapter has at least 10 rows.
   */
  private int previousResultCount = 0;
  /**
   * Scroll state captured in onPause and applied in onResume after the list has been rebuilt.
   */
  private Parcelable listState;

  public static ContactsListFragment newInstance() {
    return new ContactsListFragment();
  }

  /**
   * Restores only the query and page number; searchResults are not written to the bundle, so a
   * recreated fragment shows local matches for the restored query. The contact receiver is built
   * once here and is registered and unregistered in onResume and onPause.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setHasOptionsMenu(true);
    // The wide params are used while the search view is expanded; the wrap-content params are used
    // when it is collapsed to an icon, with appToAppText shown beside it.
    this.expandedSearchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    this.collapsedSearchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (savedInstanceState != null) {
      this.query = savedInstanceState.getString("query");
      // These keys must match onSaveInstanceState, which writes them only when a non-empty query
      // exists, so otherwise the fields keep their defaults of null and 0.
      this.pageNumber = savedInstanceState.getInt("pageNumberString");
    }

    this.contactUpdateReceiver = new ContactUpdateReceiver();
  }

  /**
   * The root view takes focus in touch mode so that its key listener receives the back key.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
    this.setupViews(this.rootView);
    this.setupSearchView(this.rootView);
    this.rootView.setFocusableInTouchMode(true);
    this.rootView.requestFocus();
    // Back while directory hits are shown clears them and resets the search box instead of
    // leaving; otherwise back goes to the activity. Every key event is reported as consumed,
    // including ACTION_UP and non-back keys, and nothing is handled once the fragment is detached.
    this.rootView.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (!ContactsListFragment.this.isAdded()) return true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
          if (ContactsListFragment.this.searchResults != null && !ContactsListFragment.this.searchResults.isEmpty()) {
            ContactsListFragment.this.searchResults.clear();
            ContactsListFragment.this.refreshContactList();
            // Setting empty text fires onQueryTextChange, which sets query to null and refreshes
            // again, so the local part loses the old filter after the rebuild just above.
            ContactsListFragment.this.searchView.setQuery("", false);
            ContactsListFragment.this.searchView.setQueryHint(ContactsListFragment.this.getString(R.string.contacts_menu_search));
            ContactsListFragment.this.searchView.clearFocus();
          } else {
            ContactsListFragment.this.getActivity().onBackPressed();
          }

          return true;
        } else {
          return true;
        }
      }
    });
    return this.rootView;
  }

  /**
   * The scroll listener is empty, so more directory pages are fetched only through the bottom pull
   * gesture.
   */
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.userListView.setOnItemClickListener(this);
    this.userListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      public void onScrollStateChanged(AbsListView absListView, int i) {
      }

      public void onScroll(AbsListView absListView, int i, int i1, int i2) {
      }
    });
    this.userListView.setDivider(null);
    this.userListView.setDividerHeight(0);
  }

  /**
   * A new network receiver is created and registered on each start and unregistered in onStop, so
   * it lives longer than the contact receiver, which only runs between onResume and onPause.
   */
  public void onStart() {
    super.onStart();
    this.networkStateReceiver = new NetworkStateReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(this.networkStateReceiver, intentFilter);
  }

  /**
   * Registers for contact broadcasts and rebuilds the list, since broadcasts sent while paused
   * were not received. It then lays out the search view as expanded if a query survives, or
   * collapses it to its icon otherwise.
   */
  public void onResume() {
    super.onResume();
    IntentFilter intent = new IntentFilter();
    intent.addAction("com.primo.mobile.android.app.onUserListReceived");
    intent.addAction("com.primo.mobile.android.app.onSipNotifyReceived");
    intent.addAction("com.primo.mobile.android.app.phoneBookLoaded");
    intent.addAction("com.primo.mobile.android.app.contactUpdate");
    intent.addAction("com.primo.mobile.android.app.onS3ActionCOmpleted");
    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(this.contactUpdateReceiver, intent);
    this.refreshContactList();
    // A query restored from state, or kept from before the pause, keeps the search view wide and
    // hides appToAppText.
    if (this.query != null && !this.query.equals("")) {
      this.searchView.setLayoutParams(this.expandedSearchParams);
      this.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      this.appToAppText.setVisibility(View.GONE);
    } else {
      this.searchView.clearFocus();
      this.searchView.setQuery("", false);
      this.searchView.setIconified(true);
      this.searchView.onActionViewCollapsed();
      this.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      this.searchView.setLayoutParams(this.collapsedSearchParams);
      this.appToAppText.setVisibility(View.VISIBLE);
    }

    // Restored after refreshContactList has set the new adapter, so the position saved in onPause
    // applies to the fresh rows.
    if (this.listState != null && this.userListView != null) {
      this.userListView.onRestoreInstanceState(this.listState);
    }
  }

  /**
   * State is written only when the list view exists and the query is non-empty; the two null cases
   * are logged instead.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      if (this.userListView != null) {
        if (!TextUtils.isEmpty(this.query)) {
          outState.putString("query", this.query);
          outState.putInt("pageNumberString", this.pageNumber);
        }
      } else {
        LogManager.getInstance().logEntry(1, -1, "ContactsListFragment", "onSaveInstanceState userListView is null");
      }
    } else {
      LogManager.getInstance().logEntry(1, -1, "ContactsListFragment", "onSaveInstanceState outState parameter is null");
    }

  }

  /**
   * The list's scroll state is read before the fragment pauses. The contact receiver is then
   * removed, so updates arriving while paused are picked up by the rebuild in onResume.
   */
  public void onPause() {
    if (this.userListView != null) {
      this.listState = this.userListView.onSaveInstanceState();
    }

    super.onPause();
    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(this.contactUpdateReceiver);
  }

  public void onStop() {
    super.onStop();
    if (this.networkStateReceiver != null) {
      LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(this.networkStateReceiver);
    }

  }

  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onFragmentVisible() {
    super.onFragmentVisible();
    AdManager.getInstance().setCurrentScreen("ContactsListFragment");
  }

  /**
   * Wires the SearchView: submit starts a directory search at page 0, text changes filter the
   * local list, and the search and close listeners switch between the wide and collapsed layouts.
   */
  private void setupSearchView(View v) {
    SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
    this.searchView = (SearchView) v.findViewById(R.id.menu_search);
    this.searchView.setIconifiedByDefault(true);
    this.searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
    this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      public boolean onQueryTextSubmit(String query) {
        ContactsListFragment.this.setProgressVisibility(View.VISIBLE);
        // Page 0 makes handleSearchResults replace searchResults instead of appending to them.
        ContactsListFragment.this.searchUsers(0);
        return true;
      }

      public boolean onQueryTextChange(String query) {
        // Empty text is turned into null so that "no query" has a single form in the comparisons
        // below.
        if (TextUtils.isEmpty(query)) {
          query = null;
        }

        // Both old and new text are empty, so there is nothing to filter: only paging is reset and
        // any refresh spinner is stopped.
        if (ContactsListFragment.this.query == null && query == null) {
          ContactsListFragment.this.pageNumber = 0;
          if (ContactsListFragment.this.swipeRefreshLayout != null) {
            ContactsListFragment.this.swipeRefreshLayout.setRefreshing(false);
          }

          return true;
        } else if (ContactsListFragment.this.query != null && ContactsListFragment.this.query.equals(query)) {
          return true;
        } else {
          ContactsListFragment.this.query = query;
          // Clearing the text also drops the directory hits, bringing back the plain local list.
          // Changing to other non-empty text keeps the hits and re-filters only the local part.
          if (ContactsListFragment.this.query == null && ContactsListFragment.this.searchResults != null && !ContactsListFragment.this.searchResults.isEmpty()) {
            ContactsListFragment.this.searchResults.clear();
          }

          ContactsListFragment.this.refreshContactList();
          return true;
        }
      }
    });
    this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          AnalyticsTracker.getInstance().trackEvent("Search Contacts");
        }

      }
    });
    this.searchView.clearFocus();
    this.searchView.setOnSearchClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (ContactsListFragment.this.appToAppText != null) {
          ContactsListFragment.this.appToAppText.setVisibility(View.GONE);
        }

        ContactsListFragment.this.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ContactsListFragment.this.searchView.setLayoutParams(ContactsListFragment.this.expandedSearchParams);
      }
    });
    this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      public boolean onClose() {
        if (ContactsListFragment.this.appToAppText != null) {
          ContactsListFragment.this.appToAppText.setVisibility(View.VISIBLE);
        }

        ContactsListFragment.this.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ContactsListFragment.this.searchView.setLayoutParams(ContactsListFragment.this.collapsedSearchParams);
        // Returning false lets the SearchView carry out its own close handling after this
        // listener.
        return false;
      }
    });
    // Puts back a query restored in onCreate; the resulting onQueryTextChange finds it equal to
    // the stored query and does nothing.
    if (this.query != null) {
      this.searchView.setQuery(this.query, false);
    } else {
      this.searchView.setQueryHint(this.getString(R.string.contacts_menu_search));
    }

  }

  /**
   * Items already in the menu are cleared before inflating, so only the contacts menu entries
   * show.
   */
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    menu.clear();
    inflater.inflate(R.menu.contacts, menu);
  }

  /**
   * Check marks are recomputed from the cache filter mode each time the menu is shown, so they
   * follow changes made elsewhere. Filter mode 0 is all, 1 online, 2 favorites.
   */
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    this.showOnlineItem = menu.findItem(R.id.show_online_contact);
    if (this.showOnlineItem != null) {
      this.showOnlineItem.setChecked(ContactCache.getInstance().getFilterMode() == 1);
    }

    this.showAllItem = menu.findItem(R.id.show_all_contact);
    if (this.showAllItem != null) {
      this.showAllItem.setChecked(ContactCache.getInstance().getFilterMode() == 0);
    }

    this.showFavoritesItem = menu.findItem(R.id.show_favorites_contact);
    if (this.showFavoritesItem != null) {
      this.showFavoritesItem.setChecked(ContactCache.getInstance().getFilterMode() == 2);
    }

  }

  /**
   * Picking a mode that is already checked does nothing. Favorites and online also empty the
   * search box, whose text change clears the query and any directory hits; "all" keeps the current
   * query. The item fields are set in onPrepareOptionsMenu and are dereferenced here without
   * checks.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.show_all_contact:
        if (!item.isChecked()) {
          item.setChecked(true);
          this.showOnlineItem.setChecked(false);
          this.showFavoritesItem.setChecked(false);
          ContactCache.getInstance().setFilterMode(0);
          this.refreshContactList();
          com.ba.mobile.android.primo.account.AnalyticsTracker.getInstance().trackEvent("Checked All Contacts");
        }

        return true;
      case R.id.show_favorites_contact:
        if (!item.isChecked()) {
          item.setChecked(true);
          this.showAllItem.setChecked(false);
          this.showOnlineItem.setChecked(false);
          ContactCache.getInstance().setFilterMode(2);
          this.searchView.setQuery("", false);
          this.searchView.setQueryHint(this.getString(R.string.contacts_menu_search));
          this.searchView.clearFocus();
          this.refreshContactList();
          com.ba.mobile.android.primo.account.AnalyticsTracker.getInstance().trackEvent("Checked Favorite Contacts");
        }

        return true;
      case R.id.show_online_contact:
        if (!item.isChecked()) {
          item.setChecked(true);
          this.showAllItem.setChecked(false);
          this.showFavoritesItem.setChecked(false);
          ContactCache.getInstance().setFilterMode(1);
          this.searchView.setQuery("", false);
          this.searchView.setQueryHint(this.getString(R.string.contacts_menu_search));
          this.searchView.clearFocus();
          this.refreshContactList();
          com.ba.mobile.android.primo.account.AnalyticsTracker.getInstance().trackEvent("Checked Online Contacts");
        }

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * The contact is read from the list's checked position, not from the position argument; in
   * single-choice mode the list marks the tapped row checked before calling this listener. The
   * chat opens for the contact's primary address.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    this.hideKeyboard(view);
    Contact selectedContact = this.getSelectedContact();
    if (selectedContact != null) {
      NavigationManager.getInstance(this.getActivity()).showChat(selectedContact.getPrimaryAddress());
      AnalyticsTracker.getInstance().trackEvent("Tapped Contact");
    }
  }

  /**
   * Binds the views and fills the referral text. It runs again after the contacts permission is
   * granted, rebinding the same views and re-evaluating whether the import button should show.
   */
  private void setupViews(View view) {
    Typeface boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
    Typeface regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
    this.appToAppText = (TextView) view.findViewById(R.id.app_to_app_text);
    this.appToAppText.setTypeface(regularTypeface);
    this.userListView = (ListView) view.findViewById(R.id.user_listview);
    // Single choice mode gives getSelectedContact a checked position to read.
    this.userListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    this.swipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipeLayoutContactListFragment);
    // Refresh is started by pulling up at the bottom of the list and stays disabled until a
    // directory search succeeds.
    this.swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
    this.swipeRefreshLayout.setEnabled(false);
    this.emptySection = (LinearLayout) view.findViewById(R.id.empty_section);
    TextView emptyText = (TextView) view.findViewById(R.id.empty_text);
    emptyText.setTypeface(regularTypeface);
    // The list shows emptySection by itself whenever the adapter has no rows.
    this.userListView.setEmptyView(this.emptySection);
    RelativeLayout emptyButtonLayout = (RelativeLayout) view.findViewById(R.id.layout_empty_button);
    TextView button = (TextView) view.findViewById(R.id.contacts_import);
    button.setTypeface(regularTypeface);
    this.freeMinutesText = (TextView) view.findViewById(R.id.acept_invitation_free_minutes);
    String rewardType = AccountManager2.getInstance().getReferralRewardType();
    int rewardValue = AccountManager2.getInstance().getReferralRewardValue();
    // With no known reward type, the text first shows 20 minutes. The account info is then
    // refreshed, and the text is replaced if a type arrives while the fragment is still added. A
    // failed refresh leaves the default text.
    if (rewardType == null) {
      rewardType = "minutes";
      rewardValue = 20;
      AccountManager2.getInstance().refreshAccountInfo(new SuccessErrorCallback() {
        public void onSuccess(boolean success) {
          String rewardType = AccountManager2.getInstance().getReferralRewardType();
          int rewardValue = AccountManager2.getInstance().getReferralRewardValue();
          if (rewardType != null && ContactsListFragment.this.isAdded()) {
            String myFreeMinutes = ContactsListFragment.this.getString(R.string.contacts_accept_invitation_txt, rewardValue, rewardType);
            ContactsListFragment.this.freeMinutesText.setText(myFreeMinutes);
          }

        }

        public void onError(String response) {
        }
      });
    }

    String myFreeMinutes = this.getString(R.string.contacts_accept_invitation_txt, rewardValue, rewardType);
    this.freeMinutesText.setText(myFreeMinutes);
    Button emptyButton = (Button) view.findViewById(R.id.empty_button);
    emptyButton.setTypeface(boldTypeface);
    emptyButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Records that the user asked to import contacts before the system permission prompt is
        // shown.
        UserPreferences.getInstance().setContactImportGranted(true);
        ContactsListFragment.this.requestContactsPermission();
      }
    });
    this.inviteButton = (Button) view.findViewById(R.id.invite_button);
    this.inviteButton.setTypeface(boldTypeface);
    this.inviteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ContactsListFragment.this.inviteFriends();
      }
    });
    // The import button block shows only when contact sync is not allowed.
    if (!ContactSyncManager.getInstance().isSyncAllowed()) {
      emptyButtonLayout.setVisibility(View.VISIBLE);
    } else {
      emptyButtonLayout.setVisibility(View.GONE);
    }

  }

  /**
   * Starts a referral and hands its token to InviteHelper to share. The button stays disabled and
   * progress stays visible until the server answers. In both branches, tracking in the Branch SDK
   * is disabled when user properties are not allowed.
   */
  private void inviteFriends() {
    try {
      if (AccountManager2.getInstance().isUserPropertiesAllowed()) {
        io.branch.referral.Branch.getInstance().disableTracking(!AccountManager2.getInstance().isUserPropertiesAllowed());
        if (this.isAdded()) {
          if (this.inviteButton != null) {
            this.inviteButton.setEnabled(false);
          }

          this.setProgressVisibility(View.VISIBLE);
        }

        this.inviteHelper = new InviteHelper(this.getActivity());
        // InviteHelper reads Branch parameters from the activity's launch intent before any share.
        this.inviteHelper.handleBranchParams(this.getActivity().getIntent());
        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().initiateReferral(new ApiCallback() {
          public void onSuccess(ApiResponse response) {
            ReferralResponse referralResponse = (ReferralResponse) response;
            // The share runs even if the fragment has been detached; only the button and progress
            // updates are guarded by isAdded.
            ContactsListFragment.this.inviteHelper.shareInvite(referralResponse.getReferral_token(), 20, "minutes");
            if (ContactsListFragment.this.isAdded()) {
              ContactsListFragment.this.setProgressVisibility(View.GONE);
              if (ContactsListFragment.this.inviteButton != null) {
                ContactsListFragment.this.inviteButton.setEnabled(true);
              }
            }

            AnalyticsTracker.getInstance().trackEvent("Contact - Invite to Primo");
            EventTracker.getInstance().trackEvent("Contact - Invite to Primo");
            AnalyticsTracker.getInstance().onIntEvent("Number of Friends Invite Initiated", 1);
          }

          public void onError(int statusCode, String response) {
            // The server message is shown only when it is non-empty; the application context does
            // not depend on the fragment still being attached.
            if (response != null && !response.equals("")) {
              Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), response, Toast.LENGTH_SHORT).show();
            }

            if (ContactsListFragment.this.isAdded()) {
              ContactsListFragment.this.setProgressVisibility(View.GONE);
              if (ContactsListFragment.this.inviteButton != null) {
                ContactsListFragment.this.inviteButton.setEnabled(true);
              }
            }

          }
        });
      } else {
        // When user properties are not allowed, no referral is started; the dialog's first
        // action closes the dialog.
        this.setProgressVisibility(View.GONE);
        io.branch.referral.Branch.getInstance().disableTracking(!AccountManager2.getInstance().isUserPropertiesAllowed());
        if (this.isAdded()) {
          NavigationManager.getInstance(this.getActivity()).showCustomDialog(new TripleActionListener() {
            public void onStart() {
              NavigationManager.getInstance(ContactsListFragment.this.getActivity()).setDialogVisible(false);
            }

            public void onStop() {
            }

            public void onCancel() {
            }
          }, this.getString(R.string.dialog_txt_user_tracking_disable), this.getString(R.string.dialog_txt_disable_tracking_required), this.getString(R.string.dialog_btn_review_txt), this.getString(R.string.cancel));
        }
      }
    } catch (Exception e) {
      // Any exception during setup re-enables the invite button so the user can try again.
      if (this.isAdded() && this.inviteButton != null) {
        this.inviteButton.setEnabled(true);
      }
    }

  }

  /**
   * Brings the bar to the front when it is shown so the list does not draw over it; does nothing
   * before setupViews has bound it.
   */
  private void setProgressVisibility(int visibility) {
    if (this.progressBar != null) {
      this.progressBar.setVisibility(visibility);
      if (visibility == View.VISIBLE) {
        this.progressBar.bringToFront();
      }
    }

  }

  /**
   * On grant, a PhoneBookLoader task is started and setupViews runs again so the import button is
   * re-evaluated; a denial changes nothing. The list itself is rebuilt when the phoneBookLoaded
   * broadcast reaches the contact receiver.
   */
  private void requestContactsPermission() {
    PermissionManager.getInstance().requestContactsPermission(this.getActivity(), 139, new PermissionResultListener() {
      public void onGranted(int requestCode) {
        new PhoneBookLoader(ContactsListFragment.this.getActivity()).execute(new String[0]);
        if (ContactsListFragment.this.isAdded()) {
          ContactsListFragment.this.setupViews(ContactsListFragment.this.rootView);
        }
      }

      public void onDenied(int requestCode) {
      }
    });
  }

  /**
   * Returns the item at the checked position, or null when nothing is checked or the position is
   * past the last row. E.g. with 3 rows and position 1 checked it returns the second item, and a
   * checked position of 3 gives null.
   */
  private Contact getSelectedContact() {
    int position = 0;
    if (this.userListView.getCheckedItemCount() > 0) {
      position = this.userListView.getCheckedItemPosition();
      if (position >= this.userListView.getCount()) {
        position = -1;
      }
    } else {
      position = -1;
    }

    if (position != -1) {
      return (Contact) this.userListView.getAdapter().getItem(position);
    } else {
      return null;
    }
  }

  /**
   * Redraws the current rows without rebuilding the list. It runs on the UI thread, so it can be
   * called from any thread, and is skipped while the fragment is detached.
   */
  private void notifyAdapterChanged() {
    if (!this.isAdded()) return;
    this.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        if (ContactsListFragment.this.contactAdapter != null) {
          ContactsListFragment.this.contactAdapter.notifyDataSetChanged();
        }

      }
    });
  }

  /**
   * Posts a full rebuild to the UI thread. It is used when the set of listed contacts may change,
   * such as a new user list, or a presence change in online mode.
   */
  private void reloadContactsOnUi() {
    if (!this.isAdded()) return;
    this.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        ContactsListFragment.this.refreshContactList();
      }
    });
  }

  /**
   * Rebuilds the list from scratch: local contacts for the current filter mode and query, then any
   * directory hits not already present, all in a new adapter. Because each call replaces the
   * adapter, it then either checks row 1 or selects previousResultCount.
   */
  private void refreshContactList() {
    if (!this.isAdded()) return;
    boolean showOnline = false;
    boolean showFavorites = false;
    if (ContactCache.getInstance().getFilterMode() == 1) {
      showOnline = true;
    }

    if (ContactCache.getInstance().getFilterMode() == 2) {
      showFavorites = true;
    }

    // Mode 1 keeps contacts that are not offline, mode 2 keeps favorites, and any other mode keeps
    // all contacts; each result is then narrowed by the query.
    if (showOnline) {
      this.displayedContacts = this.getVisibleContacts(this.query);
    } else if (showFavorites) {
      this.displayedContacts = this.getFavoriteContacts(this.query);
    } else {
      this.displayedContacts = this.getSearchableContacts(this.query);
    }

    // getSearchableContacts passes through a null cache result, and the merge below needs a list
    // to add to.
    if (this.displayedContacts == null) {
      this.displayedContacts = new ArrayList();
    }

    if (this.searchResults != null && !this.searchResults.isEmpty()) {
      this.searchContacts = new ArrayList();
      Iterator iterator = this.searchResults.iterator();

      while (iterator.hasNext()) {
        IdentifiedContact result = (IdentifiedContact) iterator.next();
        // Each hit becomes a device-style contact built from the identified user, wrapped with no
        // cache entry and marked hidden.
        com.ba.mobile.android.primo.contacts.Contact phoneBookContact = new com.ba.mobile.android.primo.contacts.Contact(result, this.getActivity().getApplicationContext());
        Contact contact = new Contact(phoneBookContact, (ContactEntry) null);
        contact.setHidden(true);
        this.searchContacts.add(contact);
      }

      if (!this.searchContacts.isEmpty()) {
        if (this.displayedContacts != null && !this.displayedContacts.isEmpty()) {
          iterator = this.displayedContacts.iterator();

          while (iterator.hasNext()) {
            Contact displayedContact = (Contact) iterator.next();

            // Drop search hits whose user is already in the displayed list
            for (int i = this.searchContacts.size() - 1; i >= 0; --i) {
              // The loop runs backwards so that removing index i leaves the lower, unvisited
              // indices in place. E.g. with hits a, b, c where b's user name is already displayed:
              // i=2 keeps c, i=1 removes b, i=0 keeps a.
              com.ba.mobile.android.primo.contacts.Contact myContact = this.searchContacts.get(i).getDeviceContact();
              if (myContact != null && myContact.getUserName() != null && displayedContact != null && displayedContact.getDeviceContact() != null && myContact.getUserName().equals(displayedContact.getDeviceContact().getUserName())) {
                this.searchContacts.remove(i);
              }
            }
          }
        }

        // Directory hits always follow the local contacts in the list.
        this.displayedContacts.addAll(this.searchContacts);
      }
    }

    this.contactAdapter = new ContactAdapter(this.getActivity(), this.displayedContacts);
    this.userListView.setAdapter(this.contactAdapter);
    this.userListView.setOnItemClickListener(this);
    // With no directory hits and at least one row, position 1 is marked checked.
    if (this.searchResults == null || this.searchResults.isEmpty()) {
      if (this.contactAdapter.getCount() > 0) {
        this.userListView.setItemChecked(1, true);
      }
    } else {
      // With hits, the selection is posted so that it runs after the list has laid out the new
      // adapter. It is applied only if the adapter has at least previousResultCount rows, and for
      // a first page that count is 0, which is the top.
      this.userListView.post(new Runnable() {
        public void run() {
          if (ContactsListFragment.this.contactAdapter != null && ContactsListFragment.this.contactAdapter.getCount() >= ContactsListFragment.this.previousResultCount) {
            ContactsListFragment.this.userListView.setSelection(ContactsListFragment.this.previousResultCount);
          }

        }
      });
    }

    this.setProgressVisibility(View.GONE);
  }

  /**
   * Null when ContactCache has no instance; callers treat null the same as an empty cache.
   */
  private ArrayList<Contact> getAllContacts() {
    return ContactCache.getInstance() != null ? ContactCache.getInstance().copyAllItems() : null;
  }

  /**
   * Keeps contacts that SipPresenceManager does not report as offline, then narrows them by the
   * query when one is set.
   */
  private ArrayList<Contact> getVisibleContacts(String query) {
    ArrayList contacts = new ArrayList();
    ArrayList cachedContacts = this.getAllContacts();
    if (cachedContacts != null && !cachedContacts.isEmpty()) {
      Iterator iterator = cachedContacts.iterator();

      while (iterator.hasNext()) {
        Contact contact = (Contact) iterator.next();
        if (!SipPresenceManager.getInstance().isUserOffline(contact)) {
          contacts.add(contact);
        }
      }
    }

    if (query != null && !query.equals("") && !contacts.isEmpty()) {
      return this.matchContacts(query, contacts);
    } else {
      return contacts;
    }
  }

  /**
   * A favorite has a device contact whose flag reads "true" or "1", case ignored. E.g. "TRUE" and
   * "1" count, while "0" and a null flag do not.
   */
  private ArrayList<Contact> getFavoriteContacts(String query) {
    ArrayList contacts = new ArrayList();
    ArrayList cachedContacts = this.getAllContacts();
    if (cachedContacts != null && !cachedContacts.isEmpty()) {
      Iterator iterator = cachedContacts.iterator();

      while (iterator.hasNext()) {
        Contact contact = (Contact) iterator.next();
        if (contact.getDeviceContact() != null && contact.getDeviceContact().getFa() != null && (contact.getDeviceContact().getFa().equalsIgnoreCase(String.valueOf(true)) || contact.getDeviceContact().getFa().equalsIgnoreCase("1"))) {
          contacts.add(contact);
        }
      }
    }

    if (query != null && !query.equals("") && !contacts.isEmpty()) {
      return this.matchContacts(query, contacts);
    } else {
      return contacts;
    }
  }

  private ArrayList<Contact> getSearchableContacts(String query) {
    ArrayList cachedContacts = this.getAllContacts();
    // Returns a copy of the cached list, or null, when there is no query or no cache: the cache
    // rebuilds its list on its own thread while the adapter shows this one.
    if (query != null && !query.equals("") && cachedContacts != null && !cachedContacts.isEmpty()) {
      return this.matchContacts(query, cachedContacts);
    } else {
      return cachedContacts;
    }
  }

  /**
   * Case-insensitive substring matching through EmoticonUtils, keeping the input order. Device
   * contacts are tested on device id, then first name, then last name, stopping at the first hit;
   * other contacts are tested only on source id. E.g. query "an" adds a contact with first name
   * "Dana" once, even if the last name also contains "an".
   */
  private ArrayList<Contact> matchContacts(String query, ArrayList<Contact> matchContacts) {
    ArrayList<Contact> contacts = new ArrayList();
    Iterator iterator = matchContacts.iterator();

    while (iterator.hasNext()) {
      Contact contact = (Contact) iterator.next();
      if (contact.isDeviceContact()) {
        // Device contacts match on id, first name or last name, each added once
        boolean contactMatched = false;
        String deviceId = contact.getDeviceId();
        if (deviceId != null && EmoticonUtils.containsIgnoreCase(deviceId, query)) {
          contacts.add(contact);
          contactMatched = true;
        }

        if (!contactMatched) {
          String firstName = contact.getDeviceContact().getFn();
          if (firstName != null && EmoticonUtils.containsIgnoreCase(firstName, query)) {
            contacts.add(contact);
            contactMatched = true;
          }
        }

        if (!contactMatched) {
          String lastName = contact.getDeviceContact().getLn();
          if (lastName != null && EmoticonUtils.containsIgnoreCase(lastName, query)) {
            contacts.add(contact);
          }
        }

        continue;
      }

      String userName = contact.getSourceId();
      if (userName != null && EmoticonUtils.containsIgnoreCase(userName, query)) {
        contacts.add(contact);
      }
    }

    return contacts;
  }

  /**
   * Asks the user directory for ten users matching the query, passing page + 1 as the page
   * argument. E.g. submit calls page 0 and requests 1, and a later pull calls page 1 and requests
   * 2. On success pageNumber becomes page + 1 and the pull is enabled; on error the hits are
   * dropped, the message is shown and the pull is turned off.
   */
  private void searchUsers(final int page) {
    if (NetworkUtils.isNetworkConnected()) {
      // With no query, no request is made: loading state and hits are reset, but the list is not
      // rebuilt here.
      if (this.query != null) {
        try {
          this.loadingMore = true;
          com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().searchUserDirectory(new ApiCallback() {
            public void onSuccess(ApiResponse response) {
              if (ContactsListFragment.this.isAdded()) {
                ContactsListFragment.this.pageNumber = page + 1;
                ContactsListFragment.this.setProgressVisibility(View.GONE);
                if (ContactsListFragment.this.searchView != null) {
                  ContactsListFragment.this.searchView.clearFocus();
                }

                ContactsListFragment.this.loadingMore = false;
                ContactsListFragment.this.setRefreshEnabled(true);
                ContactsListFragment.this.handleSearchResults((SearchResultsResponse) response, page);
              }

            }

            public void onError(int code, String message) {
              if (ContactsListFragment.this.isAdded()) {
                ContactsListFragment.this.setProgressVisibility(View.GONE);
                if (ContactsListFragment.this.searchView != null) {
                  ContactsListFragment.this.searchView.clearFocus();
                }

                ContactsListFragment.this.loadingMore = false;
                ContactsListFragment.this.searchResults = null;
                Toast.makeText(ContactsListFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                ContactsListFragment.this.setRefreshEnabled(false);
              }

            }
          }, this.query, 10, page + 1);
        } catch (Exception e) {
          this.loadingMore = false;
          this.setRefreshEnabled(false);
          LogManager.getInstance().logEntry(3, -1, "ContactsListFragment", "searchUserInContacts failed");
        }
      } else {
        this.setProgressVisibility(View.GONE);
        this.setRefreshEnabled(false);
        if (this.searchView != null) {
          this.searchView.clearFocus();
        }

        this.loadingMore = false;
        this.searchResults = null;
      }
    } else if (this.isAdded()) {
      this.setRefreshEnabled(false);
      Toast.makeText(this.getActivity(), this.getResources().getString(R.string.connection_text_no_network_available), Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * Stops the spinner, sets whether the bottom pull is allowed, and installs a listener that loads
   * pageNumber unless a load is already running. Disabling also resets pageNumber to 0, so the
   * next pull-driven search starts over.
   */
  private void setRefreshEnabled(boolean enable) {
    this.swipeRefreshLayout.setRefreshing(false);
    this.swipeRefreshLayout.setEnabled(enable);
    this.swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
      public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (!ContactsListFragment.this.loadingMore) {
          ContactsListFragment.this.searchUsers(ContactsListFragment.this.pageNumber);
        }
      }
    });
    if (!enable) {
      this.pageNumber = 0;
    }

  }

  /**
   * Drops the signed-in user from the page and records previousResultCount. It then appends the
   * page to searchResults for page > 0, or replaces them for page 0, and rebuilds the list when
   * any hits are held.
   */
  private void handleSearchResults(SearchResultsResponse searchResponse, int page) {
    ArrayList temporaryResults = null;
    if (searchResponse != null && searchResponse.isSuccess()) {
      temporaryResults = (ArrayList) searchResponse.getResults();
      if (temporaryResults != null && temporaryResults.size() > 0) {
        // Leave the signed-in user out of the results
        for (int index = temporaryResults.size() - 1; index >= 0; --index) {
          // Only the first match found from the end is removed, because the loop breaks after it;
          // getUn is dereferenced on each result checked.
          if (((IdentifiedContact) temporaryResults.get(index)).getUn().equals(AccountManager2.getInstance().getUsername2())) {
            temporaryResults.remove(index);
            break;
          }
        }
      }
    }

    // For a later page the count is taken before appending. E.g. holding 10 hits when page 1
    // returns 10 gives previousResultCount 10 and 20 held hits.
    if (this.searchResults != null && page > 0) {
      this.previousResultCount = this.searchResults.size();
    } else {
      this.previousResultCount = 0;
    }

    // A later page that comes back empty turns the pull off directly, keeping pageNumber, and
    // reports that no more users were found.
    if (page > 0 && temporaryResults != null) {
      if (this.searchResults != null) {
        this.searchResults.addAll(temporaryResults);
      }

      if (temporaryResults.isEmpty()) {
        this.swipeRefreshLayout.setEnabled(false);
        Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), this.getResources().getString(R.string.search_txt_user_no_more_found), Toast.LENGTH_SHORT).show();
      }
    } else if (temporaryResults != null) {
      this.searchResults = new ArrayList(temporaryResults);
    }

    // If no hits are held at all, the list is not rebuilt and a "not found" toast is shown
    // instead.
    if (this.searchResults != null && !this.searchResults.isEmpty()) {
      this.refreshContactList();
    } else {
      Toast.makeText(this.getActivity(), this.getResources().getString(R.string.search_txt_user_not_found), Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * For a download broadcast, each directory hit whose device id equals the fileName extra
   * receives the decoded image from filePath, stored in base64 as its device contact's label; rows
   * are then redrawn. The messageType extra is dereferenced directly, so it must be present.
   */
  private void handleDownloadBroadcast(Intent intent) {
    String messageType = intent.getStringExtra("messageType");
    String filePath = intent.getStringExtra("filePath");
    String imageUrl = intent.getStringExtra("fileName");
    // Stays -1 unless messageType equals "download"; every other type leaves the inner switch with
    // nothing to do, including no redraw.
    byte messageTypeIndex = -1;
    switch (messageType.hashCode()) {
      case 1427818632:
        if (messageType.equals("download")) {
          messageTypeIndex = 0;
        }
      default:
        switch (messageTypeIndex) {
          case 0:
            if (this.searchContacts != null && !this.searchContacts.isEmpty()) {
              Iterator iterator = this.searchContacts.iterator();

              while (iterator.hasNext()) {
                Contact temporaryContact = (Contact) iterator.next();
                // Every matching hit gets the image; a file that fails to decode leaves that hit's
                // label unchanged.
                if (temporaryContact != null && temporaryContact.getDeviceId().equals(imageUrl)) {
                  Bitmap myBitmap = ImageManager.decodeFile(filePath);
                  if (myBitmap != null) {
                    temporaryContact.getDeviceContact().setLabel(ImageManager.encodeBase64(myBitmap));
                  }
                }
              }
            }
            this.notifyAdapterChanged();
        }
    }

  }

  /**
   * Network state changes only redraw the existing rows, without rebuilding the list.
   */
  private class NetworkStateReceiver extends BroadcastReceiver {
    private NetworkStateReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
        ContactsListFragment.this.notifyAdapterChanged();
      }

    }
  }

  /**
   * User-list and phone-book broadcasts rebuild the list. Presence notifications rebuild it only
   * in online mode, where presence decides who is listed, and otherwise just redraw rows. Contact
   * updates redraw rows, and S3 completions go to handleDownloadBroadcast.
   */
  private class ContactUpdateReceiver extends BroadcastReceiver {
    private ContactUpdateReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      if (!intent.getAction().equals("com.primo.mobile.android.app.onUserListReceived") && !intent.getAction().equals("com.primo.mobile.android.app.phoneBookLoaded")) {
        if (intent.getAction().equals("com.primo.mobile.android.app.onSipNotifyReceived")) {
          if (ContactCache.getInstance().getFilterMode() == 1) {
            ContactsListFragment.this.reloadContactsOnUi();
          } else {
            ContactsListFragment.this.notifyAdapterChanged();
          }
        } else if (intent.getAction().equals("com.primo.mobile.android.app.contactUpdate")) {
          ContactsListFragment.this.notifyAdapterChanged();
        }  else if (intent.getAction().equals("com.primo.mobile.android.app.onS3ActionCOmpleted")) {
          handleDownloadBroadcast(intent);
        }
      } else {
        ContactsListFragment.this.reloadContactsOnUi();
      }

    }
  }
}
