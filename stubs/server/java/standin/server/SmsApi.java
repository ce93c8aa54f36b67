// Stand-in for the app's outbound SMS service.
package standin.server;

import static standin.server.StandInServer.ok;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's outbound SMS (messageintl): it keeps every SMS it sends, and one to the number (or username) of
 * another of its accounts reaches that account as the server delivers SMS: an "sms" server message.
 */
public final class SmsApi {

    /** One SMS the server sent. */
    public static final class Sms {
        public final Account from;
        public final String to;
        public final String text;
        public final long time;

        Sms(Account from, String to, String text, long time) {
            this.from = from;
            this.to = to;
            this.text = text;
            this.time = time;
        }
    }

    /** Every SMS sent, oldest first. */
    public final List<Sms> sent = Collections.synchronizedList(new ArrayList<Sms>());
    private final StandInServer server;

    SmsApi(StandInServer server) {
        this.server = server;
        server.api("SendOutboundSMS", this::send);
    }

    private Object send(Req req) {
        Account from = req.account();
        String text = req.required("message").replace("\\n", "\n");
        String number = req.param("contact_msisdn");
        String username = req.param("contact_username");
        Account to = number != null ? server.state.byNumber(number) : server.state.byUsername(username);
        if (number == null && to == null) {
            throw ApiError.user("SM0001", "There is no number to send the SMS to.");
        }
        Sms sms = new Sms(from, number != null ? number : username, text, System.currentTimeMillis());
        sent.add(sms);
        if (to != null && to != from) {
            Object sender = from.profile.get("msisdn") != null ? from.profile.get("msisdn") : from.username;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("from", sender);
            data.put("fromDID", sender);
            data.put("to", to.username);
            data.put("msg", text);
            data.put("format", "text/plain");
            data.put("time", String.valueOf(sms.time));
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("type", "sms");
            message.put("data", data);
            server.pps.deliver(to, message);
        }
        return ok();
    }
}
