// Stand-in for the app's account server: a refusal, answered in the app's error shape.
package standin.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A refusal, answered in the app's error shape: success false, user_errors and error_codes. */
public final class ApiError extends RuntimeException {

    final int status;
    final String code;

    private ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** Refused with HTTP 200 and the error shape, as the account API answers a user's mistake. */
    public static ApiError user(String code, String message) {
        return new ApiError(200, code, message);
    }

    /** Refused with an HTTP status (401, 403, 404 ...) and the error shape as body. */
    public static ApiError status(int status, String message) {
        return new ApiError(status, String.valueOf(status), message);
    }

    String body() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", false);
        map.put("user_errors", Collections.singletonList(getMessage()));
        map.put("error_codes", Collections.singletonList(code));
        return new com.google.gson.Gson().toJson(map);
    }
}
