// Stand-in for the belmelio ads SDK's mediation config check (an account id must be set).
package com.belmelio.ads.handler.config;

public class MoPubConfigChecker {

    private final String accountId;

    public MoPubConfigChecker(String accountId, String sdkName) {
        this.accountId = accountId;
    }

    public boolean isValid() {
        return accountId != null && accountId.length() > 0;
    }
}
