/*
 * Runs one chat screen. It resolves a user id to a cached or remotely found contact, shows that
 * partner's messages in a list, and sends typed text either as a chat message or as an SMS,
 * depending on sendMode. openChat is the hub: it sets chatMode, currentChat, isOneToOne and
 * sendMode, and most other methods read those fields, so they depend on it having run from
 * onCreateView first. Local broadcasts, registered in onResume and removed in onPause, reach
 * ChatReceiver, which either posts a throttled reload or shows a typing label when the broadcast's
 * key matches one of the contact's search keys. Attachments, camera shots and picked contacts all
 * become file paths that are handed to the file transfer manager for the contact's device id.
 */
package com.ba.mobile.android.primo.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.FileTransferManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.account.UnreadBadgeManager;
import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.adapter.ChatMessageAdapter;
import com.ba.mobile.android.primo.adapter.ContactSearchAdapter;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.model.ContactHolder;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.IdentifiedContact;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.callback.ListLoadListener;
import com.ba.mobile.android.primo.callback.SelectionListener;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.dialogs.ChoiceListDialog;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.profile.SavedImage;
import com.ba.mobile.android.primo.tasks.ChatHistoryLoader;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.HtmlText;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.primo.mobile.android.app.R;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ListLoadListener so that the contact picker opened by shareContact can report back
 * through onLoadStart and onLoaded.
 */
public class ChatFragment extends BaseUserFragment implements ListLoadListener {

    public static int newChatTagCounter;
    private final int modeThree = 3;
    private final int modeFour = 4;
    private final int modeNone = 0;
    /**
     * Value written into chatMode when a contact is matched as an app user; it equals 1, so
     * sendMessage handles such chats in its case 1 and updateInputEnabled treats them as fully
     * enabled.
     */
    private final int kindAppUser = 1;
    private final int kindPhoneNumber = 2;
    /**
     * The current partner's messages. reloadMessages clears and refills this same instance, and
     * showMessages keeps the existing adapter only when it is handed the list that adapter already
     * holds, so the identity of this list matters.
     */
    private final ArrayList<ChatMessage2> messages = new ArrayList<ChatMessage2>();
    /**
     * Guards chatUsers and the search adapter. Both are changed by remote lookup callbacks and by
     * the UI-thread runnable in showMessages.
     */
    private final Object lock = new Object();
    private int position = 0;
    /**
     * Partner key for the open chat. It starts as the fragment argument, is replaced by
     * reloadMessages with the contact's first search key, and holds the typed text while a contact
     * search is running.
     */
    private String userName;
    /**
     * False while chatMode is 4 or 5. In that state the search listener lists matching contacts
     * instead of filtering messages.
     */
    private boolean isOneToOne = true;
    private EmojiEditText messageEditText;
    private TextView typingTextView;
    private TextView dateTextView;
    private TextView actionTextView;
    private ImageButton actionButton;
    private RelativeLayout actionLayout;
    private LinearLayout bottomLayout;
    private ProgressBar progressBar;
    /**
     * Whether the emoji panel is wanted. Both emoji buttons flip it, dismissing the popup resets
     * it, and updateEmojiIcon picks the button image from it.
     */
    private boolean emoticonsShown = false;
    private LinearLayout moreOptionsList;
    private RelativeLayout optionsLayout;
    private ImageView sendSmsButton;
    private ImageView sendMessageButton;
    private ImageView optionsOpenButton;
    private ImageView optionsCloseButton;
    private ImageView attachFileButton;
    private ImageView pingButton;
    private ImageView audioCallButton;
    private ImageView videoCallButton;
    private ImageView emoticonsButton;
    private RelativeLayout callDataOption;
    private RelativeLayout removeContactOption;
    private LinearLayout chatMainLayout;
    private ChatMessageAdapter chatAdapter;
    private ContactSearchAdapter searchAdapter;
    private ListView messageListView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView titleTextView;
    /**
     * Contact for the open chat. Once openChat has run it is never null, because an unknown id
     * gets a fresh Contact.
     */
    private Contact currentChat;
    /**
     * 0 sends as chat, 1 sends as SMS, and any other value disables the text field (see
     * updateInputMode and toggleSmsMode).
     */
    private int sendMode;
    /**
     * Id last passed to openChat. A repeat call with the same id returns early, so any code that
     * must force a full reopen sets this to null first.
     */
    private String lastUser;
    private SearchView searchView;
    /**
     * Item type read from the contact cache, possibly replaced by kindAppUser. sendMessage
     * switches on it to choose the send path, and updateInputEnabled uses it to enable the panel
     * buttons.
     */
    private int chatMode;
    /**
     * Search text, null when empty. It survives recreation through the saved state read in
     * onCreate and is put back into the search view by initSearch.
     */
    private String query;
    /**
     * Messages waiting to be forwarded once the picker reports a share_action. It is replaced with
     * an empty list at each load start and after forwarding.
     */
    private List<ChatMessage2> pendingShareList = new ArrayList<ChatMessage2>();
    /**
     * Temp file the camera app writes into. It is read back when request 4 returns to
     * onActivityResult.
     */
    private File cameraImageFile;
    private MenuItem smsMenuItem;
    private MenuItem callMenuItem;
    /**
     * Time of the previous throttleRefresh call; 0 means none yet.
     */
    private long lastRefreshTime = 0;
    /**
     * Current reload delay in milliseconds, kept between 0 and 900 by throttleRefresh.
     */
    private int refreshDelay = 0;
    /**
     * Pull to refresh loads history only while this is 0; any other value makes it refuse with a
     * toast.
     */
    private int deleteState = 0;
    /**
     * Database cutoff read once in onCreate and passed to the database message search.
     */
    private long lastSyncTime;
    /**
     * Limits composing notices to one per four seconds of typing; it is cleared after each send.
     */
    private boolean composingSent = false;
    /**
     * Contacts found by the search. They fill the search list and are scanned by openChat for a
     * device id equal to the opened id.
     */
    private ArrayList<ContactHolder> chatUsers;
    /**
     * True from a pull-to-refresh request until the next reload, which then puts the list at its
     * first row.
     */
    private boolean refreshing = false;
    private ChatReceiver receiver;
    /**
     * Backs isScrolling. While it is true scrollToBottom does nothing, so rows arriving from a
     * history load do not drag the list to its end.
     */
    private boolean loading = false;
    private TextView turnOffHistoryTextView;
    /**
     * Clears the scrolling flag. It is posted ten seconds after each history request as a
     * fallback.
     */
    private Runnable historyRunnable = null;
    /**
     * Last delayed reload posted by throttleRefresh, kept so that the next call can remove it from
     * the main handler.
     */
    private Runnable refreshRunnable = null;
    private Handler handler = new Handler();
    /**
     * Remote lookup for the current query. resetPollTimer reposts it, so it runs two seconds after
     * the last search change.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            loadUserProfile(query);
        }
    };
    /**
     * Text handed in by the second factory. onResume sends it once and then drops it from the
     * arguments so that it is not sent again.
     */
    private String sharedData = null;


    /**
     * Create a new instance of a ChatFragment
     */
    public static ChatFragment newInstance(final String userID) {

        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        // onCreate reads this key back; when the fragment has no arguments at all, userName
        // becomes empty and isValidUser rejects it.
        args.putString("userName", userID);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Create a new instance of a ChatFragment with text to send when it is shown
     */
    public static ChatFragment newInstance(final String userID, final String sharedData) {

        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("userName", userID);
        // Read back in onCreate and sent by the first onResume.
        args.putString("shared_data", sharedData);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Debounces the remote lookup: each call removes the pending poll and schedules a new one. For
     * example, typing "a" and then "ab" within a second yields a single lookup for "ab", two
     * seconds after the second change.
     */
    private void resetPollTimer() {
        if (handler != null && pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 2000L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments the chat starts with an empty user name, which isValidUser rejects, so
        // the input bar and the date label stay hidden.
        if (getArguments() != null) {
            userName = getArguments().getString("userName");
            sharedData = getArguments().getString("shared_data");
        } else {
            userName = "";
            sharedData = null;
        }

        // Created once here; onResume registers it and onPause unregisters it.
        receiver = new ChatReceiver();

        // Fixed for the fragment's lifetime; buildMessageList passes it to every database search.
        lastSyncTime = PrimoDatabase.getInstance().getRecentCutoffTime();

        // Only the search text is restored here, so initSearch can put it back into the search
        // view.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        setHasOptionsMenu(true);
        // Cleared so that the openChat call made by loadChat below cannot return early on an id
        // left from an earlier view.
        lastUser = null;

        // A failure while binding views is logged rather than thrown, so the view still inflates.
        try {
            bindViews(view);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, "ChatFragment", "onCreateView", e);
        }

        // Must come after bindViews, because the emoji popup is built from rootView and
        // messageEditText, which bindViews assigns.
        setupEmojiButton(view, inflater);

        addTextWatcher();

        // loadChat runs openChat, so currentChat and the modes are set before the date label and
        // the options menu read them.
        loadChat();

        updateDateLabel();

        // Built once and reused so that handler.removeCallbacks in the refresh listener removes
        // the same instance it posted earlier.
        if (historyRunnable == null) {
            historyRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    setScrolling(false);
                }
            };
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title setup reads the toolbar by reflection; if it fails, the failure is logged and the
        // title simply has no tap handler.
        try {
            setupTitleView();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, "ChatFragment", "onResume", e);
        }
        // Each of these actions is handled in ChatReceiver. Registration lasts only while the
        // fragment is resumed.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.primo.mobile.android.app.onChatUpdate");
        intentFilter.addAction("com.primo.mobile.android.app.onComposingReceived");
        intentFilter.addAction("com.primo.mobile.android.app.onFileIdReceived");
        intentFilter.addAction("com.primo.mobile.android.app.onChatHistoryForUserLoaded");
        intentFilter.addAction("com.primo.mobile.android.app.onRefreshChatMessages");
        intentFilter.addAction("com.primo.mobile.android.app.onChatReadStatusReceived");
        intentFilter.addAction("com.primo.mobile.android.app.deleteHistory");
        intentFilter.addAction("com.primo.mobile.android.app.dismissDialog");
        intentFilter.addAction("com.primo.mobile.android.app.keyBoardClose");
        intentFilter.addAction("com.primo.mobile.android.app.onReplyDirectMessage");

        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(receiver, intentFilter);

        // Publishes the open contact to the application object; onPause sets it back to null.
        PrimoApplication.getInstance().setOpenChatContact(currentChat);

        // For each search key of the contact, the cached item state is cleared, the recent is
        // marked read, the notification is removed and the unread badge of type 2 is removed, and
        // then the messages are reloaded.
        if (currentChat != null && currentChat.getSearchKeys() != null) {
            for (String key : currentChat.getSearchKeys()) {

                ContactCache.getInstance().clearItemState(key);

                RecentsManager.getInstance().markChatRecentRead(key);

                NotificationHelper.getInstance().removeChatNotification(key);

                UnreadBadgeManager.getInstance().removeUnreadOfType(key, 2);
            }

            reloadMessages();
        }

        // Shared text is placed in the field and sent through the normal send path. Clearing both
        // the field and the argument keeps it from being sent again on the next resume.
        if (sharedData != null) {
            messageEditText.setText(sharedData);
            sendMessage();
            sharedData = null;
            getArguments().remove("shared_data");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no broadcasts reach the receiver while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(receiver);

        if (searchView != null) {
            searchView.setOnQueryTextFocusChangeListener(null);
        }

        PrimoApplication.getInstance().setOpenChatContact(null);

        titleTextView.setOnClickListener(null);

        // Marks the recent for the contact's address read on leaving, in addition to the per-key
        // marking done in onResume.
        RecentsManager.getInstance().markChatRecentRead(currentChat.getAddress());

        if (messageEditText != null) {
            messageEditText.clearFocus();
        }
        hideKeyboard(messageEditText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the draft text under editTextMessage.
        if (messageEditText != null) {
            outState.putString("editTextMessage", messageEditText.getText().toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The chat menu is built only for a contact with a display name; without one, openChat
        // puts the toolbar into search mode instead.
        if (currentChat.getDisplayName() != null && !currentChat.getDisplayName().isEmpty()) {
            menu.clear();
            inflater.inflate(R.menu.chat, menu);
            smsMenuItem = menu.findItem(R.id.chat_sms);
            if (smsMenuItem != null) {
                // The SMS item is shown only when canSendSms is true. Its icon follows sendMode:
                // plain for 0, selected for 1, and the item is hidden for any other value.
                if (!canSendSms()) {
                    smsMenuItem.setVisible(false);
                } else if (sendMode == 0) {
                    smsMenuItem.setVisible(true);
                    setSmsIcon(false);
                } else if (sendMode == 1) {
                    smsMenuItem.setVisible(true);
                    setSmsIcon(true);
                } else {
                    smsMenuItem.setVisible(false);
                }
            }
            callMenuItem = menu.findItem(R.id.chat_call);

            updateOptionsMenuItems();
        }
    }

    private void initSearch() {
        searchView = getSearchView();

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Losing focus ends the search: with a user name set it opens that chat, otherwise it
        // backs out of the screen.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (userName != null && !userName.isEmpty()) {
                        openChat(userName);
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text counts as null, so clearing a query that is already empty counts as
                // no change and returns early.
                if (TextUtils.isEmpty(newText)) {
                    newText = null;
                }
                // Don't care if the query hasn't changed.
                if (query == null && newText == null) {
                    return true;

                }
                if (query != null && query.equals(newText)) {
                    return true;
                }
                query = newText;
                // When isOneToOne is false, the text becomes a contact search: the cache matches
                // fill the list and replace the message adapter.
                if (!isOneToOne) {

                    chatUsers = ContactCache.getInstance().searchEntries(query);
                    searchAdapter = new ContactSearchAdapter(getActivity(), chatUsers);
                    messageListView.setAdapter(searchAdapter);

                    // A tap reads the checked holder and uses its label as the user name. The
                    // query is cleared so that the view returns to messages; a holder with an
                    // empty label shows an empty message list.
                    messageListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            ContactHolder checkedChat = getCheckedChat();

                            if (checkedChat != null) {
                                userName = checkedChat.getLabel();
                                if (userName != null && !userName.isEmpty()) {
                                    loadChat();
                                } else {
                                    messages.clear();
                                    showMessages(messages);
                                }
                                query = null;
                                searchView.setQuery("", false);
                            }

                        }
                    });
                    // While searching, the typed text also serves as the user name, so a loss of
                    // focus opens a chat with exactly that text.
                    userName = query;

                    if (searchAdapter != null && !searchAdapter.isEmpty()) {
                        messageListView.setSelection(0);
                    }
                    // Schedules the remote lookup and hides the date, input bar and typing label
                    // while results are listed. Pull to refresh stays off until showMessages turns
                    // it back on.
                    resetPollTimer();
                    hideDateLabel();
                    hideBottomLayout();
                    hideTypingIndicator();
                    swipeRefresh.setEnabled(false);
                } else {
                    // In a one-to-one chat, a non-empty query filters messages from memory and the
                    // database; clearing the query restores the full list and scrolls to its end.
                    if (query != null && !query.equals("")) {
                        showMessages(buildMessageList());
                    } else {
                        showMessages(messages);
                        scrollToBottom();
                    }
                }
                return true;  // Handled
            }
        });

        // Restores the saved query into the field without submitting it.
        if (query != null) {
            final String queryText = query;
            searchView.setQuery(queryText, false);
        }
        searchView.setIconified(false);

        // The colours are set on the search view's inner text field, found by resource id; a
        // failure only loses the colours and is logged.
        try {
            Context context = PrimoApplication.getInstance().getApplicationContext();
            EditText searchEditText = (EditText) searchView.findViewById(com.zendesk.sdk.R.id.search_src_text);
            searchEditText.setTextColor(ContextCompat.getColor(context, R.color.white));
            searchEditText.setHintTextColor(ContextCompat.getColor(context, R.color.white));
        } catch (Exception e) {
            logError("initSearch", e);
        }

        switch (chatMode) {
            case kindPhoneNumber:
                break;
        }
    }


    /**
     * Opens the chat for userName, then loads its messages and scrolls to the end. reloadMessages
     * may replace userName with the contact's first search key.
     */
    private void loadChat() {

        openChat(userName);

        reloadMessages();

        scrollToBottom();
    }

    private void updateOptionsMenuItems() {
        // The call item is shown only for a valid user. A tap starts a type 2 call for an app
        // user, or otherwise a call to the contact's number.
        if (callMenuItem != null) {
            hasPhoneNumber();
            callMenuItem.setVisible(isValidUser());
            callMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatMode == kindAppUser) {
                        startCall(2);
                    } else if (isSmsSupported()) {
                        startCall();
                    } else {
                        showConfirmDialog(32);
                    }
                    hideKeyboard(messageEditText);
                }
            });
        }
    }

    /**
     * Swaps in the selected or the plain SMS layout as the action view. The click listener is
     * attached again because each swap creates a new action view.
     */
    private void setSmsIcon(boolean option) {
        if (smsMenuItem != null) {
            if (option) {
                smsMenuItem.setActionView(R.layout.fragment_chat_sms_sel_actionbar_option);
            } else {
                smsMenuItem.setActionView(R.layout.fragment_chat_sms_actionbar_option);
            }
            smsMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSmsMode();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Same choice as the call item's action view listener set in updateOptionsMenuItems.
            case R.id.chat_call:
                if (chatMode == kindAppUser) {
                    startCall(2);
                } else if (isSmsSupported()) {
                    startCall();
                } else {
                    showConfirmDialog(32);
                }
                hideKeyboard(messageEditText);
                return true;
            case R.id.chat_sms:
                toggleSmsMode();
                return true;

            default:

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3 comes from openFilePicker and request 4 from openCamera; results that are not
        // RESULT_OK are ignored.
        if (requestCode == 3) {

            if (resultCode == Activity.RESULT_OK) {
                // A multiple selection arrives as clip data on Jelly Bean and later; each item is
                // sent as a separate attachment.
                if (DeviceUtils.isJellyBeanOrLater() && data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();

                    for (int i = 0; i < count; i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        sendAttachment(uri); // attach proper URI
                    }
                } else if (data.getData() != null) {
                    sendAttachment(data.getData()); // attach data's URI directly.
                }
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                // The captured photo is saved through ImageManager and its path is shared with the
                // contact's device. Nothing is sent when there is no saved path or no device id.
                if (cameraImageFile != null) {
                    SavedImage cameraImage = ImageManager.saveImageFile(getActivity(), cameraImageFile);
                    if (cameraImage != null) {
                        String namedPath = cameraImage.getPath();
                        if (namedPath != null && !namedPath.isEmpty() && currentChat.getDeviceId() != null) {
                            FileTransferManager.getInstance().shareFile(currentChat.getDeviceId(), namedPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the URI to a path, first directly and then through FileManager.getFile. If both
     * fail, an error is logged and nothing is shared; a path is shared only when the contact has a
     * device id.
     */
    private void sendAttachment(Uri uri) {
        String uriPath = FileManager.getPathFromUri(getActivity(), uri);
        if (uriPath == null) {
            File file = FileManager.getFile(getActivity(), uri);
            if (file != null) {
                uriPath = file.getAbsolutePath();
            } else {
                LogManager.getInstance().logWithError(
                        3,
                        "ChatFragment",
                        getString(R.string.chat_txt_err_open_file),
                        null
                );
            }
        }
        if (uriPath != null && !uriPath.isEmpty() && currentChat.getDeviceId() != null) {
            FileTransferManager.getInstance().shareFile(currentChat.getDeviceId(), uriPath);

        }
    }

    /**
     * Calls a number of the contact. When getPhoneNumber already knows the number, the call starts
     * at once; when a picker has to be shown, the listener starts the call after the user chooses.
     */
    private void startCall() {

        String phone = getPhoneNumber(new SelectionListener() {
            @Override
            public void onSelect(String phone) {
                CallLauncher.getInstance().callWithNumbers(currentChat.getDeviceId(), phone, getActivity(), "Chat");
            }
        });

        if (phone != null) {
            CallLauncher.getInstance().callWithNumbers(currentChat.getDeviceId(), phone, getActivity(), "Chat");
        }
    }

    /**
     * Turns userID into currentChat and chatMode, then sets the title, menu, input mode, history
     * label and the visibility of the input bar to match.
     */
    private void openChat(final String userID) {
        // A repeat open of the same id does nothing once a contact is set; callers clear lastUser
        // to force a rebuild.
        if (userID != null && userID.equals(lastUser) && currentChat != null) {
            return;
        }
        lastUser = userID;
        chatMode = ContactCache.getInstance().getItemType(userID);
        currentChat = ContactCache.getInstance().findItem(userID);

        // For modes 4 and 5, a search result whose device id equals userID turns the chat into an
        // app-user chat with that result's contact and checks whether it is already saved.
        if ((chatMode == 4 || chatMode == 5) && chatUsers != null && userID != null) {

            synchronized (lock) {
                for (ContactHolder contactHolder : chatUsers) {
                    if (userID.equals(contactHolder.getContact().getDeviceId())) {
                        chatMode = kindAppUser;
                        currentChat = contactHolder.getContact();
                        showAddContactButton(contactHolder.getContact());
                    }
                }
            }
        }

        // If the mode is still 4 or 5 and the id is in the database, the chat is reopened after
        // one second with lastUser cleared. Otherwise a remote lookup in openNewChat may turn it
        // into a new app-user chat.
        if ((chatMode == 4 || chatMode == 5) && userID != null) {
            com.ba.mobile.android.primo.contacts.Contact persisted = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, userID);

            if (persisted != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        lastUser = null;
                        openChat(userID);
                    }
                }, 1000);
            } else {
                openNewChat(userID);
            }
        }

        // When the cached contact's address differs from userID it is rewritten to userID. An id
        // shaped like a phone number also becomes the nickname, which getPhoneNumber then uses as
        // the number to dial.
        if (userID != null && currentChat != null && currentChat.getAddress() != null && !currentChat.getAddress().equals(userID)) {
            currentChat.setAddress(userID);
            if (Patterns.PHONE.matcher(userID).matches()) {
                currentChat.setNickname(userID);
            }
        }

        isOneToOne = chatMode != 4 && chatMode != 5;

        // From here on a contact is always present; an unknown id gets a fresh Contact of
        // chatMode.
        if (currentChat == null) {
            currentChat = new Contact(chatMode, userID);
            if (userID != null && Patterns.PHONE.matcher(userID).matches()) {
                currentChat.setNickname(userID);
            }
        } else {
            currentChat.setKind(chatMode);
        }
        // With a display name the chat gets a title and a rebuilt menu; without one the screen
        // switches to search mode.
        if (currentChat.getDisplayName() != null && !currentChat.getDisplayName().isEmpty()) {
            setActionBarTitle(currentChat.getDisplayName());
            if (isAdded()) {
                getActivity().invalidateOptionsMenu();
            }
        } else {
            initSearch();
        }

        // Kinds 1 and 3 start in chat sending (0) and all others in SMS (1). For example, kind 2
        // starts at 1, and updateInputMode toggles away from it if no number is known.
        sendMode = (currentChat.getKind() == 1 || currentChat.getKind() == 3) ? 0 : 1;
        updateInputMode(sendMode);

        updateOptionsMenuItems();

        if (turnOffHistoryTextView != null) {
            if (currentChat.isHistoryDisabled()) {
                turnOffHistoryTextView.setText(getString(R.string.chat_menu_turn_on_history));
            } else {
                turnOffHistoryTextView.setText(getString(R.string.chat_menu_turn_off_history));
            }
        }

        updateInputEnabled(chatMode);

        // The input bar and date label are shown only for a valid user name.
        if (isValidUser()) {
            showBottomLayout();
            showDateLabel();
        } else {
            hideBottomLayout();
            hideDateLabel();
        }

    }

    /**
     * Null, empty, or one fixed name compared ignoring case count as invalid.
     */
    private boolean isValidUser() {
        return userName != null && !userName.equalsIgnoreCase("Primo") && !userName.equals("");
    }

    /**
     * Cycles sendMode. From 0 it goes to 1. From any other value, kinds 1, 3 and 4 go to 0, kinds
     * 6 and 2 with a number go to 1, and all others go to 2, which disables the field. Example:
     * kind 2 with no number in mode 1 moves to 2.
     */
    private void toggleSmsMode() {
        if (sendMode == 0) {
            sendMode = 1;
        } else {
            if (currentChat.getKind() == 1 || currentChat.getKind() == 3 || currentChat.getKind() == 4) {
                sendMode = 0;
            } else {
                if ((currentChat.getKind() == 6 || currentChat.getKind() == 2) && hasPhoneNumber() &&
                        isSmsSupported()) {
                    sendMode = 1;
                } else {
                    sendMode = 2;
                }
            }
        }
        updateInputMode(sendMode);
    }

    /**
     * Uses the nickname as the number. If it is empty, resolveNumber may set it at once (a single
     * number, or the address for kind 2) or show a picker; in that case null or empty is returned
     * and the listener gets the choice later.
     */
    private String getPhoneNumber(SelectionListener selectionListener) {
        if (currentChat == null) {
            return null;
        }
        String phone = currentChat.getNickname();
        if (phone == null || phone.isEmpty()) {
            resolveNumber(selectionListener);
            phone = currentChat.getNickname();
        }
        return phone;
    }

    /**
     * Kinds 1 and 6 use their normalized numbers: a single number is stored as the nickname and
     * passed to the listener right away, while several numbers open a picker. Kind 2 uses its
     * address as the number.
     */
    private void resolveNumber(SelectionListener selectionListener) {

        if (currentChat.getKind() == 1 || currentChat.getKind() == 6) {
            List<String> phoneNumbers = currentChat.getNormalizedNumbers(true);

            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                if (phoneNumbers.size() == 1) {
                    currentChat.setNickname(phoneNumbers.get(0));
                    if (selectionListener != null) {
                        selectionListener.onSelect(currentChat.getNickname());
                    }
                } else {
                    showNumberPicker(phoneNumbers, selectionListener);
                }

                // The send button is refreshed because the button shown depends on sendMode and on
                // whether there is draft text.
                setSendButtonVisible(!messageEditText.getText().toString().equalsIgnoreCase(""));
            }
        } else if (currentChat.getKind() == 2) {
            currentChat.setNickname(currentChat.getAddress());
        }
    }

    private void updateInputMode(int sendMode) {
        if (smsMenuItem != null) {
            // The SMS item is shown whenever a number is known, whatever the mode.
            smsMenuItem.setVisible(hasPhoneNumber());
        }
        // SMS mode caps the draft at 160 characters and resolves the number. Without a number it
        // toggles away, and that toggle calls this method again with the new mode.
        if (sendMode == 1) {
            if (hasPhoneNumber()) {
                if (isSmsSupported()) {
                    messageEditText.setHint(getString(R.string.chat_edt_enter_text_sms));
                    messageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
                    setSendButtonVisible(!messageEditText.getText().toString().equalsIgnoreCase(""));
                    resolveNumber(null);
                    setSmsIcon(true);
                } else {
                    showConfirmDialog(31);
                    toggleSmsMode();
                }

            } else {
                toggleSmsMode();
            }
        } else if (sendMode == 0) {
            messageEditText.setHint(getString(R.string.chat_edt_enter_text_primo));
            // Chat mode removes the 160-character cap by setting an empty filter list.
            messageEditText.setFilters(new InputFilter[0]);
            setSendButtonVisible(!messageEditText.getText().toString().equalsIgnoreCase(""));
            setSmsIcon(false);
        } else {
            // Any other mode clears the hint and disables the field; updateInputEnabled enables it
            // again on the next openChat.
            messageEditText.setHint("");
            messageEditText.setEnabled(false);
        }
    }

    /**
     * Always true here, so every branch that tests it takes the supported path.
     */
    private boolean isSmsSupported() {
        return true;
    }

    /**
     * A non-empty nickname counts as a number. Otherwise the contact's normalized numbers are
     * checked, and an exception while reading them counts as no number.
     */
    private boolean hasPhoneNumber() {
        String phone = currentChat.getNickname();
        if (phone == null || phone.isEmpty()) {
            try {
                List<String> phoneNumbers = currentChat.getNormalizedNumbers(true);
                return phoneNumbers != null && !phoneNumbers.isEmpty();
            } catch (Exception e) {
                return false;
            }

        }
        return phone != null && !phone.isEmpty();
    }

    private boolean canSendSms() {
        return isSmsSupported() && hasPhoneNumber();
    }

    /**
     * Copies the numbers into a new list for the dialog. A choice is cleaned, stored as the
     * nickname and passed to the listener. Cancelling toggles the send mode with a short toast for
     * kind 1, and backs out of the screen for any other kind.
     */
    private void showNumberPicker(List<String> phoneNumbers, final SelectionListener selectionListener) {
        if (!isAdded()) {
            return;
        }
        List<String> numbers = new ArrayList<String>();
        if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
            numbers.addAll(phoneNumbers);
        }

        new ChoiceListDialog(getActivity(), numbers, new ChoiceListDialog.ChoiceListener() {
            @Override
            public void onItemSelected(String option) {
                String number = PhoneNumbers.cleanNumber(option);
                currentChat.setNickname(number);

                setSendButtonVisible(!messageEditText.getText().toString().equalsIgnoreCase(""));
                if (selectionListener != null) {
                    selectionListener.onSelect(number);
                }
            }

            @Override
            public void onCancelled() {
                if (!isAdded()) {
                    return;
                }
                if (currentChat.getKind() == 1) {
                    toggleSmsMode();
                    Toast.makeText(getActivity(), getString(R.string.chat_dlg_num_cancel), Toast.LENGTH_SHORT).show();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void showConfirmDialog(final int code) {
        // Code 31 picks the SMS message and 32 the call message; any other code leaves the message
        // empty. OK passes the same code to attachUserDid, and Cancel backs out of the screen when
        // the fragment is attached.
        String message = "";
        if (code == 31) {
            message = getText(R.string.chat_dlg_msg_sms).toString();
        } else if (code == 32) {
            message = getText(R.string.chat_dlg_msg_call).toString();
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        attachUserDid(code);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (isAdded() && getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
    }

    /**
     * Combines in-memory matches for userName and the query with database matches filtered by
     * lastSyncTime, the in-memory ones first. The result is always a new list, so showMessages
     * builds a new adapter for it.
     */
    private ArrayList<ChatMessage2> buildMessageList() {
        ArrayList<ChatMessage2> results = new ArrayList<ChatMessage2>();

        results.addAll(ChatMessagesManager.getInstance().searchMessages(userName, query));

        ArrayList<ChatMessage2> messages = PrimoDatabase.getInstance().searchChatMessages(userName, query, lastSyncTime);
        if (messages != null && !messages.isEmpty()) {
            results.addAll(messages);
        }
        return results;
    }

    private void setHistoryDisabled(boolean disabled) {
        currentChat.setHistoryDisabled(disabled);
    }

    /**
     * Runs on the UI thread. The adapter is reused only for the list it already shows; any other
     * list, such as search results, gets a new adapter. Search results are cleared under lock and
     * the item click listener is removed, so the list behaves as a message list again.
     */
    private void showMessages(final ArrayList<ChatMessage2> messages) {
        if (messages == null || !isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter == null || chatAdapter.getMessages() != messages) {
                    chatAdapter = new ChatMessageAdapter(getActivity(), messages);
                } else {
                    chatAdapter.notifyDataSetChanged();
                }

                synchronized (lock) {
                    if (chatUsers != null) {
                        chatUsers.clear();
                    }
                    if (searchAdapter != null) {
                        searchAdapter.clear();
                        searchAdapter.notifyDataSetChanged();
                    }
                }

                messageListView.setAdapter(chatAdapter);
                messageListView.setOnItemClickListener(null);
                swipeRefresh.setEnabled(true);
            }
        });
    }

    /**
     * Skipped while older history is loading; otherwise the list smooth-scrolls to its last row.
     */
    private void scrollToBottom() {
        if (isAdded() && !isScrolling()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatAdapter != null) {
                        messageListView.smoothScrollToPositionFromTop(chatAdapter.getCount() - 1, 0);
                    }
                }
            });
        }
    }

    /**
     * Refills messages from the chat manager for the contact's first search key, which also
     * becomes userName; with several keys the manager is asked to merge them. After a pull to
     * refresh the list is put at its first row.
     */
    private void reloadMessages() {
        if (!isAdded()) {
            return;
        }
        messages.clear();

        ArrayList<String> keys = currentChat.getSearchKeys();
        if (keys != null && !keys.isEmpty()) {
            userName = keys.get(0);
            if (userName != null && !userName.isEmpty()) {
                ArrayList<ChatMessage2> chatted = ChatMessagesManager.getInstance().getMessagesForPartner(userName);
                if (chatted != null && !chatted.isEmpty()) {
                    messages.addAll(chatted);
                }
                if (keys.size() > 1) {
                    ChatMessagesManager.getInstance().mergeChatMessages(keys);
                }
            }
        }

        showMessages(messages);

        if (refreshing && !messages.isEmpty()) {
            messageListView.setSelection(0);
        }
        refreshing = false;
    }

    /**
     * Shows the newest message's timestamp, or the current time when there are no messages or the
     * timestamp is not positive, as a short date and a short time in the default locale, for
     * example "3/4/21 9:05 AM".
     */
    public void updateDateLabel() {
        long currentDate = 0;
        if (!messages.isEmpty()) {
            currentDate = messages.get(messages.size() - 1).getTimestamp();
        }
        if (currentDate <= 0) {
            currentDate = DateTimeUtils.utcTimeMillis();
        }

        if (isValidUser()) {
            dateTextView.setVisibility(View.VISIBLE);
        } else {
            dateTextView.setVisibility(View.GONE);
        }
        dateTextView.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(currentDate)
                + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate));
    }

    /**
     * 6 sends, 7 runs sendPing and 9 opens the attach dialog. The date label is refreshed
     * after any code.
     */
    public void onMenuAction(int actionCode) {
        switch (actionCode) {
            case 6:
                sendMessage();
                break;
            case 7:
                sendPing();
                break;
            case 9:
                showAttachDialog();
                break;
            default:
                break;
        }
        updateDateLabel();
    }

    /**
     * Sends an SMS with the number as both id and destination. When a picker is needed, the send
     * happens in the listener after the user chooses.
     */
    private void sendTextTo(final String text) {

        String phone = getPhoneNumber(new SelectionListener() {
            @Override
            public void onSelect(String phone) {
                ChatMessagesManager.getInstance().sendSmsMessage(phone, phone, text);
            }
        });
        if (phone != null) {
            ChatMessagesManager.getInstance().sendSmsMessage(phone, phone, text);
        }
    }

    /**
     * Like sendTextTo, but keeps the given id, which is the contact's device id, as the message
     * id.
     */
    private void sendDirectText(final String id, final String text) {

        String phone = getPhoneNumber(new SelectionListener() {
            @Override
            public void onSelect(String phone) {
                ChatMessagesManager.getInstance().sendSmsMessage(id, phone, text);
            }
        });
        if (phone != null) {
            ChatMessagesManager.getInstance().sendSmsMessage(id, phone, text);
        }
    }

    public void sendMessage() {
        if (messageEditText != null) {
            String text = messageEditText.getText().toString();
            // Blank or whitespace-only drafts are cleared and not sent.
            if (text.equalsIgnoreCase("") || text.trim().length() <= 0) {
                messageEditText.setText("");
                composingSent = false;
                return;
            }
            // Short links in the text are expanded before sending.
            text = HtmlText.expandShortUrls(text);
            ChatMessagesManager chatMessagesManager = ChatMessagesManager.getInstance();
            // Mode 1 sends by device id, as an SMS when send mode is 1. Modes 2 and 6 always send
            // an SMS, and modes 3 and 5 send a chat message to the address. Any other mode sends
            // nothing but still clears the draft.
            switch (chatMode) {
                case 1:
                    if (sendMode == 1) {
                        sendDirectText(currentChat.getDeviceId(), text);
                    } else {
                        chatMessagesManager.sendChatMessage(currentChat.getDeviceId(), text);
                    }
                    break;

                case 2:
                    sendTextTo(text);
                    break;

                case 3:
                    chatMessagesManager.sendChatMessage(currentChat.getAddress(), text);
                    break;

                case 5:
                    chatMessagesManager.sendChatMessage(currentChat.getAddress(), text);
                    break;

                case 6:
                    sendTextTo(text);
                    break;

                default:
                    break;
            }
            // After any attempt the list scrolls down, and the field, the composing throttle and
            // the send button are reset.
            scrollToBottom();
            messageEditText.setText("");
            composingSent = false;
            setSendButtonVisible(false);
        }
    }

    public void sendPing() {
        // Sends a ping to the contact's device id and scrolls to the end.
        ChatMessagesManager.getInstance().sendPing(currentChat.getDeviceId());
        scrollToBottom();
    }

    private void sendComposing() {
        // Typing notices go out only in chat mode, never while an SMS is being composed.
        if (sendMode == 0) {
            ChatMessagesManager.getInstance().sendComposing(currentChat.getDeviceId());
        }
    }

    /**
     * Reads the single checked row. No checked row or a position past the end yields null;
     * otherwise the adapter item is cast to ContactHolder, so the list must be showing search
     * results.
     */
    private ContactHolder getCheckedChat() {
        int position = -1;
        if (messageListView.getCheckedItemCount() > 0) {
            position = messageListView.getCheckedItemPosition();
        }
        if (position >= messageListView.getCount()) {
            position = -1;
        }

        return position != -1 ? (ContactHolder) messageListView.getAdapter().getItem(position) : null;
    }

    public void showAttachDialog() {
        // Requires that a file transfer be possible and that the fragment be attached.
        if (!NetworkUtils.canTransferFile(true)) {
            return;
        }

        if (!isAdded()) {
            return;
        }


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());


        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_selectable_list_item);
        arrayAdapter.add(getString(R.string.chat_btn_open_file));
        arrayAdapter.add(getString(R.string.chat_txt_camera));
        arrayAdapter.add(getString(R.string.chat_txt_share_contact));
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selection) {
                // Rows 0, 1 and 2 lead to the file picker, the camera and the contact share. The
                // first two go through a permission request first.
                if (selection == 0) {
                    requestFileAccess();
                } else if (selection == 1) {
                    requestCameraAccess();
                } else if (selection == 2) {
                    shareContact(ChatFragment.this);
                }
            }
        });

        builder.show();
    }

    private void requestFileAccess() {
        // Permission request 146; the picker opens only when it is granted, and a denial does
        // nothing.
        PermissionManager.getInstance().requestExternalWritePermission(getActivity(), 146, new PermissionResultListener() {
            @Override
            public void onGranted(int req_code) {
                openFilePicker();
            }

            @Override
            public void onDenied(int req_code) {

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraAccess() {
        // Permission request 147; the camera opens only when it is granted, and a denial does
        // nothing.
        PermissionManager.getInstance().requestCameraPermission(getActivity(), 147, new PermissionResultListener() {
            @Override
            public void onGranted(int req_code) {
                openCamera();
            }

            @Override
            public void onDenied(int req_code) {


            }
        });
    }

    /**
     * Builds a get-content chooser for local files, allowing multiple selection on Jelly Bean MR2
     * and later; the result returns as request 3. Any failure is logged instead of thrown.
     */
    private void openFilePicker() {
        try {
            Intent intent = new Intent();
            intent.setType(getString(R.string.chat_txt_search_joker));
            if (DeviceUtils.isJellyBeanMr2OrLater()) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra(Intent.CATEGORY_OPENABLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_txt_chose_file)), 3);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(3,
                    "ChatFragment",
                    getString(R.string.chat_txt_err_send_file_error_get_file),
                    e
            );
        }
    }

    private void openCamera() {
        // The temp file is created first, and nothing starts without it. On Android N and later
        // the camera gets a FileProvider content URI with read permission, earlier versions a
        // plain file URI; either way the result returns as request 4.
        cameraImageFile = ImageManager.createTempFile(getString(R.string.chat_txt_image_temp_name), getActivity());
        if (cameraImageFile != null) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getActivity(), "com.primo.mobile.android.app.provider", cameraImageFile));
                startActivityForResult(cameraIntent, 4);
            } else {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
                startActivityForResult(cameraIntent, 4);
            }
        }
    }

    public void shareContact(ListLoadListener callback) {
        // Works only with a network connection. The picker reports to the callback under
        // send_contact_action, which onLoaded handles.
        if (NetworkUtils.isNetworkConnected()) {
            NavigationManager.getInstance(getActivity()).showContactSelect(callback, "send_contact_action");
        }
    }

    /**
     * Looks up every view and wires its listener; each options row also closes the options list
     * and the panel before doing its own work.
     */
    private void bindViews(View view) {
        if (view == null)
            return;
        rootView = (ViewGroup) view.findViewById(R.id.rootView);
        bottomLayout = (LinearLayout) view.findViewById(R.id.linear_bottom);
        moreOptionsList = (LinearLayout) view.findViewById(R.id.more_options_list);
        optionsLayout = (RelativeLayout) view.findViewById(R.id.options_relative);

        TextView textView = (TextView) view.findViewById(R.id.search_textview);
        textView.setTypeface(primaryTypeface);
        textView = (TextView) view.findViewById(R.id.remove_textview);
        textView.setTypeface(primaryTypeface);
        turnOffHistoryTextView = (TextView) view.findViewById(R.id.turn_off_textview);
        turnOffHistoryTextView.setTypeface(primaryTypeface);
        textView = (TextView) view.findViewById(R.id.call_voice_textview);
        textView.setTypeface(primaryTypeface);
        textView = (TextView) view.findViewById(R.id.call_data_textview);
        textView.setTypeface(primaryTypeface);
        textView = (TextView) view.findViewById(R.id.delete_history_textview);
        textView.setTypeface(primaryTypeface);
        textView = (TextView) view.findViewById(R.id.cancel_textview);
        textView.setTypeface(boldTypeface);

        // The search and remove rows only close the list and the panel.
        final RelativeLayout searchOption = (RelativeLayout) view.findViewById(R.id.chat_option_search);
        searchOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
            }
        });
        removeContactOption = (RelativeLayout) view.findViewById(R.id.chat_option_remove_contact);
        removeContactOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
            }
        });
        final RelativeLayout turnOffHistoryOption = (RelativeLayout) view.findViewById(R.id.chat_option_turn_off_history);
        // Flips the contact's history flag and changes the row label to the opposite action.
        turnOffHistoryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentChat.isHistoryDisabled()) {
                    setHistoryDisabled(false);
                    turnOffHistoryTextView.setText(getString(R.string.chat_menu_turn_off_history));
                } else {
                    setHistoryDisabled(true);
                    turnOffHistoryTextView.setText(getString(R.string.chat_menu_turn_on_history));
                }
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
            }
        });


        // The history toggle is usable only when the preference reports chat history as saved.
        if (!UserPreferences.getInstance().isChatHistorySaved()) {
            turnOffHistoryOption.setEnabled(false);
            turnOffHistoryOption.setAlpha(0.4f);
        } else {
            turnOffHistoryOption.setEnabled(true);
            turnOffHistoryOption.setAlpha(1f);
        }

        RelativeLayout callVoiceOption = (RelativeLayout) view.findViewById(R.id.chat_option_call_voice);
        // The voice call row is clickable only when telephony is ready and is dimmed to 40%
        // otherwise; its listener is attached only in the ready case.
        boolean isTelephonyReady = NetworkUtils.isTelephonyReady();
        callVoiceOption.setClickable(isTelephonyReady);
        callVoiceOption.setEnabled(isTelephonyReady);
        callVoiceOption.setAlpha(isTelephonyReady ? 1f : 0.4f);

        if (isTelephonyReady) {
            callVoiceOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreOptionsList.setVisibility(View.GONE);
                    toggleOptionsPanel(false);

                    // Dials at once when the number is known, or later from the picker callback.
                    String phone = getPhoneNumber(new SelectionListener() {
                        @Override
                        public void onSelect(String phone) {
                            CallLauncher.getInstance().callWithProgress(progressBar, phone, getActivity());
                        }
                    });
                    if (phone != null && !phone.isEmpty()) {
                        CallLauncher.getInstance().callWithProgress(progressBar, phone, getActivity());
                    }
                }
            });
        }

        callDataOption = (RelativeLayout) view.findViewById(R.id.chat_option_call_data);
        // Starts a call to the contact's number; callDestination is given true, and the call
        // starts either at once or from the picker.
        callDataOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);

                String phone = getPhoneNumber(new SelectionListener() {
                    @Override
                    public void onSelect(String phone) {
                        CallLauncher.getInstance().callDestination(phone, getActivity(), true, "Chat");
                    }
                });
                if (phone != null && !phone.isEmpty()) {
                    CallLauncher.getInstance().callDestination(phone, getActivity(), true, "Chat");
                }
            }
        });
        RelativeLayout deleteHistoryOption = (RelativeLayout) view.findViewById(R.id.chat_option_delete_history);
        deleteHistoryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a delete-history request naming the signed-in user and the current
                // partner.
                ChatMessagesManager.getInstance().sendDeletedHistory(AccountManager2.getInstance().getResponse().getUser().getUsername(), userName);
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
            }
        });
        RelativeLayout cancelOption = (RelativeLayout) view.findViewById(R.id.chat_option_cancel);
        cancelOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
            }
        });

        RelativeLayout blockContactOption = (RelativeLayout) view.findViewById(R.id.chat_option_block_contact);

        blockContactOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
                Contact targetContact = currentChat;
                if (targetContact != null) {
                    // Blocking needs the messaging service connection; without it, a long toast
                    // reports that the service is unavailable.
                    if (SmackConnection.getInstance().isServiceConnected()) {
                        NavigationManager.getInstance(getActivity()).showBlockContactDialog(targetContact.getAddress());
                    } else {
                        Toast toast = Toast.makeText(PrimoApplication.getInstance().getApplicationContext(),
                                PrimoApplication.getInstance().getApplicationContext().getText(R.string.service_not_available), Toast
                                        .LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        });
        blockContactOption.setVisibility(View.VISIBLE);

        // The file, ping and send buttons go through onMenuAction codes 9, 7 and 6, which also
        // refresh the date label.
        attachFileButton = (ImageView) view.findViewById(R.id.button_send_file);
        attachFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
                onMenuAction(9);
            }
        });
        pingButton = (ImageView) view.findViewById(R.id.button_send_ping);
        pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
                onMenuAction(7);
            }
        });
        sendMessageButton = (ImageView) view.findViewById(R.id.button_send_message);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
                onMenuAction(6);
            }
        });
        // Uses the same code 6 as the send button; sendMessage chooses chat or SMS from chatMode
        // and sendMode.
        sendSmsButton = (ImageView) view.findViewById(R.id.button_send_sms);
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
                onMenuAction(6);
            }
        });
        optionsOpenButton = (ImageView) view.findViewById(R.id.button_options_open);
        optionsOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOptionsPanel(true);
            }
        });
        optionsCloseButton = (ImageView) view.findViewById(R.id.button_options_close);
        optionsCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOptionsPanel(false);
            }
        });
        // The audio and video buttons start type 2 and type 1 calls to the contact's address.
        audioCallButton = (ImageView) view.findViewById(R.id.button_audio_call);
        audioCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
                startCall(2);
            }
        });
        videoCallButton = (ImageView) view.findViewById(R.id.button_video_call);
        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
                startCall(1);
            }
        });
        emoticonsButton = (ImageView) view.findViewById(R.id.button_emoticons);
        emoticonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreOptionsList.setVisibility(View.GONE);
                toggleOptionsPanel(false);
                // The keyboard is shown only when emoticons are switched on while the keyboard is
                // not taken as open.
                emoticonsShown = !emoticonsShown;
                if (emoticonsShown && !emojiShown) {
                    messageEditText.requestFocus();
                    showKeyboard(messageEditText);
                }
            }
        });
        ImageView moreOption = (ImageView) view.findViewById(R.id.button_more_options);
        moreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the more-options list between visible and gone.
                if (moreOptionsList.getVisibility() == View.VISIBLE) {
                    moreOptionsList.setVisibility(View.GONE);
                } else {
                    moreOptionsList.setVisibility(View.VISIBLE);
                }
            }
        });

        messageEditText = (EmojiEditText) view.findViewById(R.id.edit_text_message);
        messageEditText.setTypeface(primaryTypeface);
        typingTextView = (TextView) view.findViewById(R.id.typing);
        typingTextView.setTypeface(primaryTypeface);
        dateTextView = (TextView) view.findViewById(R.id.date_textview);
        dateTextView.setTypeface(primaryTypeface);
        messageListView = (ListView) view.findViewById(R.id.message_listView);
        // Single-choice mode lets getCheckedChat read the tapped search result.
        messageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        messageListView.setClickable(true);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayoutChatActivity);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Requests history using the oldest loaded timestamp (or now when the list is
                // empty) and the contact's last-update time. The scrolling flag keeps new rows
                // from moving the list, and a ten-second fallback clears it. A second pull while
                // one is running does nothing.
                if (deleteState == 0) {
                    if (!refreshing) {
                        long to = DateTimeUtils.utcTimeMillis();
                        long from = !messages.isEmpty() ? messages.get(0).getTimestamp() : to;

                        setScrolling(true);

                        new ChatHistoryLoader(currentChat, from, currentChat.getLastUpdated()).execute();

                        refreshing = true;
                        if (handler != null) {
                            handler.removeCallbacks(historyRunnable);
                            handler.postDelayed(historyRunnable, 10000L);
                        }
                    }
                } else {
                    // While a delete is running, refresh is refused with a toast and the spinner
                    // is stopped.
                    Toast.makeText(getActivity(), getString(R.string.chat_toast_first_finish_deleting), Toast.LENGTH_SHORT).show();
                    refreshing = false;
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        actionLayout = (RelativeLayout) view.findViewById(R.id.relative_layout_action);
        actionButton = (ImageButton) view.findViewById(R.id.button_action);
        actionTextView = (TextView) view.findViewById(R.id.textViewActionText);
        actionTextView.setTypeface(primaryTypeface);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Starts hidden; it is passed to voice calls to show their progress.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads the toolbar's private title field by reflection, which throws NoSuchFieldException
     * when that field does not exist. A tap on the title opens the contact profile unless the
     * address is empty or the fixed name.
     */
    private void setupTitleView()
            throws IllegalAccessException, NoSuchFieldException {
        Field f = Toolbar.class.getDeclaredField("mTitleTextView");
        f.setAccessible(true);
        titleTextView = (TextView) f.get(((UserActionActivity) getActivity()).getToolbar());
        titleTextView.setTypeface(mediumTypeface);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = currentChat.getAddress();
                if (address == null || address.equals("") || address.equalsIgnoreCase("Primo")) {
                    return;
                }
                NavigationManager.getInstance(getActivity()).showContactProfile(address);
            }
        });
    }

    /**
     * An unsaved contact shows the add bar. A saved one hides the bar and, unless that device id
     * is the chat being opened, reopens the chat by device id with lastUser cleared.
     */
    private void showAddContactButton(Contact contact) {
        // Looks the contact up in the database by device id.
        com.ba.mobile.android.primo.contacts.Contact persisted = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, contact.getDeviceId());
        if (persisted == null) {
            actionLayout.setVisibility(View.VISIBLE);
            actionTextView.setText(getResources().getString(R.string.chat_txt_add) + " " + contact.getFullName());
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addContact();
                }
            });
        } else {
            hideAddContactButton();
            // Returning here stops openChat and this method from calling each other again for the
            // chat that is already being opened.
            if (contact.getDeviceId() != null && contact.getDeviceId().equals(lastUser)) {
                return;
            }
            lastUser = null;
            openChat(contact.getDeviceId());
        }
    }

    private void hideAddContactButton() {
        actionLayout.setVisibility(View.GONE);
        actionButton.setOnClickListener(null);
    }

    /**
     * Finds a contact for the user held in the base class. On success it shows a confirmation and,
     * two seconds later, hides the bar and reopens the chat by device id. The progress bar is
     * hidden either way.
     */
    private void addContact() {
        Contact contact = findContactFor(currentUser);
        if (contact != null) {
            currentChat = contact;

            actionTextView.setText(getResources().getString(R.string.contact_txt_success));
            actionButton.setImageResource(R.drawable.profile_contact_added);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    hideAddContactButton();
                    lastUser = null;
                    openChat(currentChat.getDeviceId());
                }
            }, 2000);
        }

        setProgressVisible(View.GONE);
    }

    private void setProgressVisible(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    private void updateInputEnabled(int mode) {
        // Modes 1 and 3 enable ping, emoji, attach, audio and video; other modes dim them to 40%
        // and cap the draft at 160 characters. The SMS button follows canSendSms, while the text
        // field, the send button and the remove and data-call rows are always enabled.
        boolean enableAll = (mode == 1 || mode == 3);

        removeContactOption.setEnabled(true);
        removeContactOption.setAlpha(1.0f);

        sendSmsButton.setEnabled(canSendSms());
        sendSmsButton.setAlpha(canSendSms() ? 1.0f : 0.4f);

        pingButton.setEnabled(enableAll);
        pingButton.setAlpha(enableAll ? 1.0f : 0.4f);

        sendMessageButton.setEnabled(true);
        sendMessageButton.setAlpha(1.0f);
        emoticonsButton.setEnabled(enableAll);
        emoticonsButton.setAlpha(enableAll ? 1.0f : 0.4f);
        attachFileButton.setEnabled(enableAll);
        attachFileButton.setAlpha(enableAll ? 1.0f : 0.4f);

        audioCallButton.setEnabled(enableAll);
        audioCallButton.setAlpha(enableAll ? 1.0f : 0.4f);
        videoCallButton.setEnabled(enableAll);
        videoCallButton.setAlpha(enableAll ? 1.0f : 0.4f);

        callDataOption.setEnabled(true);
        callDataOption.setAlpha(1.0f);

        messageEditText.setEnabled(true);
        messageEditText.setAlpha(1.0f);

        if (!enableAll) {
            messageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        }
    }

    private void setSendButtonVisible(boolean b) {
        // With text, the chat or SMS send button is shown according to sendMode and the options
        // opener is hidden; in send mode 2 neither send button changes. Without text, both send
        // buttons are hidden and the opener comes back.
        if (b) {
            if (sendMode == 0) {
                sendMessageButton.setVisibility(View.VISIBLE);
                sendSmsButton.setVisibility(View.GONE);
            } else if (sendMode == 1) {
                sendMessageButton.setVisibility(View.GONE);
                sendSmsButton.setVisibility(View.VISIBLE);
            }
            optionsOpenButton.setVisibility(View.GONE);
        } else {
            sendMessageButton.setVisibility(View.GONE);
            sendSmsButton.setVisibility(View.GONE);
            optionsOpenButton.setVisibility(View.VISIBLE);
        }
    }

    private void toggleOptionsPanel(boolean b) {
        // Opening replaces the text field and send buttons with the options panel and hides the
        // keyboard. Closing restores the field and the opener and also hides the more list. The
        // emoji opener is disabled while the panel is open.
        if (b) {
            sendMessageButton.setVisibility(View.GONE);
            sendSmsButton.setVisibility(View.GONE);
            optionsOpenButton.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            optionsCloseButton.setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.GONE);
            emoticonsOpenButton.setEnabled(false);
            hideKeyboard();
        } else {
            sendMessageButton.setVisibility(View.GONE);
            sendSmsButton.setVisibility(View.GONE);
            optionsOpenButton.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.GONE);
            optionsCloseButton.setVisibility(View.GONE);
            messageEditText.setVisibility(View.VISIBLE);
            moreOptionsList.setVisibility(View.GONE);
            emoticonsOpenButton.setEnabled(true);
        }
    }

    /**
     * Hides the soft keyboard for the text field and dismisses the emoji popup; a failure is only
     * logged.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
            hideEmojiPopup();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(
                    3,
                    "ChatFragment",
                    getString(R.string.chat_txt_err_close_keyboard),
                    null
            );
        }
    }

    private void showTypingIndicator(String id) {
        // Shown only for a key of the current contact. Each call posts its own hide three seconds
        // later, which does nothing if the fragment is detached.
        if (!isTypingUser(id)) {
            return;
        }

        typingTextView.setText(getString(R.string.chat_txt_is_typing));
        typingTextView.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                hideTypingIndicator();
            }
        }, 3000);
    }

    private void hideTypingIndicator() {
        typingTextView.setText("");
        typingTextView.setVisibility(View.GONE);
    }

    private void hideDateLabel() {
        dateTextView.setVisibility(View.GONE);
    }

    private void showDateLabel() {
        dateTextView.setVisibility(View.VISIBLE);
    }

    private void hideBottomLayout() {
        bottomLayout.setVisibility(View.GONE);
    }

    private void showBottomLayout() {
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The first non-empty change sends a composing notice and blocks further notices for four
     * seconds. For example, steady typing for nine seconds sends notices at about 0, 4 and 8
     * seconds. The send button follows whether the text is empty after each change.
     */
    private void addTextWatcher() {
        if (messageEditText != null) {
            messageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!composingSent && !s.toString().equals("")) {
                        composingSent = true;
                        sendComposing();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                composingSent = false;
                            }
                        }, 4000);
                    }

                    if (s.toString().equals("")) {
                        setSendButtonVisible(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().equals("")) {
                        setSendButtonVisible(false);
                    } else {
                        setSendButtonVisible(true);
                    }
                }
            });
        }
    }

    /**
     * Starts a call of the given type to the contact's address; the panel buttons use 2 for audio
     * and 1 for video.
     */
    private void startCall(int type) {
        CallLauncher.getInstance().callWithType(
                currentChat.getAddress(),
                type,
                true,
                getActivity(),
                "Chat"
        );
    }

    @Override
    public void onLoaded(final String action, final List<Contact> contacts, String owner) {
        // Empty results are ignored. share_action forwards the pending messages to the chosen
        // contacts and then starts a new pending list. send_contact_action writes the first chosen
        // contact to a vCard file and shares it with the current device id.
        if (!contacts.isEmpty()) {
            if (action.equals("share_action")) {
                if (pendingShareList.size() > 0) {
                    ChatMessagesManager.getInstance().forwardMessages(contacts, pendingShareList);
                    pendingShareList = new ArrayList<ChatMessage2>();
                }
            } else if (action.equals("send_contact_action")) {
                String path = ContactCache.getInstance().saveVcfFile(contacts.get(0));
                if (path != null && !path.isEmpty() && currentChat.getDeviceId() != null) {
                    FileTransferManager.getInstance().shareFile(currentChat.getDeviceId(), path);
                }
            }
        }
    }

    @Override
    public void onLoadStart() {
        // Each picker session starts with an empty pending list.
        pendingShareList = new ArrayList<ChatMessage2>();
    }

    /**
     * Skips ids already in the cache. Otherwise a remote lookup adds the found user as a search
     * result labelled with its device id, unless that user is cached by user name or is the
     * signed-in user; the add happens under lock and the search adapter is notified.
     */
    private void loadUserProfile(String userId) {
        Contact persisted = ContactCache.getInstance().findItem(userId);
        if (persisted != null) {
            return;
        }

        searchUserInContacts(userId, new UserCallback() {
            @Override
            public void onUserFound(IdentifiedContact contacts) {
                if (!isAdded()) {
                    return;
                }
                if (contacts == null) {
                    return;
                }

                com.ba.mobile.android.primo.contacts.Contact added = new com.ba.mobile.android.primo.contacts.Contact(contacts, getActivity().getApplicationContext());

                if (ContactCache.getInstance().getItemByKey(added.getUserName()) == null && !added.getUserName().equals(AccountManager2
                        .getInstance().getUsername2())) {
                    Contact item = new Contact(added, null);
                    ContactHolder holder = new ContactHolder(item);
                    holder.setLabel(item.getDeviceId());

                    synchronized (lock) {
                        chatUsers.add(holder);
                        if (searchAdapter != null) {
                            searchAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * If the lookup returns exactly the requested user name, not cached and not the signed-in
     * user, the chat becomes an app-user chat with that contact. The title is set, chat sending is
     * enabled and the add bar is offered; a different returned name is ignored.
     */
    private void openNewChat(final String userId) {
        searchUserInContacts(userId, new UserCallback() {
            @Override
            public void onUserFound(IdentifiedContact contacts) {
                com.ba.mobile.android.primo.contacts.Contact added = new com.ba.mobile.android.primo.contacts.Contact(contacts, getActivity().getApplicationContext());
                String name = added.getUserName();
                if (ContactCache.getInstance().getItemByKey(name) == null && !name.equals(AccountManager2.getInstance().getUsername2())) {
                    if (!name.equals(userId)) {
                        return;
                    }
                    Contact item = new Contact(added, null);
                    currentChat = item;
                    userName = userId;
                    chatMode = kindAppUser;

                    if (currentChat.getDisplayName() != null && !currentChat.getDisplayName().isEmpty()) {
                        setActionBarTitle(currentChat.getDisplayName());
                    }

                    sendMode = 0;
                    updateInputMode(sendMode);
                    updateInputEnabled(chatMode);
                    showAddContactButton(item);
                }
            }
        });
    }

    /**
     * Calls getAttachUserDid on the account API. On success, code 31 toggles the send mode and
     * code 32 calls when a number is known. An API error with a message shows a long toast, and a
     * thrown exception is logged.
     */
    private void attachUserDid(final int code) {

        try {
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getAttachUserDid(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse result) {
                    if (!isAdded()) {
                        return;
                    }
                    if (code == 31) {
                        toggleSmsMode();
                    } else if (code == 32) {
                        if (hasPhoneNumber()) {
                            startCall();
                        }
                    }

                }

                @Override
                public void onError(int errorId, String errorMessage) {
                    if (errorMessage != null && !errorMessage.isEmpty() && isAdded()) {

                        Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();

                    }

                }
            });
        } catch (Exception e) {
            LogManager.getInstance().logEntry(3, -1, "ChatFragment", "attachUserDID fail");
        }

    }

    /**
     * Matches the key against the current contact's search keys, ignoring case; null or the
     * absence of keys gives false. ChatReceiver uses it to ignore broadcasts meant for other
     * chats.
     */
    private boolean isTypingUser(String key) {
        if (key == null) {
            return false;
        }

        if (currentChat != null && currentChat.getSearchKeys() != null) {
            for (String check : currentChat.getSearchKeys()) {
                if (key.equalsIgnoreCase(check)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adapts the delay to the rate of broadcasts: a gap over 400 ms lowers it by 100 ms and a
     * shorter gap raises it by 100, within 0 to 900. Example: four calls 100 ms apart give 100
     * (the first gap is 0), 200, 300 and 400 ms. The previous reload is removed from the main
     * handler before a new one is posted.
     */
    private void throttleRefresh() {
        if (!isAdded()) {
            return;
        }
        long now = DateTimeUtils.utcTimeMillis();
        if (lastRefreshTime == 0) {
            lastRefreshTime = now;
        }
        long span = now - lastRefreshTime;
        lastRefreshTime = now;

        if (span > 400) {
            refreshDelay -= 100;
        } else {
            refreshDelay += 100;
        }
        if (refreshDelay > 900) {
            refreshDelay = 900;
        }

        if (refreshDelay < 0) {
            refreshDelay = 0;
        }

        logDebug(" span: " + span + "refreshDelay: " + refreshDelay);
        if (refreshRunnable != null) {
            PrimoApplication.getInstance().getMainHandler().removeCallbacks(refreshRunnable);
        }
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                logDebug("RUN: update");
                reloadMessages();
            }
        };
        PrimoApplication.getInstance().postDelayed(refreshRunnable, refreshDelay);
    }

    private void logDebug(String msg) {
        // Writes a debug entry under this class's tag.
        LogManager.getInstance().logEntry(3, -8, "ChatFragment", msg);
    }

    private void logError(String method, Exception e) {
        // Writes an error entry under this class's tag with the given method name.
        LogManager.getInstance().logWithCodeError(1, -8, "ChatFragment", method, e);
    }

    /**
     * Ignores broadcasts while detached or without an action. Update, read-status, delete and
     * refresh actions post a throttled reload for matching keys. A composing notice shows the
     * typing label, a loaded-history notice reloads and stops the spinner, the dialog and keyboard
     * actions hide the keyboard, and a direct-reply notice closes the emoji popup.
     */
    private class ChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isAdded() || action == null) {
                return;
            }
            logDebug(action);
            if (action.equals("com.primo.mobile.android.app.onChatUpdate")
                    || action.equals("com.primo.mobile.android.app.onChatReadStatusReceived")
                    || action.equals("com.primo.mobile.android.app.deleteHistory")
                    || action.equals("com.primo.mobile.android.app.onRefreshChatMessages")) {
                final String checkId = intent.getStringExtra("keyChatUserUpdate");
                if (isTypingUser(checkId)) {
                    throttleRefresh();
                }
            } else if (action.equals("com.primo.mobile.android.app.onComposingReceived")) {
                final String checkId = intent.getStringExtra("keyChatUserUpdate");
                if (isTypingUser(checkId)) {
                    showTypingIndicator(checkId);
                }

            } else if (action.equals("com.primo.mobile.android.app.onChatHistoryForUserLoaded")) {
                final String checkId = intent.getStringExtra("keyChatUserUpdate");
                if (isTypingUser(checkId)) {
                    throttleRefresh();
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            } else if (action.equals("com.primo.mobile.android.app.dismissDialog")
                    || action.equals("com.primo.mobile.android.app.keyBoardClose")) {
                hideKeyboard();
            } else if (intent.getAction().equals("com.primo.mobile.android.app.onReplyDirectMessage")) {
                hideEmojiPopup();
            }
        }
    }

    // Emoji support
    private com.vanniktech.emoji.EmojiPopup emojiPopup;
    /**
     * Tracks whether the soft keyboard is taken as open: showKeyboard and the keyboard-open
     * listener set it, while the keyboard-close listener and hideKeyboard(View) clear it.
     */
    private boolean emojiShown = false;
    /**
     * Root view for the emoji popup. bindViews assigns it before setupEmojiPopup reads it.
     */
    private ViewGroup rootView;
    private ImageView emoticonsOpenButton;

    /**
     * The opener flips emoticonsShown. Turning it on while the keyboard is open hides the keyboard
     * and opens the popup 200 ms later; otherwise the popup opens at once. Turning it off
     * dismisses the popup and returns focus to the field, and the icon is updated in both cases.
     */
    private void setupEmojiButton(final View rootView, final LayoutInflater layoutInflater) {
        final ListView listView = (ListView) rootView.findViewById(R.id.message_listView);

        chatMainLayout = (LinearLayout) rootView.findViewById(R.id.chat_main);

        setupEmojiPopup();

        emoticonsOpenButton = (ImageView) rootView.findViewById(R.id.button_emoticons_open);
        emoticonsOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emoticonsShown = !emoticonsShown;

                if (emoticonsShown) {
                    // Hide the keyboard first, then show the emoticons panel
                    if (emojiShown) {
                        hideKeyboard();
                        emoticonsOpenButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!emojiPopup.isShowing()) {
                                    emojiPopup.toggle();
                                }
                            }
                        }, 200);
                    } else {
                        if (!emojiPopup.isShowing()) {
                            emojiPopup.toggle();
                        }
                    }
                } else {
                    if (emojiPopup.isShowing()) {
                        emojiPopup.dismiss();
                    }
                    messageEditText.requestFocus();
                }
                updateEmojiIcon();
            }
        });
    }

    private void setupEmojiPopup() {
        // Builds the popup on rootView for messageEditText. Its listeners keep emojiShown in step
        // with the keyboard and keep emoticonsShown and the icon in step with the popup; closing
        // the keyboard also dismisses the popup.
        emojiPopup = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(rootView).setOnEmojiBackspaceClickListener(new com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View view) {
            }
        }).setOnEmojiClickListener(new com.vanniktech.emoji.listeners.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(com.vanniktech.emoji.EmojiImageView imageView, com.vanniktech.emoji.emoji.Emoji emoji) {
            }
        }).setOnEmojiPopupShownListener(new com.vanniktech.emoji.listeners.OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                updateEmojiIcon();
            }
        }).setOnSoftKeyboardOpenListener(new com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener() {

            @Override
            public void onKeyboardOpen(int widthPixels) {
                emojiShown = true;
            }
        })
                .setOnEmojiPopupDismissListener(new com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener() {

                    @Override
                    public void onEmojiPopupDismiss() {
                        emoticonsShown = false;
                        updateEmojiIcon();

                    }
                })
                .setOnSoftKeyboardCloseListener(new com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener() {

                    @Override
                    public void onKeyboardClose() {
                        emojiShown = false;
                        if (emojiPopup.isShowing()) {
                            emojiPopup.dismiss();
                        }
                    }
                }).build(messageEditText);
    }

    public boolean isScrolling() {
        // Reports the history-loading flag that scrollToBottom checks.
        return loading;
    }

    public void setScrolling(boolean flag) {
        this.loading = flag;
    }

    private void updateEmojiIcon() {
        // Shows the keyboard icon while emoticons are on and the emoticon icon otherwise.
        if (emoticonsShown) {
            emoticonsOpenButton.setImageResource(R.drawable.button_chat_keyboard);
        } else {
            emoticonsOpenButton.setImageResource(R.drawable.button_chat_emoticons_ext);
        }
    }

    /**
     * Toggles the soft input for the view's window and marks the keyboard as open; it does nothing
     * when the fragment is detached.
     */
    public void showKeyboard(View view) {
        if (isAdded()) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
            emojiShown = true;
        }
    }

    @Override
    protected void hideKeyboard(View view) {
        // After the base class hides the keyboard, marks it as closed so the emoji buttons decide
        // correctly.
        super.hideKeyboard(view);
        emojiShown = false;
    }

    private void hideEmojiPopup() {
        // Does nothing when the popup has not been built or is not showing.
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }
    }
}
