// Stand-in for the simplifii framework's task table: the rewards backend request (placeholder host) for each task code.
package simplifii.framework.rest;

import android.net.Uri;

import com.ba.mobile.android.primo.api.ServerHost;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import simplifii.framework.utility.Preferences;

public final class TaskRequests {

    public static final int SIGNUP = 10;
    public static final int VERIFY_OTP = 11;
    public static final int OFFERS = 12;
    public static final int RECHARGE = 13;
    public static final int REDEEMED = 14;
    public static final int TRANSACTIONS = 15;
    public static final int TOKEN = 17;
    public static final int TRANSACTIONS_MORE = 18;
    public static final int BALANCE = 20;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private TaskRequests() {
    }

    // Placeholder host of the rewards backend (primo.server points it at another machine).
    private static String baseUrl() {
        return ServerHost.rewrite("https://api.rewards.example");
    }

    private static String arg(Object[] args, int index) {
        return args.length > index && args[index] != null ? String.valueOf(args[index]) : null;
    }

    private static RequestBody json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return RequestBody.create(JSON, json.toString());
    }

    /**
     * @param args the task arguments after the model class (app UUID first)
     * @return the request, or null for an unknown task code
     */
    public static Request build(int taskCode, Object... args) {
        String appUuid = arg(args, 0);
        Request.Builder builder = new Request.Builder();
        String token = Preferences.getData("user_token", "");
        if (token != null && token.length() > 0) {
            builder.header("x-access-token", token);
        }
        switch (taskCode) {
            case SIGNUP:
                return builder.url(baseUrl() + "/api/v1/signup")
                        .post(json("app_uuid", appUuid, "package", arg(args, 1), "phone", arg(args, 2))).build();
            case VERIFY_OTP:
                return builder.url(baseUrl() + "/api/v1/otp")
                        .post(json("app_uuid", appUuid, "otp", arg(args, 1),
                                "phone", Preferences.getData("Phone", ""))).build();
            case OFFERS:
                return builder.url(baseUrl() + "/api/v1/offers?app_uuid=" + Uri.encode(appUuid)).get().build();
            case RECHARGE:
                return builder.url(baseUrl() + "/api/v1/recharge")
                        .post(json("app_uuid", appUuid, "phone", arg(args, 1))).build();
            case REDEEMED:
                return builder.url(baseUrl() + "/api/v1/redeemed?app_uuid=" + Uri.encode(appUuid)).get().build();
            case TRANSACTIONS:
            case TRANSACTIONS_MORE:
                return builder.url(baseUrl() + "/api/v1/transactions?app_uuid=" + Uri.encode(appUuid)
                        + "&page=" + arg(args, 1)).get().build();
            case TOKEN:
                return builder.url(baseUrl() + "/api/v1/token")
                        .post(json("app_uuid", appUuid, "user_id", Preferences.getData("user_id", ""))).build();
            case BALANCE:
                return builder.url(baseUrl() + "/api/v1/balance?app_uuid=" + Uri.encode(appUuid)).get().build();
            default:
                return null;
        }
    }
}
