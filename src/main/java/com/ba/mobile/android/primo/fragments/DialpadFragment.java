/*
 * Implements a phone dial pad that builds a number from key taps, long presses and pasted text,
 * and keeps it split between a country prefix field and a number field. Every edit goes through
 * appendDigit, deleteBeforeCursor or clearText, and each of these reports the combined number
 * (getDialedNumber) to the hosting activity through the ItemChangeListener taken in onCreate, so
 * onCreate must run before any view event. appendDigit also parses the full number and, when
 * parsing succeeds, moves the country code into the prefix field and updates the title. The call
 * button either launches a call through CallLauncher or, in second-stage mode, only hands the
 * number back through onUpdate. A tone player is started in onCreateView and stopped and joined in
 * onDestroy.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.CountryCache;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.callback.ItemChangeListener;
import com.ba.mobile.android.primo.fragments.dialogs.DialpadPrefixDialogFragment;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.util2.SoundPlayer;
import com.ba.mobile.android.primo.view.DetectPasteCutCopyEditText;
import com.google.i18n.phonenumbers.Phonenumber;
import com.primo.mobile.android.app.R;

public class DialpadFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Visible only while the prefix field is hidden; updateDestination and appendDigit switch
     * between the two.
     */
    private ImageButton prefixButton; //Shown until a prefix is set.
    private EditText prefixEditText; //Shows the selected country's prefix such as +1 or +55.
    private DetectPasteCutCopyEditText destinationEditText; // Shows number
    /**
     * Created and started in onCreateView and stopped and joined in onDestroy; playTone queues
     * tones on it.
     */
    private SoundPlayer tonePlayer;
    /**
     * When true, placeCall passes the number to the activity through onUpdate instead of launching
     * a call.
     */
    private boolean isSecondStage = false;
    /**
     * The hosting activity, cast in onCreate; set to null in onDestroy so delayed paste runnables
     * stop.
     */
    private ItemChangeListener dialpadCallback;
    /**
     * When true, showTitle does nothing, paste handling is enabled and appendDigit also reports
     * each typed digit through onAdd.
     */
    private boolean isChildFragment = false;

    /**
     * Packs the arguments under the keys that onCreate and onCreateView read back; phoneNumber may
     * be null, which leaves the number field empty.
     */
    public static DialpadFragment newInstance(String phoneNumber, boolean isChildFragment, boolean isSecondStage) {
        DialpadFragment dialpadFragment = new DialpadFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phoneNumber", phoneNumber);
        bundle.putBoolean("isChildFragment", isChildFragment);
        bundle.putBoolean("isSecondStage", isSecondStage);
        dialpadFragment.setArguments(bundle);
        return dialpadFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must implement ItemChangeListener; otherwise creation fails with a
        // ClassCastException carrying a readable message.
        try {
            dialpadCallback = ((ItemChangeListener) getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(getString(R.string.contacts_txt_err_imp_listener));
        }

        // Without arguments both flags keep their false defaults.
        if(getArguments() != null){
            isSecondStage = getArguments().getBoolean("isSecondStage");
            isChildFragment = getArguments().getBoolean("isChildFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_dialpad, container, false);

        //initialise country cache early
        CountryCache.getInstance();
        // All fields are bound before any text is set, because setting the number fires the text
        // watcher, which touches prefixEditText.
        bindPrefixButton(rootView);
        bindPrefixEditText(rootView);
        bindDestinationEditText(rootView);
        bindKeypad(rootView);
        applyKeypadTypeface(rootView);

        // Tones play only after start() has run; onDestroy undoes both steps.
        tonePlayer = new SoundPlayer(getActivity(), R.raw.dtmf0);
        tonePlayer.start();
        // The hardware volume keys adjust STREAM_MUSIC while this screen is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A preset number from the arguments is set here; because this setText goes straight to
        // the field, appendDigit's parsing is not applied to it.
        if (getArguments() != null) {
            String phoneNumber = (String) getArguments().get("phoneNumber");
            if (phoneNumber != null)
                destinationEditText.setText(phoneNumber);
            showTitle(getString(R.string.title_dial_pad));
        } else destinationEditText.setText("");
        bindContentView(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume drops any selected prefix and shows the bare number view with the default
        // title; the number field itself is left as it was.
        updateDestination("", getString(R.string.title_dial_pad));
    }

    @Override
    public void onDestroy() {
        // Stop and join are wrapped separately so that a failure in one still lets the other and
        // super.onDestroy run.
        try {
            tonePlayer.stopPlayback();
        } catch (Exception e) {
        }
        try {
            tonePlayer.join();
        } catch (Exception e) {
        }
        super.onDestroy();
        // Cleared after super so that pending paste runnables, which check for null, stop adding
        // digits.
        dialpadCallback = null;
    }

    /**
     * The picker hands back a calling code and a country name; the isAdded check skips the update
     * if the fragment was detached while the dialog was open.
     */
    private void showPrefixPicker(){
        NavigationManager.getInstance(getActivity()).showDialpadPrefixDialog(new DialpadPrefixDialogFragment.PrefixSelectedListener() {
            @Override
            public void onPrefixSelected(String callPrefix, String title) {
                //update views
                if(!isAdded())
                    return;
                updateDestination(callPrefix, title);
            }
        });
    }

    private void bindPrefixButton(ViewGroup container) {
        prefixButton = (ImageButton) container.findViewById(R.id.img_btn_prefix);
        prefixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrefixPicker();
            }
        });
    }

    /**
     * Tapping the prefix reopens the picker, so a chosen prefix can be replaced without deleting
     * it first.
     */
    private void bindPrefixEditText(ViewGroup container){
        prefixEditText = (EditText) container.findViewById(R.id.prefixDestination_);
        prefixEditText.setTypeface(primaryTypeface);
        prefixEditText.setTextIsSelectable(true);
        prefixEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrefixPicker();
            }
        });
    }

    /**
     * Always clears the prefix field first, which also reports the shortened number through
     * onRemove. A non-blank prefix gets a leading plus when it has none, for example "55" becomes
     * "+55", and is then added through appendDigit with the prefix field shown. A null or blank
     * prefix restores the button and the default title. A null countryName keeps the current
     * title, which the delete key relies on.
     */
    private void updateDestination(String callPrefix, String countryName){
        //clear previous prefix, if not already clear
        clearText(prefixEditText);

        if(callPrefix != null && !callPrefix.trim().isEmpty()) {
            if (!callPrefix.contains("+")) {
                //add plus sign
                callPrefix = "+" + callPrefix;
            }
            //update prefix view
            appendDigit(prefixEditText, callPrefix);
            prefixButton.setVisibility(View.GONE);
            prefixEditText.setVisibility(View.VISIBLE);
            if(countryName != null){
                showTitle(countryName);
            }
        }else{
            //default screen: number destination
            prefixButton.setVisibility(View.VISIBLE);
            prefixEditText.setVisibility(View.GONE);
            showTitle(getString(R.string.title_dial_pad));
        }
    }

    private void bindDestinationEditText(ViewGroup container) {

        destinationEditText = (DetectPasteCutCopyEditText) container
                .findViewById(R.id.editDestination_);
        destinationEditText.setTypeface(primaryTypeface);
        destinationEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        destinationEditText.setTextIsSelectable(true);

        // Each touch shows the cursor again, undoing hideCursorAtEnd, and passes the event to the
        // field's own handling so the cursor can still be placed; returning true keeps other touch
        // handling from running.
        destinationEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                destinationEditText.setCursorVisible(true);
                destinationEditText.onTouchEvent(event);
                return true;
            }
        });

        //Add listener for character inserted one by one. Example: "+200"
        destinationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {

            }

            // The pattern accepts an optional minus sign, digits and an optional decimal part. So
            // "4420" keeps the prefix, while "+4420" or "12#" clears it, since a number typed with
            // its own plus or special keys must not be combined with the selected prefix. Empty
            // text never clears it.
            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {
                //check if chars is not number
                String destination = chars.toString();
                if (destination.length() > 0 && !destination.matches("-?\\d+(\\.\\d+)?")) {
                    //clear the prefix as destination is not a plain number
                    if (prefixEditText != null) {
                        clearText(prefixEditText);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Set listener for copy and paste
        destinationEditText.setListener(new DetectPasteCutCopyEditText.PasteListener() {
            @Override
            public void onPaste() {

                // Pasted text is replayed only when the dial pad is a child fragment; otherwise
                // the field's normal paste result is all that happens.
                if (!isAdded() || !isChildFragment)
                    return;

                // sleep is raised before each post, so pasting "12#" schedules the characters at
                // 500, 1000 and 1500 ms, one every half second in order.
                int sleep = 0;
                ClipboardManager clipboard = (ClipboardManager)
                        PrimoApplication
                            .getInstance()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = clipboard.getPrimaryClip();
                    // A missing clip, an empty clip or a non-text item all become "", and nothing
                    // is scheduled for them.
                    CharSequence clipText = (clip != null && clip.getItemCount() > 0) ? clip.getItemAt(0).getText() : null;
                    String text = clipText != null ? clipText.toString() : "";
                    if (!text.isEmpty()) {
                        char[] str = text.toCharArray();
                        for (final Character character : str) {
                            sleep += 1;
                            final String digit = character.toString();
                            destinationEditText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked at run time because the runnable may fire after
                                    // onDestroy has cleared the callback.
                                    if (dialpadCallback == null)
                                        return;
                                    //add digit to destination
                                    dialpadCallback.onAdd(digit);
                                    switch (digit) {
                                        case "0":
                                            playTone(null, R.raw.dtmf0);
                                            break;
                                        case "1":
                                            playTone(null, R.raw.dtmf1);
                                            break;
                                        case "2":
                                            playTone(null, R.raw.dtmf2);
                                            break;
                                        case "3":
                                            playTone(null, R.raw.dtmf3);
                                            break;
                                        case "4":
                                            playTone(null, R.raw.dtmf4);
                                            break;
                                        case "5":
                                            playTone(null, R.raw.dtmf5);
                                            break;
                                        case "6":
                                            playTone(null, R.raw.dtmf6);
                                            break;
                                        case "7":
                                            playTone(null, R.raw.dtmf7);
                                            break;
                                        case "8":
                                            playTone(null, R.raw.dtmf8);
                                            break;
                                        case "9":
                                            playTone(null, R.raw.dtmf9);
                                            break;
                                        case "#":
                                            playTone(null, R.raw.dtmf_pound);
                                            break;
                                        case "*":
                                            playTone(null, R.raw.dtmf_star);
                                            break;
                                    }
                                }
                            }, sleep * (1000 / 2));
                        }
                    }

                    // Logged even when the clipboard held nothing usable.
                    logInfo("Paste happened", text);
                }
            }

            @Override
            public void onCopy() {
            }
        });
    }

    //change fragment title
    private void showTitle(String title) {

        // A child fragment never changes the action bar title, and a detached fragment cannot; a
        // null or empty title falls back to the default dial pad title.
        if (isChildFragment || !isAdded())
            return;


        String mTitle = "";

        if (title != null && !title.isEmpty()) {
            mTitle = title;
        } else {
            //get default title
            mTitle = getString(R.string.title_dial_pad);
        }
        setActionBarTitle(mTitle);
    }

    /**
     * Switching the field to a text input type lets the soft keyboard offer letters, not only
     * digits as set in bindDestinationEditText. The type stays text after this call.
     */
    private void showKeyboard() {
        if (destinationEditText != null) {
            destinationEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            InputMethodManager keyboard = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(destinationEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        // The isAdded check keeps getActivity from being used after detach.
        if (isAdded() && destinationEditText != null) {
            InputMethodManager keyboard = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(destinationEditText.getApplicationWindowToken(), 0);
        }
    }

    /**
     * The same handlers serve every key and dispatch on the view id. Keys 0 and 2 to 9 also get
     * long-click handling; key 1, pound and star do not, so they only ever append. The delete key
     * gets click and long-click but no touch listener.
     */
    private void bindKeypad(ViewGroup container) {
        KeyTouchListener keyTouchListener = new KeyTouchListener();

        View view = container.findViewById(R.id.key0_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.key1_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);

        view = container.findViewById(R.id.key2_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.key3_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.key4_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.key5_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.key6_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.key7_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.key8_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.key9_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.btnDestDelete_);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        view = container.findViewById(R.id.keyPound_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);

        view = container.findViewById(R.id.keyStar_);
        view.setOnClickListener(this);
        view.setOnTouchListener(keyTouchListener);

        //Prevent layout from flipping to right-to-left (RTL) when user language is Arabic etc
        FrameLayout bg_vector_holder = (FrameLayout) container.findViewById(R.id.overlay);
        ViewCompat.setLayoutDirection(bg_vector_holder, ViewCompat.LAYOUT_DIRECTION_LTR);

        // The call button only has a click handler; it never appends a digit.
        container.findViewById(R.id.btnTrigger_).setOnClickListener(this);
    }

    /**
     * Number labels use the light face and letter labels the bold face; the pound and star labels
     * use the light face.
     */
    private void applyKeypadTypeface(ViewGroup rootView) {
        //apply fonts to buttons
        Typeface lightFont = PrimoApplication.getInstance().getLightTypeface();
        Typeface boldFont = PrimoApplication.getInstance().getBoldTypeface();

        ((TextView) rootView.findViewById(R.id.number1_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text1_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number2_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text2_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number3_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text3_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number4_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text4_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number5_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text5_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number6_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text6_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number7_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text7_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number8_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text8_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number9_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text9_)).setTypeface(boldFont);

        ((TextView) rootView.findViewById(R.id.number0_)).setTypeface(lightFont);
        ((TextView) rootView.findViewById(R.id.text0_)).setTypeface(boldFont);
        ((TextView) rootView.findViewById(R.id.textPound_)).setTypeface(lightFont);

        ((TextView) rootView.findViewById(R.id.textStar_)).setTypeface(lightFont);
    }

    // Key touches need no handling of their own; events are passed on.
    public class KeyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false must be kept; returning true would consume the event and stop the
            // key's click and long-click handling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            }
            return false;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long press as handled so the key's click does not also fire;
        // returning false lets the normal click follow on release.
        switch (v.getId()) {
            case R.id.btnDestDelete_:
                // A long press on delete empties the number and removes the prefix, restoring the
                // default view.
                clearText(destinationEditText);
                updateDestination("", getString(R.string.title_dial_pad));
                return true;
            case R.id.key1_:
                return false;
            case R.id.key0_:
                // A plus is typed only while no prefix is set, since getDialedNumber joins the two
                // fields and a number with its own plus would otherwise be dialed with two country
                // codes.
                if (prefixEditText.getText().toString().isEmpty()) {
                    appendDigit(destinationEditText, "+");
                }
                return true;
            case R.id.key2_:
            case R.id.key3_:
            case R.id.key4_:
            case R.id.key5_:
            case R.id.key6_:
            case R.id.key7_:
            case R.id.key8_:
            case R.id.key9_:
                //show the keyboard when user has long pressed digits 2-9
                showKeyboard();
                return true;
            default:
                return false;
        }
    }

    /**
     * Performs haptic feedback on the given view, if any, and queues the given
     * tone for playback.
     */
    private void playTone(View v, int resourceId) {
        if (v != null) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        tonePlayer.enqueue(resourceId);
    }

    /**
     * Each key writes its character at the cursor through appendDigit, then gives haptic feedback
     * and queues its tone.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.key0_:
                appendDigit(destinationEditText, "0");
                playTone(view, R.raw.dtmf0);
                break;
            case R.id.key1_:
                appendDigit(destinationEditText, "1");
                playTone(view, R.raw.dtmf1);
                break;
            case R.id.key2_:
                appendDigit(destinationEditText, "2");
                playTone(view, R.raw.dtmf2);
                break;
            case R.id.key3_:
                appendDigit(destinationEditText, "3");
                playTone(view, R.raw.dtmf3);
                break;
            case R.id.key4_:
                appendDigit(destinationEditText, "4");
                playTone(view, R.raw.dtmf4);
                break;
            case R.id.key5_:
                appendDigit(destinationEditText, "5");
                playTone(view, R.raw.dtmf5);
                break;
            case R.id.key6_:
                appendDigit(destinationEditText, "6");
                playTone(view, R.raw.dtmf6);
                break;
            case R.id.key7_:
                appendDigit(destinationEditText, "7");
                playTone(view, R.raw.dtmf7);
                break;
            case R.id.key8_:
                appendDigit(destinationEditText, "8");
                playTone(view, R.raw.dtmf8);
                break;
            case R.id.key9_:
                appendDigit(destinationEditText, "9");
                playTone(view, R.raw.dtmf9);
                break;
            case R.id.keyPound_:
                appendDigit(destinationEditText, "#");
                playTone(view, R.raw.dtmf_pound);
                break;
            case R.id.keyStar_:
                appendDigit(destinationEditText, "*");
                playTone(view, R.raw.dtmf_star);
                break;
            case R.id.btnTrigger_:
                //dismiss keyboard
                hideKeyboard();
                // The keyboard is hidden before placeCall, which may leave this screen to start
                // the call.
                placeCall(view);
                break;
            case R.id.btnDestDelete_:
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Delete removes from the number field while it has text, and only then from the
                // prefix. Prefix deletion goes back through updateDestination with a null title:
                // "+1" becomes "+", which stays shown because it is not blank, and a further
                // delete leaves "" and restores the button and default title.
                if (!destinationEditText.getText().toString().isEmpty()) {
                    deleteBeforeCursor(destinationEditText);
                } else {
                    deleteBeforeCursor(prefixEditText);
                    updateDestination(prefixEditText.getText().toString(), null);
                }
                break;
        }
    }

    /**
     * Nothing happens when the number field is empty, even if a prefix is set. In every other case
     * the number field is cleared at the end, whether a call was placed, handed back or not
     * started, while the prefix stays.
     */
    private void placeCall(View view) {
        //make sure destination not empty
        if (destinationEditText.getText().length() > 0) {
            // Built with any prefix, for example prefix "+1" and field "5550100" give "+15550100".
            String destination = getDialedNumber();
            if (isSecondStage) {
                dialpadCallback.onUpdate(destination);
            } else {
                // The wider local emergency check is only used on Lollipop and later, where that
                // API exists; older versions rely on the general check alone.
                boolean isEmergencyNumber = PhoneNumberUtils.isEmergencyNumber(destination) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PhoneNumberUtils.isLocalEmergencyNumber(getActivity(), destination));
                CallLauncher callLauncher = CallLauncher.getInstance();
                //check if it's emergency call
                if (isEmergencyNumber) {
                    // Emergency numbers go straight to a cellular call instead of through
                    // callWithNumbers.
                    callLauncher.startCellularCall(destination, null, getActivity(), true);
                } else {
                    int callResult = callLauncher.callWithNumbers(null, destination, getActivity(), "Calls");
                    // Only a result of 4 gives feedback, reports the number through onUpdate and
                    // hides the cursors; any other result only clears the number below.
                    if (callResult == 4) {
                        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        dialpadCallback.onUpdate(destination);

                        hideCursorAtEnd(destinationEditText);
                        hideCursorAtEnd(prefixEditText);
                    }
                }
            }
            //clear destination
            clearText(destinationEditText);
        }
    }

    /**
     * Returns a complete dialed number
     */
    private String getDialedNumber(){
        // A number already holding a plus is returned unchanged and the prefix is ignored;
        // otherwise the prefix text, possibly empty, goes in front.
        String destination = destinationEditText.getText().toString();

        if(!destination.contains("+")){
            destination = prefixEditText.getText().toString() + destination;
        }

        return destination;
    }

    /**
     * A negative selection, meaning none, counts as 0. With no selection one character before the
     * cursor goes: "1234" with the cursor at 4 becomes "123". A selection from 1 to 3 removes
     * "23", and a cursor at 0 removes nothing. The new combined number is then reported through
     * onRemove.
     */
    private void deleteBeforeCursor(EditText editText){
        int selStart = Math.max(editText.getSelectionStart(), 0);
        int selEnd = Math.max(editText.getSelectionEnd(), 0);
        // Checked against the text before deletion, so the cursor is hidden when it was at the
        // end.
        hideCursorAtEnd(editText);

        if (selStart == selEnd && selStart > 0) {
            selStart -= 1;
        }

        editText.getText().delete(Math.min(selStart, selEnd), Math.max(selStart, selEnd));
        dialpadCallback.onRemove(getDialedNumber());
    }

    /**
     * Reports the combined number after clearing, so clearing the prefix reports only the number
     * field and clearing the number reports only the prefix.
     */
    private void clearText(EditText editText){
        hideCursorAtEnd(editText);
        editText.getText().clear();
        dialpadCallback.onRemove(getDialedNumber());
    }

    /**
     * Replaces the selection, or inserts at the cursor, with the given text, which can be more
     * than one character, such as a whole prefix from updateDestination. The combined number is
     * then parsed against the current country.
     */
    private void appendDigit(EditText editText, String digit){
        int selStart = Math.max(editText.getSelectionStart(), 0);
        int selEnd = Math.max(editText.getSelectionEnd(), 0);
        hideCursorAtEnd(editText);
        editText.getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), digit, 0,
                digit.length()
        );

        // Computed before any re-split below and reported unchanged through onRemove, so the
        // activity gets the full number either way.
        String dialedNumber = getDialedNumber();
        //show prefix if user is typing a plus number
        Phonenumber.PhoneNumber number = PhoneNumbers.parseNumber(dialedNumber, NetworkUtils.getCurrentCountryCode());
        //check if number has a prefix already
        if (number != null) {
            //get number's prefix
            String numberPrefix = "+" + number.getCountryCode();
            //get country code
            String isoCode = CountryCache.getInstance().getCountryForCallCode(numberPrefix);
            //get country name
            String countryTitle = CountryCache.getInstance().getNameForCode(isoCode);
            //get destination without prefix
            String destination = "" + number.getNationalNumber();
            //prepend a zero to the national number when the parsed number is flagged for it
            if (number.isItalianLeadingZero()) {
                destination = "0" + number.getNationalNumber();
            }
            // Setting the text moves the cursor to the start, so it is put back at the end for the
            // next key press.
            destinationEditText.setText(destination);
            destinationEditText.setSelection(destination.length()); // position cursor at the end of number already added

            //update prefix when user is typing a full destination number
            prefixButton.setVisibility(View.GONE);
            prefixEditText.setVisibility(View.VISIBLE);
            prefixEditText.setText(numberPrefix);
            if (countryTitle != null) showTitle(countryTitle);
        }
        // Child fragments also get the typed text through onAdd; for others the onRemove call is
        // the only report.
        dialpadCallback.onRemove(dialedNumber);
        if(isChildFragment) {
            dialpadCallback.onAdd(digit);
        }
    }

    /**
     * Hides the cursor only when the far end of the selection is at the end of the text, for
     * example a cursor at 4 in "1234". It never shows the cursor again; the field's touch listener
     * does that.
     */
    private void hideCursorAtEnd(EditText editText){
        int selStart = Math.max(editText.getSelectionStart(), 0);
        int selEnd = Math.max(editText.getSelectionEnd(), 0);
        if(Math.max(selStart, selEnd) == editText.getText().length()){
            editText.setCursorVisible(false);
        }
    }
}
