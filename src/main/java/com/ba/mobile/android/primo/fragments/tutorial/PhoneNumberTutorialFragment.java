/*
 * Displays one fixed tutorial page about the phone number feature. After inflating its layout, it
 * styles five text views with typefaces from the application singleton. The title is bold; the
 * subtitle, body text and phone label are regular; and the share label is italic. It keeps no
 * state.
 */
package com.ba.mobile.android.primo.fragments.tutorial;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.primo.mobile.android.app.R;

/**
 * A simple {@link android.app.Fragment} subclass.
 */
public class PhoneNumberTutorialFragment extends Fragment {



    private static final String TAG = "d";

    /**
     * Creates the page with an empty argument bundle set before it is attached, so nothing is
     * carried into the fragment.
     */
    public static PhoneNumberTutorialFragment newInstance(int pageNo) {
        PhoneNumberTutorialFragment fragment = new PhoneNumberTutorialFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The framework re-creates fragments through this public no-argument constructor when it
     * restores state, so it must stay.
     */
    public PhoneNumberTutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial_primo_phone_number, container, false);
        bindViews(view);
        return view;
    }

    /**
     * All five ids must exist in the inflated layout. Otherwise findViewById returns null and
     * setTypeface throws.
     */
    private void bindViews(View view) {

        Typeface regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
        Typeface boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
        Typeface italicTypeface = PrimoApplication.getInstance().getItalicTypeface();

        TextView title = (TextView) view.findViewById(R.id.tutorial6_textView_title);
        title.setTypeface(boldTypeface);
        TextView subTitle = (TextView) view.findViewById(R.id.tutorial6_textView_sub_title);
        subTitle.setTypeface(regularTypeface);
        TextView text = (TextView) view.findViewById(R.id.tutorial6_textView_text);
        text.setTypeface(regularTypeface);
        TextView phone = (TextView) view.findViewById(R.id.tutorial6_textView_phone);
        phone.setTypeface(regularTypeface);
        TextView share = (TextView) view.findViewById(R.id.tutorial6_textView_share);
        share.setTypeface(italicTypeface);

    }

}
