// Stand-in for the app's account server: its profile and privacy API.
package standin.server;

import static standin.server.StandInServer.ok;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

/**
 * The stand-in's profile and privacy API (manageintl): profile fields, the profile picture (stored, served at
 * /avatars/&lt;user&gt;/&lt;version&gt;.jpg; GetProfileImage is answered though the app only re-sends it from its
 * retry queue), password change, consents, the view-my-data and forget-me requests, unlinking a social account.
 * Profile fields live in {@link Account#profile} under the names the account info answer carries.
 */
public final class ProfileApi {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** The consents that the server asks every user for: name, title, and which kinds of data each permits. */
    private static final String[][] CONSENTS = {
            {"analytics", "Analytics", "Usage statistics that help us improve the app.", "1", "0", "1"},
            {"advertising", "Advertising", "Events shared with advertising partners.", "0", "1", "0"},
            {"marketing", "Marketing", "News and offers by e-mail and SMS.", "0", "0", "0"}};

    private final StandInServer server;
    private final State state;
    /** Per user id: consent name → status (1 accepted, 0 rejected); a consent not in the map is unanswered. */
    public final Map<String, Map<String, Integer>> consents = new HashMap<>();
    /** Per user id: when (ms) the user asked to be forgotten. */
    public final Map<String, Long> forgetRequests = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();

    ProfileApi(StandInServer server) {
        this.server = server;
        this.state = server.state;
        server.api("SetPinlessAccountFields", this::setFields);
        server.api("SetProfileImage", this::setProfileImage);
        server.api("GetProfileImage", req -> ok("url", avatarUrl(req.account(), true)));
        server.route("GET", "/avatars/(\\d+)/(\\d+)\\.jpg", req -> {
            byte[] image = avatars.get(req.group(1));
            return image != null ? image : new MockResponse().setResponseCode(404);
        });
        server.api("ChangePinlessAccountPassword", this::changePassword);
        server.api("GetUserConsents", req -> ok("consents", consentList(req.account())));
        server.api("SetConsentStatus", this::setConsent);
        server.api("RequestToViewData", this::viewData);
        server.api("RequestToBeForgotten", this::forgetMe);
        server.api("UnlinkSocialAccount", this::unlinkSocial);
    }

    private Object setFields(Req req) {
        Account account = req.account();
        Map<String, Object> changes = new LinkedHashMap<>();
        for (String name : Arrays.asList("first_name", "last_name")) {
            String value = req.param(name);
            if (value != null && value.trim().length() < 2) {
                throw ApiError.user("PR0001", "Name is too short.");
            }
            changes.put(name, value == null ? null : value.trim());
        }
        String email = req.param("email");
        if (email != null) {
            email = email.trim().toLowerCase(Locale.ROOT);
            if (!EMAIL.matcher(email).matches()) {
                throw ApiError.user("PR0002", "This email address is not valid.");
            }
            Account holder = state.byEmail(email);
            if (holder != null && holder != account) {
                throw ApiError.user("PR0003", "This email address is already in use.");
            }
            changes.put("email", email);
        }
        String gender = req.param("gender");
        if (gender != null && !gender.equals("M") && !gender.equals("F")) {
            throw ApiError.user("PR0004", "Gender is M or F.");
        }
        changes.put("gender", gender);
        String birthday = req.param("birthday");
        if (birthday != null) {
            checkBirthday(account, birthday);
            changes.put("birthday", birthday);
        }
        String country = req.param("home_country");
        if (country != null && !Arrays.asList(Locale.getISOCountries()).contains(country.toUpperCase(Locale.ROOT))) {
            throw ApiError.user("PR0007", "Unknown country: " + country);
        }
        changes.put("home_country", country == null ? null : country.toUpperCase(Locale.ROOT));
        String language = req.param("preferred_language");
        if (language != null && !Arrays.asList(Locale.getISOLanguages()).contains(language.toLowerCase(Locale.ROOT))) {
            throw ApiError.user("PR0014", "Unknown language: " + language);
        }
        changes.put("preferred_language", language == null ? null : language.toUpperCase(Locale.ROOT));
        changes.put("city", req.param("new_city"));
        for (String name : Arrays.asList("home_city", "from_location_string", "from_longitude", "from_latitude",
                "residence_location_string", "residence_longitude", "residence_latitude")) {
            changes.put(name, req.param(name));
        }
        changes.values().removeIf(v -> v == null);
        account.profile.putAll(changes);
        return ok();
    }

    private static void checkBirthday(Account account, String birthday) {
        try {
            if (!LocalDate.parse(birthday).isBefore(LocalDate.now())) {
                throw ApiError.user("PR0005", "A birthday lies in the past.");
            }
        } catch (DateTimeParseException e) {
            throw ApiError.user("PR0005", "A birthday is a date (yyyy-MM-dd).");
        }
        if (account.profile.get("birthday") != null) {
            throw ApiError.user("PR0006", "Birthday can only be set once.");
        }
    }

    private Object setProfileImage(Req req) {
        Account account = req.account();
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(req.required("base64_data"));
        } catch (IllegalArgumentException e) {
            throw ApiError.user("PR0008", "The picture is not a JPEG or PNG image.");
        }
        boolean jpeg = image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        boolean png = image.length > 8 && image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        if (!jpeg && !png) {
            throw ApiError.user("PR0008", "The picture is not a JPEG or PNG image.");
        }
        Object version = account.profile.get("profile_picture_id");
        account.profile.put("profile_picture_id", String.valueOf(version == null ? 1 : Integer.parseInt((String) version) + 1));
        avatars.put(account.userId, image);
        account.profile.put("has_profile_pic", 1);
        account.profile.put("profile_image_large", avatarUrl(account, false));
        account.profile.put("profile_image_small", avatarUrl(account, false));
        server.contacts.pictureChanged(account);
        return ok();
    }

    /** The account's stored picture, or null. */
    byte[] picture(Account account) {
        return avatars.get(account.userId);
    }

    private String avatarUrl(Account account, boolean required) {
        if (required && !avatars.containsKey(account.userId)) {
            throw ApiError.user("PR0009", "There is no profile picture.");
        }
        return server.baseUrl() + "/avatars/" + account.userId + "/" + account.profile.get("profile_picture_id") + ".jpg";
    }

    private Object changePassword(Req req) {
        Account account = req.account();
        if (!account.password.equals(req.param("old_password"))) {
            throw ApiError.user("PR0010", "Your current password is incorrect.");
        }
        String password = req.param("new_password");
        if (password == null || password.length() < 6) {
            throw ApiError.user("PR0011", "A password has at least 6 characters.");
        }
        account.password = password;
        return ok();
    }

    private List<Map<String, Object>> consentList(Account account) {
        Map<String, Integer> answered = consents.computeIfAbsent(account.userId, k -> new HashMap<>());
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] c : CONSENTS) {
            Map<String, Object> consent = new LinkedHashMap<>();
            consent.put("name", c[0]);
            consent.put("title", c[1]);
            consent.put("description", c[2]);
            consent.put("url", server.baseUrl() + "/pages/consents/" + c[0]);
            consent.put("status", answered.getOrDefault(c[0], 0));
            consent.put("requiresUpdate", !answered.containsKey(c[0]));
            consent.put("permitsUserProperties", Integer.valueOf(c[3]));
            consent.put("permitsFbEvents", Integer.valueOf(c[4]));
            consent.put("permitsUserEvents", Integer.valueOf(c[5]));
            list.add(consent);
        }
        return list;
    }

    private Object setConsent(Req req) {
        Account account = req.account();
        String name = req.required("consent");
        if (Arrays.stream(CONSENTS).noneMatch(c -> c[0].equals(name))) {
            throw ApiError.user("PR0012", "Unknown consent: " + name);
        }
        consents.computeIfAbsent(account.userId, k -> new HashMap<>()).put(name, "1".equals(req.param("status")) ? 1 : 0);
        return ok();
    }

    private Object viewData(Req req) {
        Account account = req.account();
        if (account.email() == null) {
            return ok("view_response", "There is no email address on file. Your data will be sent once you add one.");
        }
        state.mail(account.email(), "view-data", "username: " + account.username + "\n" + account.profile);
        return ok("view_response", "A copy of your data will be sent to " + account.email() + ".");
    }

    private Object forgetMe(Req req) {
        Account account = req.account();
        forgetRequests.put(account.userId, System.currentTimeMillis());
        if (account.email() != null) {
            state.mail(account.email(), "forget-me", "Your account " + account.username + " will be deleted within 30 days.");
        }
        return ok("forget_response", "Your account and data will be deleted within 30 days.");
    }

    @SuppressWarnings("unchecked")
    private Object unlinkSocial(Req req) {
        Account account = req.account();
        String type = req.required("social_login_type");
        Map<String, Object> linked = (Map<String, Object>) account.profile.get("social_providers");
        if (linked == null || linked.remove(type) == null) {
            throw ApiError.user("PR0013", "This account is not linked to " + type + ".");
        }
        return ok();
    }
}
