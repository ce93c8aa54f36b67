/*
 * Displays one fixed tutorial page about the calling network. After inflating its layout, it gives
 * the title the bold typeface and the subtitle the regular one, both from the application
 * singleton. It keeps no state.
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
public class CallingNetworkTutorialFragment extends Fragment {


    private static final String TAG = "c";

    /**
     * Creates the page with an empty argument bundle set before it is attached. No value from the
     * call reaches the fragment.
     */
    public static CallingNetworkTutorialFragment newInstance(int pageNo) {
        CallingNetworkTutorialFragment fragment = new CallingNetworkTutorialFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The framework uses this public no-argument constructor to rebuild the fragment when it
     * restores state, so it must remain.
     */
    public CallingNetworkTutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial_primo_calling_network, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Looks up the two text views by id in the freshly inflated view. A missing id would make
     * findViewById return null and the setTypeface call throw.
     */
    private void bindViews(View view) {

        Typeface regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
        Typeface boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
        PrimoApplication.getInstance().getItalicTypeface();

        TextView title = (TextView) view.findViewById(R.id.tutorial4_textView_title);
        title.setTypeface(boldTypeface);
        TextView subTitle = (TextView) view.findViewById(R.id.tutorial4_textView_sub_title);
        subTitle.setTypeface(regularTypeface);

    }

}
