/*
 * Plays a second user against the app. It signs up and logs in through the account API over HTTP,
 * then keeps its own Smack connection to ejabberd. It can also open a push WebSocket and share
 * files through the fileshare endpoints. Listener threads append what arrives to inbox or pushes,
 * each guarded by its own list lock, and tests poll these through received, receivedBody and
 * pushed. Outgoing chat messages carry the message_format and markable extensions that format
 * reads back. Both constructors connect at once, so a party can send as soon as it exists, and
 * close disconnects it.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

import standin.server.Account;
import standin.server.Ejabberd;
import standin.server.StandInServer;

/**
 * The other party of a chat: a second account that signs up and logs in on the stand-in over HTTP, as its
 * phone would, and talks to ejabberd with a Smack connection of its own in the app's wire format.
 */
final class OtherParty {

    final Account account;
    final String loginToken;
    /**
     * Connected, logged in and announced as available by the constructor; every send goes through
     * it.
     */
    final XMPPTCPConnection xmpp;
    /** Every server message that reached this party's push socket, oldest first. */
    final List<JsonObject> pushes = new ArrayList<>();
    /** Every message that reached this party, oldest first. */
    final List<Message> inbox = new ArrayList<>();
    private final StandInServer server;
    /**
     * Counter appended to message ids, so two sends within the same millisecond still get
     * different ids.
     */
    private int sent;

    /**
     * Signs up with a fixed password and then logs in with it. Extra profile entries are appended
     * to the same sign-up form. call fails the test if either step is refused.
     */
    OtherParty(StandInServer server, String username, Map<String, String> profile) throws Exception {
        this.server = server;
        FormBody.Builder signUp = new FormBody.Builder().add("username", username).add("password", "other-pw1")
                .add("tos_accepted", "1").add("first_name", "Other").add("last_name", username);
        profile.forEach(signUp::add);
        call("manageintl__CreatePinlessAccount", signUp);
        JsonObject login = call("manageintl__LoginPinlessAccount",
                new FormBody.Builder().add("username", username).add("password", "other-pw1"));
        loginToken = login.get("login_token").getAsString();
        // The server's own Account object is read back by username, which gives the XMPP
        // credentials and tokens used later.
        account = server.state.byUsername(username);
        xmpp = connect(account, "phone");
    }

    /** Another device of an account: its own XMPP session under this resource. */
    OtherParty(StandInServer server, Account account, String resource) throws Exception {
        this.server = server;
        this.account = account;
        this.loginToken = account.loginToken;
        xmpp = connect(account, resource);
    }

    private XMPPTCPConnection connect(Account account, String resource) throws Exception {
        // Connects to ejabberd on the local host under Ejabberd.DOMAIN with TLS required. Presence
        // is not sent automatically; it is sent by hand once login succeeds.
        XMPPTCPConnection xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(Ejabberd.DOMAIN)
                .setHost("127.0.0.1").setResource(resource).setSendPresence(false)
                .setUsernameAndPassword(account.xmppUsername, account.xmppPassword)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        // Every subscription request is accepted automatically, so other users can see this
        // party's presence without an approval step.
        Roster.getInstanceFor(xmpp).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // The listener runs on Smack's threads, so it takes the same inbox lock that received
        // holds. The MESSAGE filter guarantees the cast.
        xmpp.addAsyncStanzaListener(stanza -> {
            synchronized (inbox) {
                inbox.add((Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        // The roster mode and the listener are set before connecting, so nothing that arrives
        // right after login is missed.
        xmpp.connect().login();
        xmpp.sendStanza(new Presence(Presence.Type.available));
        return xmpp;
    }

    /** Sends this party's presence (available with a status and mode, or unavailable). */
    void presence(Presence.Type type, String status, Presence.Mode mode) throws Exception {
        // The number 1 is the presence priority.
        xmpp.sendStanza(new Presence(type, status, 1, mode));
    }

    /** Asks to see another user's presence (a roster subscription). */
    void subscribe(String user) throws Exception {
        Roster.getInstanceFor(xmpp).createEntry(user + "@" + Ejabberd.DOMAIN, user, null);
    }

    /** The status that another user's presence carries now, as this party's roster sees it. */
    String statusOf(String user) {
        return Roster.getInstanceFor(xmpp).getPresence(user + "@" + Ejabberd.DOMAIN).getStatus();
    }

    /** This account's block list as ejabberd holds it (XEP-0191), as XML. */
    String blockList() throws Exception {
        // An anonymous IQ supplies the empty blocklist child of a get request. nextResultOrThrow
        // throws on an error answer or a timeout, and a result is returned as its XML string.
        IQ get = new IQ("blocklist", "urn:xmpp:blocking") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.setEmptyElement();
                return xml;
            }
        };
        get.setType(IQ.Type.get);
        return xmpp.createPacketCollectorAndSend(get).nextResultOrThrow().toXML().toString();
    }

    /** Opens this phone's push socket (subprotocol ppssync, its file-share token) and registers on it; server messages land in {@link #pushes}. */
    void openPushSocket() {
        Request request = new Request.Builder().url(server.baseUrl().replace("http", "ws") + "/")
                .header("Authorization", account.ppsToken).header("Sec-WebSocket-Protocol", "ppssync").build();
        new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, okhttp3.Response response) {
                // Once the socket opens, it names the account in an Iam message before any server
                // message is expected.
                socket.send("{\"type\":\"Iam\",\"wcw_id\":\"7\",\"name\":\"" + account.username + "\",\"wcw_seq\":\"1\"}");
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                // Only messages with a type are acknowledged, by sending back their wcw_seq as
                // wcw_ack, and recorded; all others are ignored.
                if (message.has("type")) {
                    socket.send("{\"wcw_id\":\"7\",\"wcw_ack\":\"" + message.get("wcw_seq").getAsString() + "\"}");
                    synchronized (pushes) {
                        pushes.add(message);
                    }
                }
            }
        });
    }

    /** The first server message of this type that reached the push socket, or null. */
    JsonObject pushed(String type) {
        synchronized (pushes) {
            // Every stored message has a type, because onMessage keeps only those. So the lookup
            // never meets a missing field.
            return pushes.stream().filter(m -> type.equals(m.get("type").getAsString())).findFirst().orElse(null);
        }
    }

    /** Shares a file as the phone does: transfer parameters, upload, recipients, then the chat message that names it; answers its id. */
    String shareFile(String to, String name, byte[] bytes) throws Exception {
        OkHttpClient http = new OkHttpClient();
        // The first step returns the fileId and the URL that the bytes must be uploaded to.
        JsonObject params = json(http, new Request.Builder().url(server.baseUrl() + "/fileshare/transferParams/" + account.username)
                .header("Authorization", account.ppsToken).build());
        String fileId = params.get("fileId").getAsString();
        // The raw bytes are sent in a PUT to that URL, and the response is closed unread.
        http.newCall(new Request.Builder().url(params.get("url").getAsString())
                .put(okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), bytes)).build()).execute().close();
        // The sharing record names the file id, the sender, a single recipient, the file name and
        // the size in bytes.
        String share = "{\"fileId\":\"" + fileId + "\",\"sender\":\"" + account.username + "\",\"recipient\":[\"" + to
                + "\"],\"fileName\":\"" + name + "\",\"fileSize\":" + bytes.length + "}";
        json(http, new Request.Builder().url(server.baseUrl() + "/fileshare/file/").header("Authorization", account.ppsToken)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), share)).build());
        // The chat message carries the file id as its body; that is how the recipient finds the
        // file.
        send(to, "application/file_sharing", fileId);
        return fileId;
    }

    private static JsonObject json(OkHttpClient http, Request request) throws Exception {
        // try-with-resources closes the response after its whole body has been parsed as one JSON
        // object.
        try (okhttp3.Response response = http.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** An account API call as the phone makes it; fails on a refusal. */
    JsonObject call(String method, FormBody.Builder form) throws Exception {
        // The service is the part before "__". "manageintl__LoginPinlessAccount" gives the path
        // /pr/manageintl/3/app/api/manageintl__LoginPinlessAccount. A method without "__" makes
        // substring throw.
        String svc = method.substring(0, method.indexOf("__"));
        Request request = new Request.Builder().url(server.baseUrl() + "/pr/" + svc + "/3/app/api/" + method).post(form.build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // JUnit's fail throws, so a refused answer is never returned.
            if (!answer.get("success").getAsBoolean()) {
                fail(method + " refused: " + answer);
            }
            return answer;
        }
    }

    String jid() {
        return account.xmppUsername + "@" + Ejabberd.DOMAIN;
    }

    /** Sends a chat message in the app's format (message_format + markable); answers its id. */
    String send(String to, String format, String body) throws Exception {
        Message message = new Message(to + "@" + Ejabberd.DOMAIN, Message.Type.chat);
        // The id is the current milliseconds followed by "phone-" and the counter, so the first
        // send ends in "phone-1". messageTime repeats the same milliseconds.
        String time = String.valueOf(System.currentTimeMillis());
        String id = time + "phone-" + (++sent);
        message.setStanzaId(id);
        message.setBody(body);
        DefaultExtensionElement format1 = new DefaultExtensionElement("message_format", "jabber:client");
        format1.setValue("format", format);
        format1.setValue("messageTime", time);
        format1.setValue("messageId", id);
        format1.setValue("type", "chat");
        message.addExtension(format1);
        // Marking the message markable lets the receiver answer it with chat markers such as
        // displayed.
        message.addExtension(new DefaultExtensionElement("markable", "urn:xmpp:chat-markers:0"));
        xmpp.sendStanza(message);
        return id;
    }

    String send(String to, String text) throws Exception {
        return send(to, "text/plain", text);
    }

    /** Tells that this party is typing (a chat state in a normal message). */
    void composing(String to) throws Exception {
        // A normal-type message carrying only the chat state, with no body or message_format.
        Message message = new Message(to + "@" + Ejabberd.DOMAIN, Message.Type.normal);
        message.addExtension(new ChatStateExtension(ChatState.composing));
        xmpp.sendStanza(message);
    }

    /** Sends the chat marker that the message with this id was displayed. */
    void displayed(String to, String id) throws Exception {
        Message message = new Message(to + "@" + Ejabberd.DOMAIN, Message.Type.chat);
        // A hand-written element is needed because the marker must carry the displayed message's
        // id as an attribute.
        message.addExtension(new ExtensionElement() {
            public String getElementName() {
                return "displayed";
            }

            public String getNamespace() {
                return "urn:xmpp:chat-markers:0";
            }

            public CharSequence toXML() {
                return "<displayed xmlns='urn:xmpp:chat-markers:0' id='" + id + "'/>";
            }
        });
        xmpp.sendStanza(message);
    }

    /** The first message received that matches, or null. */
    Message received(Predicate<Message> match) {
        // inbox is in arrival order, so the oldest match wins. Holding the lock keeps the listener
        // from adding to the list while it is being iterated.
        synchronized (inbox) {
            for (Message message : inbox) {
                if (match.test(message)) {
                    return message;
                }
            }
        }
        return null;
    }

    /** The first received message with this body. */
    Message receivedBody(String body) {
        return received(m -> body.equals(m.getBody()));
    }

    /** A value of the message's message_format element (format, messageId ...), or null. */
    static String format(Message message, String name) {
        // Smack keeps an extension with no registered provider as a DefaultExtensionElement, whose
        // child values are read by name. The method returns null when the message has no such
        // element.
        DefaultExtensionElement format = (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        return format == null ? null : format.getValue(name);
    }

    void close() {
        xmpp.disconnect();
    }
}
