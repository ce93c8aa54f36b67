/*
 * Collects an app UUID, optional user credentials, an MDN, a SIM card id and two flags, then
 * passes them all to DataRewardsModule.init when build is called. Each setter stores its value and
 * returns the builder so calls can chain, and nothing is checked before build.
 */
package com.belmelio.datarewards;

public class DataRewardsBuilder {
    private final String           mAppUuid;
    /**
     * Recharge defaults to true and appUpdate to false unless the matching setter changes them.
     */
    private boolean mAllowRecharge = true;
    private boolean      mAppUpdate;

    private String                 mUserName;
    private String                 mUserSecret;
    private String                 mMDN;
    private String                 mSimCard;

    public DataRewardsBuilder( String appUuid ) {
        this.mAppUuid = appUuid;
    }

    public DataRewardsBuilder allowRecharge( boolean allowRecharge ) {
        this.mAllowRecharge = allowRecharge;
        return this;
    }

    public DataRewardsBuilder appUpdate( boolean appUpdate ) {
        this.mAppUpdate = appUpdate;
        return this;
    }

    /**
     * The no-argument build passes a null callback to init.
     */
    public DataRewards build() {
        return build(null);
    }

    public DataRewards build(DataRewardsModule.Callback mCallback) {
        return DataRewardsModule.init( mAppUuid,
          mUserName,
          mUserSecret,
          mMDN,
          mSimCard,
          mAllowRecharge,
          mAppUpdate,
            mCallback);
    }

    public DataRewardsBuilder userCredentials( String userName, String userSecret ) {
        this.mUserName = userName;
        this.mUserSecret = userSecret;
        return this;
    }

    public DataRewardsBuilder mdn( String mdn ) {
        this.mMDN = mdn;
        return this;
    }

    public DataRewardsBuilder simcardId( String simcardId ) {
        this.mSimCard = simcardId;
        return this;
    }

}
