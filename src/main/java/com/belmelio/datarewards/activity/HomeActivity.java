/*
 * Hosts the rewards home screen: a tabbed ViewPager of earn, pending, optional recharge and
 * optional data pages under a balance header that is either compact or full. onCreate applies a
 * theme from the intent, starts SplashActivity when DataRewardsModule is not initialized, and
 * otherwise builds the tabs and header. Balance changes arrive two ways. BalanceEvent posts from
 * the EventBus, registered only between onResume and onPause, animate the header and may show an
 * earned-amount dialog. The BALANCE task started after a push broadcast saves and shows the new
 * value directly. Push and earned-amount dialogs share isDialogVisible, so each shows only while
 * no other one is open.
 */
package com.belmelio.datarewards.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.CurrencyType;
import com.belmelio.datarewards.DataRewardsImpl;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.DebugModeEvent;
import com.belmelio.datarewards.RewardsBalance;
import com.belmelio.datarewards.RewardsState;
import com.belmelio.datarewards.fragment.EarnFragment;
import com.belmelio.datarewards.fragment.RechargeFragment;
import com.belmelio.datarewards.fragment.RedeemedFragment;
import com.belmelio.datarewards.model.BalanceModel;
import com.belmelio.datarewards.tab.TabType;
import com.belmelio.datarewards.util.AmountFormatter;
import com.belmelio.datarewards.util.AppUtil;
import com.belmelio.datarewards.util.BalanceEvent;
import com.belmelio.datarewards.util.TabsPagerAdapter;
import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.util.Logger;
import com.belmelio.zero.ZeroConfig;
import com.belmelio.zero.ui.MainFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import simplifii.framework.activity.BaseActivity;
import simplifii.framework.adapter.CustomPagerAdapter;
import simplifii.framework.receivers.GenericBroadcaster;
import simplifii.framework.rest.TaskRequests;
import simplifii.framework.util.Prefs;

public class HomeActivity extends BaseActivity implements CustomPagerAdapter.PagerAdapterListener {

    public static final String             THEME_ID                = "themeId";

    TabsPagerAdapter                 mTabsPagerAdapter;
    /**
     * Each pair holds a TabType ordinal and a tab title; list order is page order, and initTabs
     * fills it once.
     */
    List< Pair< Integer, String > > tabs                    = new ArrayList<>();
    private ViewPager              viewPager;
    /**
     * True when the launching intent says so; it suppresses the earned-amount dialog until the
     * first balance save clears it.
     */
    boolean                        isFirstLogin            = false;

    /**
     * Shared by the push and earned-amount dialogs: set when one opens and cleared only by that
     * dialog's buttons, so while it is true any other such dialog is skipped.
     */
    private boolean                isDialogVisible         = false;

    private EarnFragment        earnFragment;
    private RechargeFragment       rechargeFragment;
    private RedeemedFragment      redeemedFragment;
    /**
     * getFragmentItem creates these fragments lazily and keeps them here, so later requests for a
     * tab return the same instance.
     */
    private MainFragment                 dataFragment;

    /**
     * Points at the balance text of whichever header onCreate made visible; balance updates write
     * only to this view.
     */
    private TextView               digitView;

    private void clearPushNotifications() {
        NotificationManager notificationManager =
          ( NotificationManager )getSystemService( Context.NOTIFICATION_SERVICE );
        // cancelAll removes all notifications this app has posted.
        notificationManager.cancelAll();
    }

    private String getAnimationFormattedValue( String value ) {
        // The animated value is an integer string such as "42", which matches the pattern and is
        // returned unchanged; a string with any other character, such as "-3", gets ".0" appended.
        return  value.matches( "[.0-9]+" ) ? value : value + ".0";
    }

    private void getBalance() {
        // The BALANCE task code must match the case handled in onPostExecute.
        executeTask( TaskRequests.BALANCE, BalanceModel.class, DataRewardsModule.getAppUuid() );
    }

    private void loadPendingFragment() {
        // Position 1 is the pending tab because initTabs always adds EARN and then REDEEMED first;
        // that page is refreshed only when it is current and its fragment exists.
        if(1 == viewPager.getCurrentItem() && null != redeemedFragment){
            redeemedFragment.refresh();
        }
    }

    /**
     * Saving any balance ends the first-login state, so later increases can show the earned-amount
     * dialog.
     */
    private void saveBalance( final float balanceMb ) {
        RewardsBalance.save( balanceMb );
        isFirstLogin = false;
    }

    private void saveUpdatedBalanceFromFragments( float balanceMb ){
        float oldBalance = RewardsBalance.get();
        // Only an increase is celebrated: from 10 to 15 the dialog shows 5.0 earned and the header
        // counts up from 10 to 15. A drop or an equal value is just saved.
        if( oldBalance < balanceMb ) {
            showBalanceDialog( balanceMb - oldBalance );
            showDigitAnimation( oldBalance, balanceMb );
        }

        // Saving happens at once, before the 2000 ms animation ends, so the header reset in the
        // animation listener shows the new balance.
        saveBalance( balanceMb );
    }

    private void setBalanceHeader() {
        setText( RewardsBalance.getFormatted(), digitView.getId() );
    }

    private void showBalanceDialog( float earnedAmount ) {
        DataRewardsImpl dataRewards = new DataRewardsImpl();
        // Shown only when notifications are enabled, this is not the first login and no other
        // dialog is open.
        if( dataRewards.showNotifications() && ! isFirstLogin && ! isDialogVisible ) {
            isDialogVisible = true;
            Dialog dialog = null;
            final String title;
            final String msg;
            CurrencyType currency = CurrencyType.from( this, DataRewardsModule.getCurrency() );
            String currencyUnit = CurrencyType.from( this, DataRewardsModule.getCurrency() ).getLabel( this);
            // Cent amounts go through AmountFormatter; other currencies use String.valueOf on the
            // float, so 5 earned shows as "5.0".
            if(currency == CurrencyType.CENTS) {
                String amount = AmountFormatter.format( earnedAmount );
                title = getString( AppResources.string.earned_amount_title, amount, currencyUnit );
                msg = getString( AppResources.string.earned_amount_cent, amount, currencyUnit.toLowerCase() );
            } else {
                title = getString( AppResources.string.earned_amount_title, String.valueOf( earnedAmount ), currencyUnit );
                msg = getString( AppResources.string.earned_amount_mb, String.valueOf( earnedAmount ), currencyUnit.toLowerCase() );
            }
            dialog = AppUtil.createDialog( this, msg, title, false,
                    getString( android.R.string.ok ),
                    null,
                    new AppUtil.DialogListener() {
                        @Override
                        public void onPositiveClick( final DialogInterface dialog, final int button ) {
                            isDialogVisible = false;
                            dialog.dismiss();

                        }
                        @Override
                        public void onNegativeClick( final DialogInterface dialog, final int button ) {
                            isDialogVisible = false;
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    private void showDigitAnimation( float startValue, float endValue ) {
        // Casting to int truncates, so 10.7 to 15.2 counts from 10 to 15; setBalanceHeader
        // restores the exact saved value when the animation ends or is cancelled.
        ValueAnimator animator = ValueAnimator.ofInt( (int)startValue, (int)endValue );
        animator.setDuration( 2000 );
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( ValueAnimator animation ) {
                digitView.setText( getAnimationFormattedValue( animation.getAnimatedValue().toString() ) + " " +
                        Prefs.getCurrencyUnit());
            }
        } );
        animator.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animation ) {

            }
            @Override
            public void onAnimationEnd( Animator animation ) {
                setBalanceHeader();
            }
            @Override
            public void onAnimationCancel( Animator animation ) {
                setBalanceHeader();
            }
            @Override
            public void onAnimationRepeat( Animator animation ) {

            }
        } );
        animator.start();
    }

    private void showPushDialog( String title, String pushMessage ) {
        // If another dialog is open, this push message is not shown.
        if( ! isDialogVisible ) {
            isDialogVisible = true;
            Dialog dialog = null;
            dialog = AppUtil.createDialog( this, pushMessage, title, false,
                    getString( android.R.string.ok ),
                    null,
                    new AppUtil.DialogListener() {
                        @Override
                        public void onPositiveClick( final DialogInterface dialog, final int button ) {
                            isDialogVisible = false;
                            dialog.dismiss();

                        }

                        @Override
                        public void onNegativeClick( final DialogInterface dialog, final int button ) {
                            isDialogVisible = false;
                            dialog.dismiss();
                        }
                    } );
            dialog.show();
        }
    }

    @Override
    public Fragment getFragmentItem( int position, Object item ) {
        // The adapter's tab at this position is a Pair whose first value is the TabType ordinal
        // set in initTabs; a null id yields no fragment.
        Integer id = ( Integer )( ( Pair )mTabsPagerAdapter.getTab( position ) ).first;
        Fragment fragment = null;
        if( id != null ) {
            TabType tab = TabType.fromOrdinal( id );
            switch( tab ) {
                case EARN:
                    if( earnFragment == null ) {
                        earnFragment = EarnFragment.newInstance();
                    }
                    fragment = earnFragment;
                    break;
                case RECHARGE:
                    if( rechargeFragment == null ) {
                        rechargeFragment = RechargeFragment.newInstance();
                    }
                    fragment = rechargeFragment;
                    break;
                case REDEEMED:
                    if( redeemedFragment == null ) {
                        redeemedFragment = RedeemedFragment.newInstance();
                    }
                    fragment = redeemedFragment;
                    break;
                case DATA:
                    if( dataFragment == null ) {
                        dataFragment = MainFragment.newInstance();
                    }
                    fragment = dataFragment;
                default:
                    break;
            }
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle( int position, Object object ) {
        // Titles come straight from the tabs list, so the position must fall within the tabs that
        // initTabs added.
        return tabs.get( position ).second;
    }

    /**
     * Order sets page positions: EARN is always 0 and REDEEMED always 1, then RECHARGE if recharge
     * is allowed and DATA if ZeroConfig is enabled. DATA's position therefore depends on whether
     * RECHARGE was added.
     */
    protected void initTabs() {
        tabs.add( Pair.create( TabType.EARN.ordinal(), getString( AppResources.string.rewards_earn_title ) ) );
        tabs.add( Pair.create( TabType.REDEEMED.ordinal(), getString( AppResources.string.rewards_pending_title ) ) );
        if( DataRewardsModule.allowRecharge() ) {
            tabs.add( Pair.create( TabType.RECHARGE.ordinal(), getString( AppResources.string.rewards_recharge_title ) ) );
        }
        if (ZeroConfig.isEnabled()) {
            tabs.add(Pair.create(TabType.DATA.ordinal(), getString(AppResources.string.data_title)));
        }
    }

    @Override
    protected boolean isRegistrationNeeded() {
        return true;
    }

    @Override
    public void onClick( View v ) {
        super.onClick( v );
        final int id = v.getId();
        // A click on the balance icon, value or info text of either header opens
        // TransactionActivity.
        if( id == AppResources.id.iv_icon || id == AppResources.id.tv_mb||  id == AppResources.id.tv_mb_component || id == AppResources.id.currency_info_component || id == AppResources.id.iv_icon_component || id == AppResources.id.currency_info_component){
            startNextActivity( TransactionActivity.class );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The theme must be applied before super.onCreate so that the views inflated later use it;
        // if setting it throws, the failure is only logged.
        Bundle extras = getIntent().getExtras();
        int themeId = AppResources.style.AppTheme;
        if( extras != null ) {
            themeId = extras.getInt( THEME_ID, AppResources.style.AppTheme );
        }
        try {
            super.setTheme( themeId );
        } catch( Exception e ) {
            Logger.warn( "brightlane", getClass().getSimpleName() + " Theme id is not valid" );
        }
        super.onCreate( savedInstanceState );
        boolean sdkInitialized = DataRewardsModule.isInitialized();
        // Without an initialized SDK no layout is set and SplashActivity is started; onResume
        // repeats this check.
        if( ! sdkInitialized ) {
            Logger.warn( "brightlane", getClass().getSimpleName() + " was called without the SDK being properly initialized -> starting SplashActivity" );
            SplashActivity.start( this, null );
        } else {
            setContentView( AppResources.layout.activity_home );
            View logoView = findViewById( AppResources.id.iv_logo );
            if (logoView != null) {
              logoView.setOnClickListener(new View.OnClickListener() {
                      private long lastClickTime;
                      private int clickCount;

                      // Six taps on the logo, each within 2000 ms of the first, open a debug
                      // dialog. The first tap records the time while clickCount is 0, and
                      // clickCount++ == 5 becomes true on the sixth tap. A longer gap resets the
                      // count.
                      @Override
                      public void onClick(View v) {
                          if (System.currentTimeMillis() - lastClickTime > 2000) {
                              clickCount = 0;
                          }
                          if (clickCount == 0) {
                              lastClickTime = System.currentTimeMillis();
                          }
                          if (clickCount++ == 5) {
                              clickCount = 0;
                              EventBus.getDefault().post(new DebugModeEvent(HomeActivity.this));
                              // Logging is forced on while the dialog is up, and syncLogging
                              // passes that to SdkCore, with any RemoteException ignored. Pressing
                              // OK then sets logging to the opposite of its state before the taps.
                              final boolean enabled = Logger.isEnabled();
                              Logger.setEnabled(true);
                              try {
                                  SdkCore.getInstance().syncLogging();
                              } catch (RemoteException e) {
                                  // ignored
                              }
                              String info = String.format(
                                      "Debug Build: %s\nBuildConfig.DEBUG: %s\nApp UUID: %s\n",
                                      DataRewardsModule.debugBuild(),
                                      false,
                                      DataRewardsModule.getAppUuid()
                              );
                              AppUtil.createDialog( HomeActivity.this,
                                    info,
                                    getString( AppResources.string.app_name ),
                                    false,
                                    getString( android.R.string.ok ),
                                    null,
                                    new AppUtil.DialogListener() {
                                        @Override
                                        public void onPositiveClick( DialogInterface dialogInterface, int which ) {
                                            Logger.setEnabled( ! enabled );
                                        }
                                        @Override
                                        public void onNegativeClick( DialogInterface dialogInterface, int which ) {
                                        }
                                    } ).show();
                          }
                      }
                  }
              );
            }
            initTabs();
            viewPager = ( ViewPager )findViewById( AppResources.id.viewpager );
            TabLayout        tabLayout = ( TabLayout )findViewById( AppResources.id.tab_layout );
            mTabsPagerAdapter = new TabsPagerAdapter( getSupportFragmentManager(), tabs, this );
            // Two pages on each side of the current one are kept alive, rather than the ViewPager
            // default of one.
            viewPager.setOffscreenPageLimit( 2 );
            viewPager.setAdapter( mTabsPagerAdapter );
            tabLayout.setupWithViewPager( viewPager );

            // A null setting means no choice was made through DataRewards, so the theme attribute
            // datarewardsCompactLayout decides, defaulting to false.
            Boolean compact = new DataRewardsImpl().isCompactLayoutEnabled();
            if(compact == null) {
                TypedArray attributes = obtainStyledAttributes( new int[] { AppResources.attr.datarewardsCompactLayout } );
                compact = attributes.getBoolean( 0, false );
            }

            TextView infoText;
            // Only one header is visible. The compact header uses the component views, and the ids
            // registered here are routed to onClick.
            if( compact ) {
                findViewById(AppResources.id.layout_header_component).setVisibility( View.VISIBLE );
                findViewById(AppResources.id.layout_header).setVisibility( View.GONE );

                infoText = (TextView) findViewById(AppResources.id.currency_info_component);
                digitView = ( TextView )findViewById( AppResources.id.tv_mb_component );

                // click listener to go to the transaction activity.
                setOnClickListener( infoText.getId(), AppResources.id.tv_mb_component, AppResources.id.iv_icon_component );

            } else {
                findViewById(AppResources.id.layout_header_component).setVisibility( View.GONE );
                findViewById(AppResources.id.layout_header).setVisibility( View.VISIBLE );

                infoText = (TextView) findViewById(AppResources.id.currency_info);
                digitView = ( TextView ) findViewById( AppResources.id.tv_mb );

                // click listener to go to the transaction activity.
                setOnClickListener( digitView.getId(), AppResources.id.iv_icon  );

            }

            // The unit saved to Prefs is what the digit animation appends to each frame.
            CurrencyType currency = CurrencyType.from( this, DataRewardsModule.getCurrency() );
            if( currency != null ) {
                Prefs.setCurrencyUnit( currency.getUnit( this ) );
            }
            String suffix = getResources().getString( AppResources.string.reward_earn_balance_msg);
            // An empty balance message hides the info text instead of leaving a blank line.
            if( suffix.length() == 0 ) {
                infoText.setVisibility( View.GONE );
            } else {
                infoText.setVisibility( View.VISIBLE );
                infoText.setText( getResources().getString( AppResources.string.reward_earn_balance_msg ) );
            }
            String regToken = Prefs.getString( "regToken", "" );
            Log.d( TAG, "Token check :" + ( regToken != null && regToken.length() > 0 ) );

            Bundle data = getIntent().getExtras();
            if( data != null ) {
                // The flag from the intent keeps the earned-amount dialog hidden until the first
                // balance save.
                isFirstLogin = data.getBoolean( "isFirstLogin", false );
            }

            clearPushNotifications();
        }
    }

    /**
     * Delivered on the main thread, so the header and dialog can be updated directly; events
     * arrive only while the activity is registered.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEvent( BalanceEvent event ) {
        float mb = event.getBalance();
        saveUpdatedBalanceFromFragments( mb );
    }

    @Override
    protected void onNewIntent( final Intent intent ) {
        super.onNewIntent( intent );
        if( redeemedFragment != null ){
            redeemedFragment.refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister( this );
    }

    @Override
    public void onPostExecute( Object resultObject, int taskCode, Object... params ) {
        switch( taskCode ) {
            case TaskRequests.BALANCE:
                BalanceModel balanceModel = ( BalanceModel )resultObject;
                // Only a non-null result whose status is true is applied. The new value replaces
                // the saved balance and the header directly, with no animation or earned-amount
                // dialog.
                if (balanceModel != null && balanceModel.isStatus()) {
                    float balance = balanceModel.getBalanceFloat();
                    saveBalance( balance );
                    setBalanceHeader();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPreExecute( int taskCode ) {
    }

    /**
     * Called only from onReceive for the push action. The push title and message go to
     * showPushDialog before RewardsState is flagged.
     */
    public void onPushReceived( Intent intent ) {
        String title = intent.getStringExtra( "pushTitle" );
        String pushMessage = intent.getStringExtra( "pushMessage" );
        showPushDialog( title, pushMessage );
        RewardsState.pushReceived = true;
        loadPendingFragment();
    }

    @Override
    public void onReceive( Intent intent ) {
        super.onReceive( intent );
        String pushReceived = GenericBroadcaster.ACTION_PUSH_BROADCAST;
        // A push shows its dialog, marks RewardsState, refreshes the pending tab and then
        // refetches the balance through the BALANCE task.
        if( pushReceived.equals( intent.getAction() ) ) {
            onPushReceived( intent );
            getBalance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean sdkInitialized = DataRewardsModule.isInitialized();
        if( ! sdkInitialized ) {
            Logger.warn( "brightlane", getClass().getSimpleName() + " was called without the SDK being properly initialized -> starting SplashActivity" );
            SplashActivity.start( this, null );
        } else {
            // Registering here and unregistering in onPause limits BalanceEvent delivery to the
            // foreground. The header is redrawn from the saved balance each time the screen
            // returns.
            EventBus.getDefault().register( this );
            setBalanceHeader();
        }
    }

    @Override
    protected void updateUIElements() {
        // The offline warning layout is shown whenever no network is available and hidden
        // otherwise.
        boolean isConnected = AppUtil.isNetworkAvailable( getRunningInstance() );
        if( ! isConnected ) {
            showVisibility( AppResources.id.lay_internet_warn );
        } else {
            hideVisibility( AppResources.id.lay_internet_warn );
        }
    }
  }
