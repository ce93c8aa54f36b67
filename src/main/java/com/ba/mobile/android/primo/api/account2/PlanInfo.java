/*
 * Plan details read through getters, with isPremium deriving a flag from plan.
 */
package com.ba.mobile.android.primo.api.account2;

public class PlanInfo {

    private String plan;
    private String expires;
    private String token;
    private String ym_id;
    private boolean vm_email_fwd;

    public String getPlan() {
        return plan;
    }

    public String getExpires() {
        return expires;
    }

    public String getToken() {
        return token;
    }

    public String getYm_id() {
        return ym_id;
    }

    public boolean isVm_email_fwd(){
        return vm_email_fwd;
    }

    /**
     * The match ignores case, so "Premium" or "PREMIUM" gives true; null or any other text gives
     * false.
     */
    public boolean isPremium() {
        if (plan == null)
            return false;
        else
            return plan.equalsIgnoreCase("premium");
    }

}
