// Stand-in for the app's shop, billing and referral server.
package standin.server;

import static standin.server.StandInServer.ok;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's shop, billing and referral API (publicintl, manageintl, billingintl, referral):
 * the product catalogue with its countries and rates, availability checks, the Braintree and Play
 * payment validations, the trial number, billing and call history, rewards and referrals. The
 * outside payment services are not rebuilt: a payment is only known here once a test has put it
 * in {@link #playPurchases} or {@link #braintreeNonces}, as Play or Braintree would after a
 * real payment.
 */
public final class ShopApi {

    /** Free minutes that each reward credits. */
    static final Map<String, Integer> REWARDS = new LinkedHashMap<>();
    static {
        REWARDS.put("BIRTHDAY", 10);
        REWARDS.put("GENDER", 5);
        REWARDS.put("ANNIVERSARY", 30);
        REWARDS.put("YOUMAIL", 0);
        REWARDS.put("REFERRAL_REFERRER", 25);
        REWARDS.put("REFERRAL_REFERRED", 15);
        REWARDS.put("SUB_10", 10);
    }

    private static final long DAY = 86400;

    private final State state;
    /** The countries: code, name, country_plan, minutes and products (null where no plan serves the country). */
    public final List<Map<String, Object>> countries = new ArrayList<>();
    /** The featured plans and the bolt-ons by kind (credit, did, voicemail) and the no-ads product. */
    public final List<Map<String, Object>> featured = new ArrayList<>();
    public final Map<String, List<Map<String, Object>>> boltOns = new LinkedHashMap<>();
    public final List<Map<String, Object>> noAds = new ArrayList<>();
    /** Play orders that Play reports as paid: orderId → productId, purchaseToken, signature, consumed. */
    public final Map<String, Map<String, Object>> playPurchases = new HashMap<>();
    /** Braintree nonces of payments that Braintree reports as authorised: nonce → used. */
    public final Map<String, Boolean> braintreeNonces = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> billing = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> calls = new HashMap<>();
    private final Map<String, Set<String>> applied = new HashMap<>();
    /** Referral tokens (token → the inviting account's id) and who referred whom (id → id). */
    private final Map<String, String> referralTokens = new HashMap<>();
    public final Map<String, String> referredBy = new HashMap<>();
    private int nextOrder = 5000;

    ShopApi(StandInServer server) {
        this.state = server.state;
        catalogue();
        server.api("GetServiceProducts", req -> ok("groups", groups()));
        server.api("CheckProductAvailability", this::checkAvailability);
        StandInServer.Handler partners = server.api("GetPartnerToken", null);
        server.api("GetPartnerToken", req -> partnerToken(req, partners));
        server.api("ProcessBraintreePayment", this::braintreePayment);
        server.api("ValidateGooglePayment", this::googlePayment);
        server.api("AttachUserDID", this::attachDid);
        server.api("GetBillingHistory", req -> ok("billing_history", page(billing(req.account()), req)));
        server.api("GetCallHistory", req -> ok("call_history", page(calls(req.account()), req)));
        server.api("ApplyReward", this::applyReward);
        server.api("InitiateReferral", this::initiateReferral);
        server.api("GetRewardTriggers", req -> ok("reward_triggers", triggers(req.account())));
        server.api("ConfirmReferral", this::confirmReferral);
        StandInServer.Handler fields = server.api("SetPinlessAccountFields", null);
        server.api("SetPinlessAccountFields", req -> setFields(req, fields));
    }

    /**
     * The profile fields: the birthday and the gender are each rewarded the first time they are set. The
     * profile's own handler, where there is one, sets them; otherwise the ones the reward dialogs send are
     * set here (birthday once, gender M or F).
     */
    private Object setFields(Req req, StandInServer.Handler profile) throws Exception {
        Account account = req.account();
        boolean noBirthday = account.profile.get("birthday") == null;
        boolean noGender = account.profile.get("gender") == null;
        Object answer = profile != null ? profile.handle(req) : setRewardFields(req, account);
        if (noBirthday && account.profile.get("birthday") != null) {
            reward(account, "BIRTHDAY");
        }
        if (noGender && account.profile.get("gender") != null) {
            reward(account, "GENDER");
        }
        return answer;
    }

    private Object setRewardFields(Req req, Account account) {
        String birthday = req.param("birthday");
        if (birthday != null && (!birthday.matches("\\d{4}-\\d{2}-\\d{2}") || account.profile.get("birthday") != null)) {
            throw ApiError.user("SH0070", "A birthday is a date (yyyy-MM-dd) and is set once.");
        }
        String gender = req.param("gender");
        if (gender != null && !gender.equals("M") && !gender.equals("F")) {
            throw ApiError.user("SH0071", "Gender is M or F.");
        }
        for (String field : new String[] {"birthday", "gender", "preferred_language"}) {
            if (req.param(field) != null) {
                account.profile.put(field, req.param(field));
            }
        }
        return ok();
    }

    private void catalogue() {
        Map<String, Object> deBundle = product("de_bundle", "BUNDLE", "Germany Bundle", "9.99", "DE");
        deBundle.putAll(fields("credit", "5", "plan_minutes", "300", "bundle_minutes", "300", "bundle_sms", "50",
                "is_featured", true, "description", "300 minutes to Germany and the ##Countries## for 30 days."));
        Map<String, Object> deUnlimited = product("de_unlimited", "UNLIMITED", "Germany Unlimited", "14.99", "DE");
        deUnlimited.put("plan_minutes", "1000");
        Map<String, Object> mxUnlimited = product("mx_unlimited", "UNLIMITED", "Mexico Unlimited", "12.99", "MX");
        mxUnlimited.putAll(fields("plan_minutes", "1000", "is_featured", true));
        Map<String, Object> frRated = product("fr_rated", "RATED", "France 200", "4.99", "FR");
        frRated.putAll(fields("plan_minutes", "200", "is_featured", true));
        Map<String, Object> deCredit = product("de_credit_5", "CREDIT", "$5 Germany credit", "5.00", "DE");
        deCredit.put("credit", "5");
        Map<String, Object> deSms = product("de_sms_100", "SMS", "100 SMS to Germany", "2.99", "DE");
        deSms.put("num_messages", "100");
        countries.add(country("DE", "Germany", true, 0.02f, 0.05f, 0.04f, deBundle, deUnlimited, deCredit, deSms));
        countries.add(country("FR", "France", true, 0.02f, 0.06f, 0.05f, frRated));
        countries.add(country("GH", "Ghana", false, 0.19f, 0.21f, 0.09f, (Map<String, Object>[]) null));
        countries.add(country("GR", "Greece", false, 0.03f, 0.08f, 0.05f));
        countries.add(country("MX", "Mexico", true, 0.01f, 0.03f, 0.04f, mxUnlimited));
        String[] rated = {"AR Argentina", "BR Brazil", "CA Canada", "CN China", "EG Egypt", "IN India", "IT Italy",
                "JP Japan", "KE Kenya", "NG Nigeria", "PL Poland", "ES Spain", "GB United Kingdom", "US United States"};
        for (int i = 0; i < rated.length; i++) {
            // Countries with rates only: no plan serves them.
            countries.add(country(rated[i].substring(0, 2), rated[i].substring(3), false, 0.01f + i / 100f,
                    0.04f + i / 100f, 0.05f, (Map<String, Object>[]) null));
        }
        for (Map<String, Object> c : countries) {
            for (Map<String, Object> p : productsOf(c)) {
                if (Boolean.TRUE.equals(p.get("is_featured"))) {
                    featured.add(p);
                }
            }
        }
        Map<String, Object> credit10 = product("credit_10", "CREDIT", "$10 credit", "10.00", null);
        credit10.put("credit", "10");
        Map<String, Object> credit25 = product("credit_25", "CREDIT", "$25 credit", "25.00", null);
        credit25.put("credit", "25");
        boltOns.put("credit", Arrays.asList(credit10, credit25));
        Map<String, Object> did = product("us_number_30", "DID", "US number, 30 days", "2.99", null);
        did.putAll(fields("did", true, "duration", "30"));
        boltOns.put("did", Arrays.asList(did));
        Map<String, Object> voicemail = product("voicemail_30", "VOICEMAIL", "Voicemail, 30 days", "1.99", null);
        voicemail.putAll(fields("voicemail", "30", "duration", "30"));
        boltOns.put("voicemail", Arrays.asList(voicemail));
        noAds.add(product("no_ads_30", "NOADS", "No ads, 30 days", "0.99", null));
    }

    private static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> product(String id, String type, String title, String rate, String code) {
        return fields("product", id, "android_pid", id, "type", type, "title", title, "rate", rate, "code", code,
                "duration", "30 days");
    }

    @SafeVarargs
    private static Map<String, Object> country(String code, String name, boolean plan, float fixed, float mobile,
            float sms, Map<String, Object>... products) {
        return fields("code", code, "name", name, "country_plan", plan, "include_landline_phones", true,
                "include_mobile_phones", true, "minutes", fields("fixed", fixed, "mobile", mobile, "sms", sms),
                "products", products == null ? null : new ArrayList<>(Arrays.asList(products)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> productsOf(Map<String, Object> country) {
        Object products = country.get("products");
        return products == null ? new ArrayList<>() : (List<Map<String, Object>>) products;
    }

    private List<Object> groups() {
        Map<String, Object> bolt = fields("group", "bolt_ons");
        bolt.putAll(boltOns);
        return Arrays.asList(fields("group", "all_plans", "products", featured, "countries", countries), bolt,
                fields("group", "no_ads", "products", noAds));
    }

    /** The product of the catalogue with this id, or null. */
    public Map<String, Object> product(String id) {
        List<Map<String, Object>> all = new ArrayList<>(noAds);
        boltOns.values().forEach(all::addAll);
        countries.forEach(c -> all.addAll(productsOf(c)));
        return all.stream().filter(p -> p.get("product").equals(id)).findFirst().orElse(null);
    }

    private Map<String, Object> known(String id) {
        Map<String, Object> product = product(id);
        if (product == null) {
            throw ApiError.user("SH0001", "There is no product " + id + ".");
        }
        return product;
    }

    private Object checkAvailability(Req req) {
        Account account = req.account();
        Map<String, Object> product = known(req.required("product"));
        Object plan = account.profile.get("current_plan");
        if (plan instanceof Map && product.get("product").equals(((Map<?, ?>) plan).get("product"))) {
            return ok("available", false, "limit_message", "You already have " + product.get("title") + ".",
                    "warning_message", null);
        }
        String warning = null;
        if (Boolean.TRUE.equals(product.get("did")) && account.profile.get("direct_dial_in") != null) {
            warning = "Your number " + account.profile.get("direct_dial_in") + " will be extended by 30 days.";
        } else if (plan instanceof Map && product.get("plan_minutes") != null) {
            warning = "This plan replaces your current plan " + ((Map<?, ?>) plan).get("short_name") + ".";
        }
        return ok("available", true, "limit_message", null, "warning_message", warning);
    }

    /** The Braintree client token; other partners' tokens are the other handler's, where there is one. */
    private Object partnerToken(Req req, StandInServer.Handler others) throws Exception {
        Account account = req.account();
        if (!"braintree".equals(req.param("partners[0]"))) {
            if (others != null) {
                return others.handle(req);
            }
            throw ApiError.user("SH0002", "The account has no such partner service.");
        }
        return ok("tokens", fields("braintree", fields("token", "client-" + account.userId + "-" + State.token(8))),
                "PUID", account.userId);
    }

    private Object braintreePayment(Req req) {
        Account account = req.account();
        String nonce = req.required("receipt");
        Map<String, Object> product = known(req.required("product"));
        if (!Boolean.FALSE.equals(braintreeNonces.get(nonce))) {
            throw ApiError.user("SH0010", "The payment was not authorised.");
        }
        long cents = Math.round(Double.parseDouble((String) product.get("rate")) * 100);
        if (!String.valueOf(cents).equals(req.param("amount"))) {
            throw ApiError.user("SH0011", "The amount does not match the price of " + product.get("title") + ".");
        }
        braintreeNonces.put(nonce, true);
        credit(account, product, "Braintree");
        Map<String, Object> answer = balances(account, ok("new_balance", account.profile.get("balance")));
        return purchaseFields(account, product, answer);
    }

    private Object googlePayment(Req req) {
        Account account = req.account();
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(req.required("product_id")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw ApiError.user("SH0020", "The purchase data is not valid.");
        }
        String orderId = purchase.has("orderId") ? purchase.get("orderId").getAsString() : "";
        Map<String, Object> order = playPurchases.get(orderId);
        if (order == null || !orderId.equals(req.param("transaction")) || !account.username.equalsIgnoreCase(req.param("product"))
                || !order.get("purchaseToken").equals(purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : null)
                || !order.get("signature").equals(req.param("token"))) {
            throw ApiError.user("SH0021", "Google Play does not know this purchase.");
        }
        if (Boolean.TRUE.equals(order.get("consumed"))) {
            throw ApiError.user("SH0022", "This purchase was already credited.");
        }
        Map<String, Object> product = known((String) order.get("productId"));
        order.put("consumed", true);
        credit(account, product, "Google Play");
        return purchaseFields(account, product, balances(account, ok("new_balance", account.profile.get("balance"))));
    }

    private Map<String, Object> purchaseFields(Account account, Map<String, Object> product, Map<String, Object> answer) {
        for (String key : new String[] {"is_paying", "direct_dial_in", "did_expires", "youmail_info", "noad_info"}) {
            answer.put(key, account.profile.get(key));
        }
        answer.put("info_message", product.get("title") + " was added to your account.");
        return answer;
    }

    /** The account's balances, as the purchase answers carry them. */
    private Map<String, Object> balances(Account account, Map<String, Object> answer) {
        for (String key : new String[] {"balance", "gift_credit", "intl_minutes", "plan_minutes", "free_minutes"}) {
            answer.put(key, number(account, key));
        }
        answer.put("current_plan", account.profile.get("current_plan"));
        answer.put("subscription_plan", account.profile.get("subscription_plan"));
        answer.put("SMS_Bolton_data", account.profile.get("SMS_Bolton_data"));
        return answer;
    }

    private static double number(Account account, String key) {
        Object value = account.profile.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static void add(Account account, String key, Object amount) {
        if (amount != null) {
            account.profile.put(key, number(account, key) + Double.parseDouble(String.valueOf(amount)));
        }
    }

    /** Gives the account what the product holds and records the payment in its billing history. */
    public void credit(Account account, Map<String, Object> product, String paidWith) {
        long now = System.currentTimeMillis() / 1000;
        String type = (String) product.get("type");
        add(account, "balance", product.get("credit"));
        add(account, "plan_minutes", product.get("plan_minutes"));
        if (Arrays.asList("BUNDLE", "UNLIMITED", "RATED").contains(type)) {
            account.profile.put("current_plan", fields("product", product.get("product"), "short_name", product.get("title"),
                    "short_title", product.get("title"), "product_type", type, "expires", String.valueOf(now + 30 * DAY),
                    "minutes", product.get("plan_minutes"), "bundle_credit", product.get("credit"),
                    "bundle_minutes", product.get("bundle_minutes"), "bundle_sms", product.get("bundle_sms"),
                    "plan_country_code", product.get("code")));
        } else if ("SMS".equals(type)) {
            account.profile.put("SMS_Bolton_data", fields("product", product.get("product"), "amount",
                    product.get("num_messages"), "expires", String.valueOf(now + 30 * DAY), "country", product.get("code")));
        } else if ("DID".equals(type)) {
            long from = Math.max(now, account.profile.get("did_expires") instanceof Number
                    ? ((Number) account.profile.get("did_expires")).longValue() : 0);
            account.profile.putIfAbsent("direct_dial_in", didNumber(account));
            account.profile.put("did_expires", from + 30 * DAY);
        } else if ("VOICEMAIL".equals(type)) {
            account.profile.put("youmail_info", fields("plan", product.get("product"), "expires", String.valueOf(now + 30 * DAY)));
        } else if ("NOADS".equals(type)) {
            account.profile.put("noad_info", fields("product", product.get("product"), "expiration", now + 30 * DAY));
            account.profile.put("ad_free", true);
        }
        account.profile.put("is_paying", true);
        billing(account).add(fields("history_epoch", now, "order_id", nextOrder++, "type", paidWith,
                "AMOUNT", product.get("rate"), "description", product.get("title"), "type_code", 1));
    }

    /** A US number of the stand-in's own range, made from the account's id. */
    private static String didNumber(Account account) {
        return "1201555" + String.format("%04d", Integer.parseInt(account.userId) % 10000);
    }

    private Object attachDid(Req req) {
        Account account = req.account();
        if (account.profile.get("direct_dial_in") != null) {
            throw ApiError.user("SH0030", "A number is already attached to your account.");
        }
        if (!Boolean.TRUE.equals(account.profile.get("did_trial_available"))) {
            throw ApiError.user("SH0031", "The free trial number was already used.");
        }
        account.profile.put("direct_dial_in", didNumber(account));
        account.profile.put("did_expires", System.currentTimeMillis() / 1000 + 30 * DAY);
        account.profile.put("did_trial_available", false);
        return ok("direct_dial_in", account.profile.get("direct_dial_in"), "did_expires", account.profile.get("did_expires"),
                "youmail_info", account.profile.get("youmail_info"));
    }

    /** The account's billing history (payments), oldest first. */
    public List<Map<String, Object>> billing(Account account) {
        return billing.computeIfAbsent(account.userId, k -> new ArrayList<>());
    }

    /** The account's call and SMS records as the carrier reports them, oldest first. */
    public List<Map<String, Object>> calls(Account account) {
        return calls.computeIfAbsent(account.userId, k -> new ArrayList<>());
    }

    /** One 1-based page of page_size entries, newest first; empty past the end. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> entries, Req req) {
        int size = Integer.parseInt(req.required("page_size"));
        int ord = Integer.parseInt(req.required("page_ord"));
        if (size < 1 || ord < 1) {
            throw ApiError.user("SH0040", "page_size and page_ord start at 1.");
        }
        List<Map<String, Object>> newest = new ArrayList<>(entries);
        newest.sort(Comparator.comparing((Map<String, Object> e) -> Long.parseLong(String.valueOf(
                e.containsKey("history_epoch") ? e.get("history_epoch") : e.get("history_epoch_pst")))).reversed());
        int from = Math.min(newest.size(), (ord - 1) * size);
        return newest.subList(from, Math.min(newest.size(), from + size));
    }

    /** The rewards already credited to the account. */
    public Set<String> applied(Account account) {
        return applied.computeIfAbsent(account.userId, k -> new LinkedHashSet<>());
    }

    /** Credits a reward once: false when it was credited before. */
    boolean reward(Account account, String name) {
        if (!applied(account).add(name)) {
            return false;
        }
        add(account, "free_minutes", REWARDS.get(name));
        if ("YOUMAIL".equals(name)) {
            account.profile.put("youmail_info", fields("plan", "YOUMAIL", "expires",
                    String.valueOf(System.currentTimeMillis() / 1000 + 30 * DAY)));
        }
        return true;
    }

    private Object applyReward(Req req) {
        Account account = req.account();
        String name = req.required("reward").toUpperCase();
        if (!REWARDS.containsKey(name) || name.startsWith("REFERRAL")) {
            throw ApiError.user("SH0050", "There is no reward " + name + ".");
        }
        if (!reward(account, name)) {
            throw ApiError.user("SH0051", "Reward already applied");
        }
        String message = REWARDS.get(name) > 0
                ? REWARDS.get(name) + " free minutes were added to your account." : "Voicemail was added to your account.";
        return ok("anniversary_message", message, "youmail_info", account.profile.get("youmail_info"));
    }

    private Object triggers(Account account) {
        List<Object> complete = new ArrayList<>();
        List<Object> incomplete = new ArrayList<>();
        for (Map.Entry<String, Integer> reward : REWARDS.entrySet()) {
            boolean done = applied(account).contains(reward.getKey());
            (done ? complete : incomplete).add(fields("reward_type", "minutes", "reward_name", reward.getKey(),
                    "reward_value", reward.getValue(), "reward_date", 0, "count", done ? 1 : 0));
        }
        return fields("complete", complete, "incomplete", incomplete);
    }

    private Object initiateReferral(Req req) {
        return ok("referral_token", referralToken(req.account()));
    }

    /** The account's referral token (one per account, made at its first invite). */
    public String referralToken(Account account) {
        for (Map.Entry<String, String> token : referralTokens.entrySet()) {
            if (token.getValue().equals(account.userId)) {
                return token.getKey();
            }
        }
        String token = State.token(10);
        referralTokens.put(token, account.userId);
        return token;
    }

    private Object confirmReferral(Req req) {
        Account account = req.account();
        String referrerId = referralTokens.get(req.required("referral_token"));
        if (referrerId == null) {
            throw ApiError.user("SH0060", "This invitation is not valid.");
        }
        if (referrerId.equals(account.userId)) {
            throw ApiError.user("SH0061", "You can't accept your own invitation.");
        }
        if (referredBy.containsKey(account.userId)) {
            throw ApiError.user("SH0062", "You have already accepted an invitation.");
        }
        referredBy.put(account.userId, referrerId);
        reward(account, "REFERRAL_REFERRED");
        Account referrer = state.find(a -> a.userId.equals(referrerId));
        add(referrer, "free_minutes", REWARDS.get("REFERRAL_REFERRER"));
        applied(referrer).add("REFERRAL_REFERRER");
        return ok();
    }
}
