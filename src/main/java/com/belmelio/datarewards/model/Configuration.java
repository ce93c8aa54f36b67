/*
 * Gson fills it from the configuration JSON; every field is optional and stays null when its key
 * is absent.
 */
package com.belmelio.datarewards.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The rewards configuration of the app: user id, offerwall and Kiip keys, data price and
 * currency.
 */
public class Configuration {

    @Expose @SerializedName("user_id") private String userId;
    @Expose @SerializedName("fyber_app_id") private String fyberAppId;
    @Expose @SerializedName("fyber_security_token") private String fyberSecurityToken;
    @Expose @SerializedName("pollfish_api_key") private String pollFishApiKey;
    /**
     * Boxed Float rather than float, so a missing price or share reads as null and can be told
     * apart from 0.
     */
    @Expose @SerializedName("price_per_mb") private Float pricePerMB;
    @Expose @SerializedName("consumer_share") private Float consumerShare;
    /**
     * The free-form display name as the backend sends it, with no check against known currencies
     * here.
     */
    @Expose @SerializedName("currency_display_name") private String currencyDisplayName;
    @Expose @SerializedName("kiip_app_key") private String kiipAppKey;
    @Expose @SerializedName("kiip_app_secret") private String kiipAppSecret;
    @Expose @SerializedName("supersonic_app_key") private String supersonicAppKey;
    @Expose @SerializedName("supersonic_video_placement_id") private String supersonicVideoPlacementId;
    @Expose @SerializedName("supersonic_offerwall_placement_id") private String supersonicOfferwallPlacementId;

    /**
     * The getters return the values as parsed, with no defaults, so callers must handle null.
     */
    public String getUserId() { return userId; }
    public String getFyberAppId() { return fyberAppId; }
    public String getFyberSecurityToken() { return fyberSecurityToken; }
    public String getPollFishApiKey() { return pollFishApiKey; }
    public Float getPricePerMB() { return pricePerMB; }
    public Float getConsumerShare() { return consumerShare; }
    public String getCurrencyDisplayName() { return currencyDisplayName; }
    public String getKiipAppKey() { return kiipAppKey; }
    public String getKiipAppSecret() { return kiipAppSecret; }
    public String getSupersonicAppKey() { return supersonicAppKey; }
    public String getSupersonicVideoPlacementId() { return supersonicVideoPlacementId; }
    public String getSupersonicOfferwallPlacementId() { return supersonicOfferwallPlacementId; }
}
