/*
 * Resolves resource ids at run time by reflection on the host app's generated R classes, instead
 * of using compile-time constants. Each nested class mirrors one R nested class. Its fields are
 * looked up by name through find or findArray when that nested class is first initialised, and
 * then kept as constants. A name the host app lacks does not throw: it resolves to 0 or to an
 * empty array, so the failure shows only when the id is used.
 */
package com.belmelio.datarewards;

/**
 * The rewards screens' resource ids, looked up by name in the host app's generated R, so the SDK
 * code does not depend on the app package at compile time.
 */
public final class AppResources {

    /**
     * Prefix of the nested R classes; appending a type such as "id" gives the binary name of R's
     * id class, which is the form Class.forName expects for nested classes.
     */
    private static final String APP_R = "com.primo.mobile.android.app.R$";

    private AppResources() {
    }

    /**
     * Reads a static int field, hence the null receiver. A missing class or field, or one that
     * cannot be accessed, yields 0, which Android never assigns as a resource id, so callers can
     * test for it.
     */
    static int find(String type, String name) {
        try {
            return Class.forName(APP_R + type).getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /**
     * Styleable entries are int arrays of attribute ids rather than single ints, so the field is
     * read as an object and cast. A missing class or field gives an empty array rather than null.
     */
    static int[] findArray(String type, String name) {
        try {
            return (int[]) Class.forName(APP_R + type).getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            return new int[0];
        }
    }

    public static final class attr {
        /**
         * Resolves to 0 if the host app declares no attribute of this name.
         */
        public static final int datarewardsCompactLayout = find("attr", "datarewardsCompactLayout");
    }

    /**
     * View ids. All fields here are resolved in one pass the first time any of them is read, so a
     * single access pays for every lookup below.
     */
    public static final class id {
        public static final int btn_confirm = find("id", "btn_confirm");
        public static final int btn_otp = find("id", "btn_otp");
        public static final int currency_info = find("id", "currency_info");
        public static final int currency_info_component = find("id", "currency_info_component");
        public static final int data_usage_saved_value = find("id", "data_usage_saved_value");
        public static final int data_usage_used_value = find("id", "data_usage_used_value");
        public static final int iv_icon = find("id", "iv_icon");
        public static final int iv_icon_component = find("id", "iv_icon_component");
        public static final int iv_logo = find("id", "iv_logo");
        public static final int lay_internet_warn = find("id", "lay_internet_warn");
        public static final int layout_header = find("id", "layout_header");
        public static final int layout_header_component = find("id", "layout_header_component");
        public static final int lv_transactions = find("id", "lv_transactions");
        public static final int phone_input_layout = find("id", "phone_input_layout");
        public static final int pinView = find("id", "pinView");
        public static final int tab_layout = find("id", "tab_layout");
        public static final int tv_balance_amount = find("id", "tv_balance_amount");
        public static final int tv_current_balance = find("id", "tv_current_balance");
        public static final int tv_enter_otp = find("id", "tv_enter_otp");
        public static final int tv_mb = find("id", "tv_mb");
        public static final int tv_mb_component = find("id", "tv_mb_component");
        public static final int tv_resend_code = find("id", "tv_resend_code");
        public static final int tv_transaction_amount = find("id", "tv_transaction_amount");
        public static final int tv_transaction_date = find("id", "tv_transaction_date");
        public static final int tv_transaction_source = find("id", "tv_transaction_source");
        public static final int viewpager = find("id", "viewpager");
        public static final int webview = find("id", "webview");
    }

    /**
     * Layout ids of the rewards screens and rows; a missing layout gives 0, and inflating id 0
     * throws.
     */
    public static final class layout {
        public static final int activity_home = find("layout", "activity_home");
        public static final int activity_login = find("layout", "activity_login");
        public static final int activity_otp = find("layout", "activity_otp");
        public static final int activity_splash = find("layout", "activity_splash");
        public static final int activity_support_web = find("layout", "activity_support_web");
        public static final int activity_transaction = find("layout", "activity_transaction");
        public static final int layout_data_usage_view = find("layout", "layout_data_usage_view");
        public static final int layout_footer_load_more = find("layout", "layout_footer_load_more");
        public static final int phone_text_input_layout = find("layout", "phone_text_input_layout");
        public static final int row_transaction = find("layout", "row_transaction");
    }

    /**
     * String ids; each name must match the host app's string resource exactly, because the lookup
     * is by field name.
     */
    public static final class string {
        public static final int airfoxsdk_carrier_name = find("string", "airfoxsdk_carrier_name");
        public static final int airtime_earned = find("string", "airtime_earned");
        public static final int airtime_earned_survey = find("string", "airtime_earned_survey");
        public static final int airtime_earned_video = find("string", "airtime_earned_video");
        public static final int airtime_recharged = find("string", "airtime_recharged");
        public static final int app_name = find("string", "app_name");
        public static final int com_lamudi_phonefield_til_phone = find("string", "com_lamudi_phonefield_til_phone");
        public static final int data_title = find("string", "data_title");
        public static final int earned_amount_cent = find("string", "earned_amount_cent");
        public static final int earned_amount_mb = find("string", "earned_amount_mb");
        public static final int earned_amount_title = find("string", "earned_amount_title");
        public static final int error_country_code = find("string", "error_country_code");
        public static final int error_invalid_sms = find("string", "error_invalid_sms");
        public static final int error_msg_initialization = find("string", "error_msg_initialization");
        public static final int error_number = find("string", "error_number");
        public static final int resend_code = find("string", "resend_code");
        public static final int reward_earn_balance_msg = find("string", "reward_earn_balance_msg");
        public static final int rewards_earn_title = find("string", "rewards_earn_title");
        public static final int rewards_pending_title = find("string", "rewards_pending_title");
        public static final int rewards_recharge_title = find("string", "rewards_recharge_title");
        public static final int rewards_transaction_history_title = find("string", "rewards_transaction_history_title");
        public static final int rewards_transaction_history_total = find("string", "rewards_transaction_history_total");
        public static final int server_error = find("string", "server_error");
        public static final int title_support = find("string", "title_support");
    }

    /**
     * Theme id; 0 when the host app has no style of this name.
     */
    public static final class style {
        public static final int AppTheme = find("style", "AppTheme");
    }

    public static final class styleable {
        /**
         * The attribute id array that R generates for this styleable, used to read its attributes
         * from a theme or layout; empty when missing.
         */
        public static final int[] DataRewards = findArray("styleable", "DataRewards");
    }
}
