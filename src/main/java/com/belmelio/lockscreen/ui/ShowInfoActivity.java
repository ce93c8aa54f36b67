/*
 * Shows a dialog with the debug-build flag, a fixed false for BuildConfig.DEBUG and the app UUID
 * from LockScreenModule, and finishes the activity when OK is pressed.
 */
package com.belmelio.lockscreen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belmelio.lockscreen.AppResources;
import com.belmelio.lockscreen.LockScreenModule;

public class ShowInfoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean debugBuild = LockScreenModule.debugBuild();
        // The second value is the literal false, not a build setting.
        String message = String.format("Debug Build: %s\nBuildConfig.DEBUG: %s\nApp UUID: %s\n",debugBuild, false,LockScreenModule.getAppUuid());

        new AlertDialog.Builder(this)
                .setTitle(getString(AppResources.string.app_name))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Finishing here closes the activity along with the dialog, so no empty
                        // screen remains behind it.
                        finish();
                    }
                })
                .show();
    }
}
