/*
 * Hosts the main screen and adds MainFragment only on first creation, because after recreation the
 * fragment manager restores the fragment it already holds, and adding it again would duplicate it.
 */
package com.belmelio.zero.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belmelio.zero.R;
import com.belmelio.zero.ui.MainFragment;

public class AFZeroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afzero);
        setTitle("Acme Zero Activity");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new MainFragment(), MainFragment.class.getSimpleName()).commit();
        }
    }
}
