// Stand-in for the app's account server: its calling part (dialing rules, access numbers) and the SIP gateway's server side.
package standin.server;

import static standin.server.StandInServer.ok;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.linphone.core.SipGateway;

/**
 * The stand-in's calling part: the account API's dialing rules, balance, access numbers and the
 * countries one can call (GetDialLogic, GetTSIPBalance, GetAccessString, GetEasyDialAccessNumber,
 * GetSupportedLocalities), and the account
 * server's side of the in-process SIP gateway ({@link SipGateway.Services}): it tells a number
 * from a user, checks the caller's gateway token, offers a call to the callee's device through the
 * push socket, records missed calls and charges answered calls to numbers.
 */
public final class CallsApi implements SipGateway.Services {

    /** One answered call that the server charged. */
    public static final class CallRecord {
        public final String caller;
        public final String destination;
        public final long minutes;
        public final double rate;
        public final double amount;

        CallRecord(String caller, String destination, long minutes, double rate) {
            this.caller = caller;
            this.destination = destination;
            this.minutes = minutes;
            this.rate = rate;
            this.amount = minutes * rate;
        }
    }

    /** Access numbers by country (ISO code): a caller dials one of them, then the destination. */
    public final Map<String, List<String>> accessNumbers = new LinkedHashMap<>();
    /** The access numbers by country that the easy-dial answer hands out for one destination at a time. */
    public final Map<String, List<String>> easyDialNumbers = new LinkedHashMap<>();
    /** How calls go first by country: "Data" (over the app) or "Voice" (through an access number). */
    public final Map<String, List<String>> callingPriority = new LinkedHashMap<>();
    /** Price of a minute by the destination's country calling code. */
    public final Map<String, Double> rates = new LinkedHashMap<>();
    public final List<CallRecord> history = new ArrayList<>();
    /** Missed calls by callee username: the callers, oldest first. */
    public final Map<String, List<String>> missed = new LinkedHashMap<>();
    /** Offers that the server told a device of, by pickup id; canceled ones are removed. */
    public final Map<String, SipGateway.Offer> offers = new LinkedHashMap<>();

    private final StandInServer server;
    private final State state;
    private final Map<Account, String> accessStrings = new LinkedHashMap<>();
    private final Map<Account, String> dialingCountry = new LinkedHashMap<>();

    CallsApi(StandInServer server) {
        this.server = server;
        this.state = server.state;
        accessNumbers.put("US", new ArrayList<>(Arrays.asList("+15550100")));
        accessNumbers.put("GB", new ArrayList<>(Arrays.asList("+445550100")));
        easyDialNumbers.put("US", new ArrayList<>(Arrays.asList("+15550199")));
        easyDialNumbers.put("GB", new ArrayList<>(Arrays.asList("+445550199")));
        callingPriority.put("US", new ArrayList<>(Arrays.asList("Data", "Voice")));
        callingPriority.put("GB", new ArrayList<>(Arrays.asList("Data", "Voice")));
        rates.put("1", 0.01);
        rates.put("44", 0.02);
        server.api("GetDialLogic", this::dialLogic);
        server.api("GetTSIPBalance", this::balance);
        server.api("GetAccessString", this::accessString);
        server.api("GetEasyDialAccessNumber", this::easyDialAccessNumber);
        server.api("GetSupportedLocalities", req -> ok("countries", countries()));
        SipGateway.setServices(this);
    }

    private Object dialLogic(Req req) {
        Account account = req.account();
        String country = req.required("dialing_country_code").toUpperCase(Locale.ROOT);
        req.required("network_type");
        dialingCountry.put(account, country);
        List<String> numbers = accessNumbers.get(country);
        if (numbers == null || numbers.isEmpty()) {
            throw ApiError.user("ND0001", "There are no access numbers in " + country + ".");
        }
        return ok("calling_priority", callingPriority.get(country), "access_num_list", numbers);
    }

    private Object balance(Req req) {
        Account account = req.account();
        return ok("balance", account.profile.get("balance"));
    }

    private Object accessString(Req req) {
        Account account = req.account();
        String iv = State.token(16);
        accessStrings.put(account, iv);
        return ok("access_string", iv);
    }

    /** The dial string for the destination (access number, pause, digits, #), encrypted with the last access string. */
    private Object easyDialAccessNumber(Req req) throws Exception {
        Account account = req.account();
        String destination = req.required("destination_msisdn").replaceAll("[^0-9]", "");
        String iv = accessStrings.remove(account);
        if (iv == null) {
            throw ApiError.user("AN0001", "Ask for an access string first.");
        }
        String country = dialingCountry.containsKey(account) ? dialingCountry.get(account) : "US";
        List<String> numbers = easyDialNumbers.get(country);
        if (numbers == null || numbers.isEmpty() || destination.length() < 7) {
            throw ApiError.user("AN0002", "No access number serves this destination.");
        }
        String dial = numbers.get(0) + "," + destination + "#";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = md5Hex(account.username).getBytes(StandardCharsets.US_ASCII);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(hexToBytes(iv)));
        return ok("access_number_string", toHex(cipher.doFinal(dial.getBytes(StandardCharsets.US_ASCII))));
    }

    /** The countries that can be called: ISO code, English name and calling code (libphonenumber's regions). */
    private static List<Map<String, Object>> countries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Map<String, Object>> list = new ArrayList<>();
        for (String region : new TreeSet<>(util.getSupportedRegions())) {
            Map<String, Object> country = new LinkedHashMap<>();
            country.put("code", region);
            country.put("iso", region);
            country.put("name", new Locale("", region).getDisplayCountry(Locale.ENGLISH));
            country.put("call", Collections.singletonMap("code", "+" + util.getCountryCodeForRegion(region)));
            list.add(country);
        }
        return list;
    }

    // ---- the gateway's questions (SipGateway.Services)

    @Override
    public String resolve(String dialed) {
        Account account = byNumber(dialed);
        return account != null ? account.username : dialed;
    }

    @Override
    public int authorize(String caller, String token, String callee) {
        Account account = state.byUsername(caller);
        return account != null && account.ppsToken.equals(token) ? 0 : 403;
    }

    /** Tells the callee's app of the call through its push socket, as a "voip" server message. */
    @Override
    public boolean offer(SipGateway.Offer offer) {
        Account callee = state.byUsername(offer.callee);
        if (callee == null || server.pps.push(callee, voip(offer, offer.pickup)) == 0) {
            return false;
        }
        synchronized (this) {
            offers.put(offer.pickup, offer);
        }
        return true;
    }

    @Override
    public void cancel(SipGateway.Offer offer) {
        Account callee = state.byUsername(offer.callee);
        synchronized (this) {
            if (offers.remove(offer.pickup) == null) {
                return;
            }
        }
        server.pps.push(callee, voip(offer, "*" + offer.pickup));
    }

    @Override
    public void missed(SipGateway.Offer offer) {
        Account callee = state.byUsername(offer.callee);
        if (callee == null) {
            return;
        }
        synchronized (this) {
            missed.computeIfAbsent(callee.username, k -> new ArrayList<>()).add(offer.caller);
        }
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("from", offer.caller);
        call.put("time", System.currentTimeMillis());
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "missed_call");
        message.put("data", Arrays.asList(call));
        server.pps.push(callee, message);
    }

    /** Charges a call to a number by the started minute and tells the caller's app to refresh its balance. */
    @Override
    public void ended(SipGateway.Ended ended) {
        Account caller = state.byUsername(ended.caller);
        if (caller == null || !ended.dialed.matches("\\+?[0-9]+")) {
            return;
        }
        String digits = ended.dialed.replace("+", "");
        double rate = 0;
        for (Map.Entry<String, Double> entry : rates.entrySet()) {
            if (digits.startsWith(entry.getKey())) {
                rate = entry.getValue();
            }
        }
        CallRecord record = new CallRecord(caller.username, ended.dialed, (ended.seconds + 59) / 60, rate);
        synchronized (state) {
            history.add(record);
            double balance = ((Number) caller.profile.get("balance")).doubleValue();
            caller.profile.put("balance", Math.round((balance - record.amount) * 100) / 100.0);
        }
        server.pps.push(caller, serverMessage("bal", new LinkedHashMap<String, Object>()));
    }

    private Account byNumber(String dialed) {
        if (dialed == null || !dialed.matches("\\+?[0-9]+")) {
            return null;
        }
        String digits = dialed.replace("+", "");
        return state.find(a -> a.profile.get("msisdn") != null
                && digits.equals(String.valueOf(a.profile.get("msisdn")).replace("+", "")));
    }

    private static Map<String, Object> voip(SipGateway.Offer offer, String pickup) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("caller", offer.caller);
        body.put("host", offer.host);
        body.put("pickup", pickup);
        body.put("codecs", offer.codecs);
        body.put("isvideo", offer.video ? "1" : "0");
        return serverMessage("voip", body);
    }

    /** A server message of the push socket: {"type":"adb_sync","data":{"h":kind,"b":body}}. */
    public static Map<String, Object> serverMessage(String kind, Map<String, Object> body) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("h", kind);
        data.put("b", body);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "adb_sync");
        message.put("data", data);
        return message;
    }

    static String md5Hex(String text) throws Exception {
        return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
