/*
 * Shows one Kiip reward for a moment tag passed in the launching intent, then closes itself.
 * onCreate checks five intent extras, initializes Kiip and attaches a headless KiipFragmentCompat
 * that displays reward dialogs. onStart and onStop open and close a Kiip session, and onResume
 * saves the moment and hands the returned Poptart to the fragment. Outcomes go to KiipReporter
 * under the unique id: SHOWING when the dialog appears, DISMISSED once it closes and the window
 * has focus, and ERROR on failures. The flags dialogShowing, hasWindowFocus and dismissPending tie
 * the dialog callbacks to the lifecycle, so the moment is not saved again while a reward is on
 * screen and finish waits for focus.
 */
package com.belmelio.ads.handler.kiip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.belmelio.sdk.core.util.Logger;
import com.belmelio.sdk.core.util.StringUtil;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class KiipMomentActivity extends FragmentActivity implements
    DialogInterface.OnDismissListener,
    DialogInterface.OnShowListener {

  /**
   * uniqueId identifies this run in every KiipReporter call; it stays null if the intent lacked
   * it.
   */
  private String uniqueId;
  private String appUuid;
  private String momentTag;

  private KiipFragmentCompat kiipFragment;
  private boolean hasWindowFocus;
  /**
   * Set when the dismiss delay ends while the window lacks focus; onWindowFocusChanged then
   * reports DISMISSED and finishes.
   */
  private boolean dismissPending;
  /**
   * True between onShow and onDismiss; onResume skips saving the moment while it is set, so
   * returning to the activity with the reward on screen does not request another one.
   */
  private boolean dialogShowing;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    String appKey = null;
    String appSecret = null;
    Intent intent = getIntent();
    if( intent != null ) {
      uniqueId = intent.getStringExtra( "kiip_unique_id" );
      appUuid = intent.getStringExtra( "kiip_app_uuid" );
      this.momentTag = intent.getStringExtra( "kiip_moment_tag" );
      appKey = intent.getStringExtra( "kiip_app_key" );
      appSecret = intent.getStringExtra( "kiip_app_secret" );
    }
    // All five extras must be non-empty; if any one is missing, Kiip is not initialized and the
    // activity reports ERROR and finishes.
    if( ! StringUtil.isEmpty( uniqueId ) && ! StringUtil.isEmpty( appUuid ) && ! StringUtil.isEmpty( momentTag ) && ! StringUtil.isEmpty( appKey ) && ! StringUtil.isEmpty( appSecret ) ) {
      Kiip.init( getApplication(), appKey, appSecret );
      if( Kiip.getInstance() != null ) {
        Kiip.getInstance().setTestMode( false );
      }
      // Looking the fragment up by tag first reuses the one the FragmentManager restores after
      // recreation, instead of adding a second copy.
      kiipFragment = (KiipFragmentCompat)getSupportFragmentManager().findFragmentByTag( "kiip_fragment_tag" );
      if( kiipFragment == null ) {
        kiipFragment = new KiipFragmentCompat();
        getSupportFragmentManager().beginTransaction().add( kiipFragment, "kiip_fragment_tag" ).commit();
      }
      // Listeners are set on every create because this activity instance is new even when the
      // fragment is reused.
      kiipFragment.setOnShowListener( this );
      kiipFragment.setOnDismissListener( this  );
    } else {
      KiipReporter.report( uniqueId, KiipReporter.Status.ERROR, "KiipMomentActivity missing extra parameters -> closing" );
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // isFinishing covers the case where onCreate already called finish because extras were
    // missing.
    if( ! isFinishing() && ! dialogShowing ) {
      if( Kiip.getInstance() == null ) {
        KiipReporter.report( uniqueId, KiipReporter.Status.ERROR, "Kiip is not initialized - closing Kiip Activity" );
        finish();
      } else {
        Kiip.getInstance().saveMoment( momentTag, new Kiip.Callback() {
          @Override
          public void onFailed( Kiip kiip, Exception e ) {
            Logger.debug( "brightlane", "Kiip - Failed to save moment " + momentTag , e );
            // The exception may be null; then no alert is shown, but the error is still reported
            // and the activity still finishes.
            if( e != null ) {
              showErrorAlert( e );
            }
            KiipReporter.report( uniqueId, KiipReporter.Status.ERROR );
            finish();
          }

          @Override
          public void onFinished( Kiip kiip, Poptart poptart ) {
            // A finished save with no Poptart means there is no reward, which is reported as ERROR
            // and closes the activity.
            if( poptart == null ) {
              Logger.debug( "brightlane", "Kiip - Successful moment but no reward to give." );
              KiipReporter.report( uniqueId, KiipReporter.Status.ERROR, "Kiip - Successful moment but no reward to give." );
              finish();
            } else {
              Logger.debug( "brightlane", "Kiip - Moment saved poptart = " + poptart );
              kiipFragment.showPoptart( poptart );
            }
          }
        } );
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Logger.debug( "brightlane", "KiipMomentActivity.onStart" );
    if( Kiip.getInstance() != null ) {
      Kiip.getInstance().startSession( new Kiip.Callback() {
        @Override
        public void onFailed( Kiip kiip, Exception e ) {
          Logger.error( "brightlane", "KiipMomentActivity.onStart: Failed to start session ", e );
          if( e != null ) {
            showErrorAlert( e );
          }
          KiipReporter.report( uniqueId, KiipReporter.Status.ERROR );
          finish();
        }

        @Override
        public void onFinished( Kiip kiip, Poptart poptart ) {
          // Whatever Poptart the session start returns, null included, goes to the fragment; the
          // moment's own reward arrives later through onResume.
          if( kiip != null ) {
            if( poptart != null ) {
              Logger.debug( "brightlane", "KiipMomentActivity.onStart: Started session, poptart = " + poptart );
            } else {
              Logger.debug( "brightlane", "KiipMomentActivity.onStart: Started session but poptart = null" );
            }
            kiipFragment.showPoptart( poptart );
          }
        }
      } );
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    Logger.debug( "brightlane", "KiipMomentActivity.onStop" );
    if( Kiip.getInstance() != null ) {
      // The Poptart from ending the session is also passed to the fragment; a failure reports
      // ERROR and finishes.
      Kiip.getInstance().endSession( new Kiip.Callback() {
        @Override
        public void onFailed( Kiip kiip, Exception e ) {
          Logger.error( "brightlane", "KiipMomentActivity.onStop: Failed to end session.", e );
          KiipReporter.report( uniqueId, KiipReporter.Status.ERROR );
          finish();
        }

        @Override
        public void onFinished( Kiip kiip, Poptart poptart ) {
          Logger.debug( "brightlane", "KiipHelper.KiipMomentActivity: Ended session." );
          if( kiip != null ) {
            kiipFragment.showPoptart( poptart );
          }
        }
      } );
    }
  }

  @Override
  public void onShow( DialogInterface dialog ) {
    Logger.debug( "brightlane", "Kiip - Poptart # onShow" );
    KiipReporter.report( uniqueId, KiipReporter.Status.SHOWING );
    dialogShowing = true;
  }

  @Override
  public void onDismiss( DialogInterface dialog ) {
    Logger.debug( "brightlane", "Kiip - Poptart # onDismiss" );
    dialogShowing = false;
    // The Handler posts on the thread that delivers onDismiss and waits 2000 ms. If the window has
    // focus then, the activity reports DISMISSED and finishes; otherwise dismissPending hands that
    // step to onWindowFocusChanged.
    new Handler().postDelayed( new Runnable() {
      @Override
      public void run() {
        if( hasWindowFocus ) {
          KiipReporter.report( uniqueId, KiipReporter.Status.DISMISSED );
          finish();
        } else {
          dismissPending = true;
        }
      }
    }, 2000 );
  }

  @Override
  public void onWindowFocusChanged( boolean hasFocus ) {
    super.onWindowFocusChanged( hasFocus );
    // Focus is recorded for the delayed dismiss check, and a pending dismiss completes on the
    // first focus gain.
    hasWindowFocus = hasFocus;
    if( dismissPending && hasFocus ) {
      KiipReporter.report( uniqueId, KiipReporter.Status.DISMISSED );
      finish();
    }
  }

  /**
   * The alert text is the exception's message, or its simple class name when the message is null.
   */
  private void showErrorAlert( Exception exception ) {
    String message = exception.getMessage();
    if( message == null ) {
      message = exception.getClass().getSimpleName();
    }
    showAlertDialog( "Kiip Error", message );
  }

  private void showAlertDialog( String title, String message ) {
    FragmentActivity activity = null;
    // The alert is built on the fragment's host activity. If the fragment is null or not attached,
    // nothing is shown, and a NullPointerException while building or showing it is swallowed.
    if( kiipFragment != null ) {
      activity = kiipFragment.getActivity();
    }
    if( activity != null ) try {
      new AlertDialog.Builder( activity )
        .setTitle( title )
        .setMessage( message )
        .setNeutralButton( android.R.string.ok, null )
        .create()
        .show();
    } catch( NullPointerException e ) {
      // ignored
    }
  }
}
