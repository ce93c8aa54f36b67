/*
 * Intercepts the text context-menu actions and reports paste and copy to one optional listener.
 * The superclass handles each action first, so the text and clipboard are already updated when a
 * callback runs. The original return value is passed through unchanged.
 */
package com.ba.mobile.android.primo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that tells its listener when the user pastes into it or copies from it (cut counts
 * as a copy), after the text itself has changed.
 */
public class DetectPasteCutCopyEditText extends EditText {

    public interface PasteListener {
        void onPaste();

        void onCopy();
    }

    private PasteListener listener;

    public DetectPasteCutCopyEditText(Context context) {
        super(context);
    }

    public DetectPasteCutCopyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectPasteCutCopyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(PasteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Called first so the edit has already happened. The listener still fires even if the
        // superclass did not consume the action.
        boolean consumed = super.onTextContextMenuItem(id);
        if (listener != null) {
            switch (id) {
                case android.R.id.paste:
                // Pasting as plain text also counts as a paste.
                case android.R.id.pasteAsPlainText:
                    listener.onPaste();
                    break;
                case android.R.id.copy:
                // Cut is reported through onCopy, because there is no separate cut callback.
                case android.R.id.cut:
                    listener.onCopy();
                    break;
                default:
                    break;
            }
        }
        return consumed;
    }
}
