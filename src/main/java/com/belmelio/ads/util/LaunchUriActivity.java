/*
 * Forwards the launching intent's data URI to whatever app handles ACTION_VIEW for it, in a new
 * task, and closes itself at once. With no intent or no URI nothing is started, and if no app can
 * open the URI the failure is only logged.
 */
package com.belmelio.ads.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belmelio.sdk.core.util.Logger;

public class LaunchUriActivity extends Activity {

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    Uri uri = null;
    Intent intent = getIntent();
    if( intent != null ) {
      uri = intent.getData();
    }
    if( uri != null ) {
      Intent urlIntent = new Intent( Intent.ACTION_VIEW, uri );
      urlIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
      try {
        startActivity( urlIntent );
      } catch( ActivityNotFoundException ex ) {
        Logger.warn( "brightlane", "Can't open url: " + uri + " (" + ex.getMessage() + ")" );
      }
    }
    finish();
  }
}
