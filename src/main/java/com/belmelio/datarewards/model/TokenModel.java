/*
 * Parses a token response and stores its token in Preferences under user_token when it is
 * non-empty. Status comes from BaseModel.
 */
package com.belmelio.datarewards.model;

import android.text.TextUtils;

import com.belmelio.sdk.core.util.Logger;

import simplifii.framework.utility.JsonUtil;
import simplifii.framework.utility.Preferences;

public class TokenModel extends BaseModel {
    private String token;

    public static TokenModel parseJson(String jsonStr) {
        TokenModel model = (TokenModel) JsonUtil.parseJson(jsonStr, TokenModel.class);
        // A response without a token is still returned, leaving the previously stored token
        // unchanged.
        if (model != null && !TextUtils.isEmpty(model.getToken())) {
            Preferences.saveData("user_token", model.getToken());
            Logger.info("datarewards", "Saving token in Token Model");
        }
        return model;
    }


    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
