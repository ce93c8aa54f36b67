// Stand-in for the provider's SIP gateway that the Cores reach (registrar, call routing, pickup service): in process, no SIP on the wire.
package org.linphone.core;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gateway that every Core of this process registers with and calls through. A registered
 * proxy config binds its identity's user to its Core. An INVITE to a user rings that user's Core
 * (IncomingReceived), or, where the account's server reaches the user's device itself
 * ({@link Services#offer}), waits for the device to pick the call up by an INVITE to *78 with the
 * offer's id (X-PID); a SIP MESSAGE to *declined or *busy with that id refuses it. An INVITE to a
 * user that nobody registered fails with 480, one unanswered for {@link #NO_ANSWER_MS} with 408.
 * The account server's part (who a number is, whether the caller may call, telling the device,
 * missed calls, billing) is asked through {@link Services}; without it every user is rung
 * directly.
 */
public final class SipGateway {

    /** How long the gateway lets a call ring before it gives up (408). */
    public static final long NO_ANSWER_MS = 45000;

    /** What the gateway asks of the account server. */
    public interface Services {
        /** The user that a dialed user or number stands for (the user itself when none). */
        String resolve(String dialed);

        /** 0 when the caller may call, else the SIP status code that refuses the call (403 ...). */
        int authorize(String caller, String token, String callee);

        /** Tells the callee's device of the call; false when the callee has no device to tell. */
        boolean offer(Offer offer);

        /** The offered call is over before anybody picked it up. */
        void cancel(Offer offer);

        /** The call rang unanswered. */
        void missed(Offer offer);

        /** An answered call ended. */
        void ended(Ended ended);
    }

    /** A call as the gateway offers it: who calls whom, through which host, the pickup id. */
    public static final class Offer {
        public final String caller;
        public final String callee;
        public final String host;
        public final String pickup;
        public final String codecs;
        public final boolean video;

        Offer(String caller, String callee, String host, String pickup, String codecs, boolean video) {
            this.caller = caller;
            this.callee = callee;
            this.host = host;
            this.pickup = pickup;
            this.codecs = codecs;
            this.video = video;
        }
    }

    /** An answered call that ended: the parties, what was dialed and how long it was connected. */
    public static final class Ended {
        public final String caller;
        public final String dialed;
        public final String callee;
        public final long seconds;

        Ended(String caller, String dialed, String callee, long seconds) {
            this.caller = caller;
            this.dialed = dialed;
            this.callee = callee;
            this.seconds = seconds;
        }
    }

    private static final class Session {
        final String id;
        final String dialed;
        final Call callerLeg;
        final Offer offer;
        final long ringingSince = SystemClock.elapsedRealtime();
        Call calleeLeg;
        long connectedAt = -1;

        Session(String id, String dialed, Call callerLeg, Offer offer) {
            this.id = id;
            this.dialed = dialed;
            this.callerLeg = callerLeg;
            this.offer = offer;
        }

        Call peer(Call leg) {
            return leg == callerLeg ? calleeLeg : callerLeg;
        }
    }

    private static Services services;
    private static final Map<String, Core> registered = new HashMap<>();
    private static final Map<String, Session> sessions = new LinkedHashMap<>();
    private static int nextId = 1;

    private SipGateway() {
    }

    public static synchronized void setServices(Services s) {
        services = s;
    }

    static synchronized void bind(String user, Core core) {
        if (user != null) {
            registered.put(user.toLowerCase(), core);
        }
    }

    static synchronized void unbind(String user, Core core) {
        if (user != null && registered.get(user.toLowerCase()) == core) {
            registered.remove(user.toLowerCase());
        }
    }

    /** Routes an outgoing leg that has reached OutgoingProgress. */
    static void route(Core core, Call call) {
        String dialed = call.getRemoteAddress().getUsername();
        CallParams params = call.getParams();
        if ("*78".equals(dialed)) {
            pickup(call, params.getCustomHeader("X-PID"));
            return;
        }
        synchronized (SipGateway.class) {
            String caller = core.identityUser();
            String callee = dialed == null ? null : services == null ? dialed : services.resolve(dialed);
            int refused = services == null ? 0 : services.authorize(caller, params.getCustomHeader("X-AuthToken"), callee);
            if (refused != 0) {
                call.fail(refused == 403 ? Reason.Forbidden : Reason.NotAcceptable, refused, refused == 403 ? "Forbidden" : "Refused");
                return;
            }
            Core calleeCore = callee == null ? null : registered.get(callee.toLowerCase());
            if (calleeCore == null) {
                call.fail(Reason.TemporarilyUnavailable, 480, "Temporarily Unavailable");
                return;
            }
            String id = String.valueOf(nextId++);
            Offer offer = new Offer(caller, callee, call.getRemoteAddress().getDomain(), id, core.enabledAudioCodecs(),
                    params.videoEnabled());
            Session session = new Session(id, dialed, call, offer);
            if (services == null || !services.offer(offer)) {
                if (calleeCore.getCallsNb() >= calleeCore.getMaxCalls()) {
                    call.fail(Reason.Busy, 486, "Busy Here");
                    return;
                }
                session.calleeLeg = calleeCore.createIncomingCall(core.identityAddress(), params);
            }
            sessions.put(id, session);
            call.changeState(Call.State.OutgoingRinging, "Ringing");
        }
    }

    /** A device picks an offered call up: its *78 leg and the caller's leg connect. */
    private static synchronized void pickup(Call leg, String pid) {
        Session session = pid == null ? null : sessions.get(pid);
        if (session == null || session.offer == null || session.calleeLeg != null) {
            leg.fail(Reason.NotFound, 404, "Not Found");
            return;
        }
        session.calleeLeg = leg;
        connect(session);
    }

    static synchronized void answer(Call incoming) {
        Session session = find(incoming);
        if (session != null && session.connectedAt < 0) {
            connect(session);
        }
    }

    private static void connect(Session session) {
        PayloadType codec = session.callerLeg.getCore().commonAudioCodec(session.calleeLeg.getCore());
        if (codec == null) {
            sessions.remove(session.id);
            session.callerLeg.fail(Reason.NotAcceptable, 488, "Not Acceptable Here");
            session.calleeLeg.fail(Reason.NotAcceptable, 488, "Not Acceptable Here");
            return;
        }
        session.connectedAt = SystemClock.elapsedRealtime();
        session.calleeLeg.connect(codec);
        session.callerLeg.connect(codec);
    }

    static synchronized void decline(Call incoming, Reason reason) {
        Session session = find(incoming);
        if (session != null && session.connectedAt < 0) {
            sessions.remove(session.id);
            incoming.endByRemote("Declined");
            refuse(session.callerLeg, reason);
        }
    }

    private static void refuse(Call caller, Reason reason) {
        if (reason == Reason.Busy) {
            caller.fail(Reason.Busy, 486, "Busy Here");
        } else {
            caller.fail(Reason.Declined, 603, "Decline");
        }
    }

    /** One leg hung up: the peer leg ends too; an unanswered call is cancelled (or refused by the callee). */
    static synchronized void hangUp(Call leg) {
        Session session = find(leg);
        if (session == null) {
            return;
        }
        sessions.remove(session.id);
        Call peer = session.peer(leg);
        if (session.connectedAt >= 0) {
            peer.endByRemote("Success");
            if (services != null) {
                long seconds = (SystemClock.elapsedRealtime() - session.connectedAt) / 1000;
                services.ended(new Ended(session.offer.caller, session.dialed, session.offer.callee, seconds));
            }
        } else if (leg == session.callerLeg) {
            unanswered(session, "Missed");
        } else {
            refuse(session.callerLeg, Reason.Declined);
        }
    }

    private static void unanswered(Session session, String status) {
        if (session.calleeLeg != null) {
            session.calleeLeg.endByRemote(status);
        }
        if (services != null) {
            services.cancel(session.offer);
            services.missed(session.offer);
        }
    }

    static synchronized void dtmf(Call leg, char dtmf) {
        Session session = find(leg);
        Call peer = session == null ? null : session.peer(leg);
        if (peer != null && session.connectedAt >= 0) {
            peer.getCore().dtmfReceived(peer, dtmf);
        }
    }

    /** A SIP MESSAGE to *declined or *busy refuses the offered call it names (X-PID); false when there is none. */
    static synchronized boolean message(ChatMessage message) {
        String to = message.getToAddress().getUsername();
        if (!"*declined".equals(to) && !"*busy".equals(to)) {
            return true;
        }
        String pid = message.getCustomHeader("X-PID");
        Session session = pid == null ? null : sessions.get(pid);
        if (session == null || session.connectedAt >= 0) {
            return false;
        }
        sessions.remove(session.id);
        if (session.calleeLeg != null) {
            session.calleeLeg.endByRemote("Declined");
        }
        refuse(session.callerLeg, "*busy".equals(to) ? Reason.Busy : Reason.Declined);
        return true;
    }

    /** Gives up on calls that rang unanswered for too long (408). */
    static void tick() {
        List<Session> expired = new ArrayList<>();
        synchronized (SipGateway.class) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
                Session session = it.next();
                if (session.connectedAt < 0 && now - session.ringingSince >= NO_ANSWER_MS) {
                    it.remove();
                    expired.add(session);
                }
            }
            for (Session session : expired) {
                session.callerLeg.fail(Reason.NotAnswered, 408, "Request Timeout");
                unanswered(session, "Missed");
            }
        }
    }

    private static Session find(Call leg) {
        for (Session session : sessions.values()) {
            if (session.callerLeg == leg || session.calleeLeg == leg) {
                return session;
            }
        }
        return null;
    }
}
