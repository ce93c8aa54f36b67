// Stand-in for the simplifii framework's task executor: sends a task's request and parses the JSON answer into the model class.
package simplifii.framework.rest;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import simplifii.framework.utility.JsonUtil;

public final class TaskExecutor {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private TaskExecutor() {
    }

    /**
     * Blocking; call off the main thread.
     *
     * @return the parsed answer (the body text without a model class), or null on any failure
     */
    public static Object run(int taskCode, Class<?> type, Object... args) {
        Request request = TaskRequests.build(taskCode, args);
        if (request == null) {
            return null;
        }
        try (Response response = CLIENT.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : null;
            if (body == null) {
                return null;
            }
            return type != null ? parse(type, body) : body;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object parse(Class<?> type, String json) throws Exception {
        try {
            Method parser = type.getMethod("parseJson", String.class);
            if (Modifier.isStatic(parser.getModifiers())) {
                return parser.invoke(null, json);
            }
        } catch (NoSuchMethodException ignored) {
        }
        return JsonUtil.parseJson(json, type);
    }
}
