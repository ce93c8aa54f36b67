/*
 * Phone field whose inflated layout holds a TextInputLayout, which initViews locates by tag. Error
 * and hint calls are routed to that TextInputLayout, so they need initViews to have run first.
 */
package com.belmelio.datarewards.util.phonefield;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import com.belmelio.datarewards.AppResources;

/**
 * Phone field that wraps its input in a TextInputLayout.
 */
public class PhoneInputLayout extends PhoneField {

	private TextInputLayout textInputLayout;

	public PhoneInputLayout(Context context) {
		this(context, null);
	}

	public PhoneInputLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhoneInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void initViews() {
		super.initViews();

		// The lookup uses a tag string from resources, so the layout must set that tag on its
		// TextInputLayout; otherwise this field is null and setError and setHint fail.
		textInputLayout =
				(TextInputLayout) findViewWithTag(getResources().getString(AppResources.string.com_lamudi_phonefield_til_phone));
	}

	@Override
	protected void setupLayout() {
		// The field spans the parent's width, wraps its content's height and lays its children out
		// in a top-aligned horizontal row.
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.TOP);
		setOrientation(HORIZONTAL);
	}

	@Override
	public int getLayoutResId() {
		return AppResources.layout.phone_text_input_layout;
	}

	public TextInputLayout getTextInputLayout() {
		return textInputLayout;
	}

	@Override
	public void setError(String error) {

		//Enable or disable TextInputLayout error
		if (error == null || error.length() == 0) {
			// Null or "" turns the error area off, so no space is reserved for an empty message.
			textInputLayout.setErrorEnabled(false);
		} else {
			textInputLayout.setErrorEnabled(true);
		}

		textInputLayout.setError(error);
	}

	@Override
	public void setHint(int hintResId) {
		// The resource id is resolved to a string first, and that string is passed to the
		// TextInputLayout.
		textInputLayout.setHint(getContext().getString(hintResId));
	}
}
