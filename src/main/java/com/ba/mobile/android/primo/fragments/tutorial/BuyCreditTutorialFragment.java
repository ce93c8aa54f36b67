/*
 * Displays one fixed tutorial page about buying credit. It inflates its layout and styles two text
 * views with typefaces from the application singleton: bold for the title and regular for the
 * subtitle. It holds no state and no listeners.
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
public class BuyCreditTutorialFragment extends Fragment {


    private static final String TAG = "b";

    /**
     * Attaches an empty argument bundle, so nothing is restored from arguments when the framework
     * re-creates the page.
     */
    public static BuyCreditTutorialFragment newInstance(int pageNo) {
        BuyCreditTutorialFragment fragment = new BuyCreditTutorialFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Android re-creates fragments through this public no-argument constructor after a
     * configuration change or process restart, so it has to stay public and empty.
     */
    public BuyCreditTutorialFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial_how_buy_credit, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Both ids must exist in the inflated layout. Otherwise findViewById returns null and
     * setTypeface throws.
     */
    private void bindViews(View view) {

        Typeface boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
        PrimoApplication.getInstance().getItalicTypeface();
        Typeface regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
        TextView title = (TextView) view.findViewById(R.id.tutorial5_textView_title);
        title.setTypeface(boldTypeface);
        TextView subTitle = (TextView) view.findViewById(R.id.tutorial5_textView_sub_title);
        subTitle.setTypeface(regularTypeface);

    }
}
