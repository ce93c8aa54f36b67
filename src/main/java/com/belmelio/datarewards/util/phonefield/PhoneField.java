/*
 * Compound view that finds its own EditText inside a subclass's layout, then validates and formats
 * that text with libphonenumber. The constructor runs setupLayout, inflates getLayoutResId() into
 * this view, then runs initViews, which walks the tree depth-first and keeps the first EditText it
 * finds. Every setter and parse method goes through that field and does nothing, or uses "", when
 * no EditText exists. The country field is shared state: setDefaultCountry sets it, setPhoneNumber
 * can switch it from the number's own calling code, and parsing, validation, formatting and
 * getCountryCode all read it.
 */
package com.belmelio.datarewards.util.phonefield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A phone number field checked with libphonenumber against a default country. Subclasses give
 * the layout and may wrap the input.
 */
public abstract class PhoneField extends LinearLayout {

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private EditText editText;
    /**
     * ISO region used for numbers typed without a leading +; it must be upper-case, like
     * libphonenumber's region codes.
     */
    private String country = "US";

    public PhoneField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
        // Comes after setupLayout and before initViews, because the search in initViews can only
        // find the EditText once the layout is inflated.
        inflate(getContext(), getLayoutResId(), this);
        initViews();
    }

    public abstract int getLayoutResId();

    protected void setupLayout() {
    }

    /**
     * A subclass that overrides this must call super, or editText stays null and the field's
     * methods do nothing.
     */
    protected void initViews() {
        editText = findEditText(this);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setError(String error) {
        if (editText != null) editText.setError(error);
    }

    public void setHint(int hintResId) {
        if (editText != null) editText.setHint(hintResId);
    }

    public void setTextColor(int color) {
        if (editText != null) editText.setTextColor(color);
    }

    public void setDefaultCountry(String countryIso) {
        country = countryIso;
    }

    /** Shows the number in national form; a number with another country code switches the country. */
    public void setPhoneNumber(String number) {
        try {
            // Example: with country "US", "+442071234567" gives region "GB" and shows
            // "2071234567"; without a leading +, the current country decides how the number is
            // read.
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, country);
            String region = phoneUtil.getRegionCodeForNumber(parsed);
            // When libphonenumber finds no region for the number, the country stays as it was.
            if (region != null) {
                country = region;
            }
            if (editText != null) editText.setText(String.valueOf(parsed.getNationalNumber()));
        } catch (NumberParseException e) {
            if (editText != null) editText.setText(number);
        }
    }

    private Phonenumber.PhoneNumber parse() throws NumberParseException {
        // With an empty or unknown country, text without a leading + fails to parse, so isValid
        // returns false and getPhoneNumber returns the raw text.
        return phoneUtil.parse(editText != null ? editText.getText().toString() : "", country);
    }

    public boolean isValid() {
        try {
            // Parse errors, including empty text, count as invalid instead of being thrown.
            return phoneUtil.isValidNumber(parse());
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** @return the number in E.164 form, or the raw text when it does not parse */
    public String getPhoneNumber() {
        try {
            // Example: with country "US", the text "201 555 0123" gives "+12015550123".
            return phoneUtil.format(parse(), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return editText != null ? editText.getText().toString() : "";
        }
    }

    /** @return the calling code of the field's country, 0 when the country is unknown */
    public int getCountryCode() {
        return phoneUtil.getCountryCodeForRegion(country);
    }
}
