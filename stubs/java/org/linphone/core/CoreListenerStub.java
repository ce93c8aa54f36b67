// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** Every CoreListener callback as a no-op; subclasses override the ones they need. */
public class CoreListenerStub implements CoreListener {
    @Override
    public void onMessageReceived(Core lc, ChatRoom cr, ChatMessage message) {
    }

    @Override
    public void onMessageReceivedUnableDecrypt(Core lc, ChatRoom room, ChatMessage message) {
    }

    @Override
    public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
    }

    @Override
    public void onAuthenticationRequested(Core lc, AuthInfo info, AuthMethod method) {
    }

    @Override
    public void onCallStatsUpdated(Core lc, Call call, CallStats stats) {
    }

    @Override
    public void onNewSubscriptionRequested(Core lc, Friend friend, String url) {
    }

    @Override
    public void onNotifyPresenceReceived(Core lc, Friend friend) {
    }

    @Override
    public void onDtmfReceived(Core lc, Call call, int dtmf) {
    }

    @Override
    public void onTransferStateChanged(Core lc, Call call, Call.State state) {
    }

    @Override
    public void onInfoReceived(Core lc, Call call, InfoMessage message) {
    }

    @Override
    public void onSubscriptionStateChanged(Core lc, Event ev, SubscriptionState state) {
    }

    @Override
    public void onPublishStateChanged(Core lc, Event ev, PublishState state) {
    }

    @Override
    public void onGlobalStateChanged(Core lc, GlobalState state, String message) {
    }

    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String message) {
    }

    @Override
    public void onConfiguringStatus(Core lc, ConfiguringState status, String message) {
    }

    @Override
    public void onNotifyReceived(Core lc, Event ev, String notifiedEvent, Content body) {
    }

    @Override
    public void onIsComposingReceived(Core lc, ChatRoom room) {
    }

    @Override
    public void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs) {
    }

    @Override
    public void onFriendListCreated(Core lc, FriendList list) {
    }

    @Override
    public void onFriendListRemoved(Core lc, FriendList list) {
    }

    @Override
    public void onNetworkReachable(Core lc, boolean reachable) {
    }

    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core lc, Friend friend, String uriOrTel, PresenceModel presenceModel) {
    }

    @Override
    public void onChatRoomStateChanged(Core lc, ChatRoom cr, ChatRoom.State state) {
    }

    @Override
    public void onBuddyInfoUpdated(Core lc, Friend friend) {
    }

    @Override
    public void onEcCalibrationAudioInit(Core lc) {
    }

    @Override
    public void onSubscribeReceived(Core lc, Event ev, String subscribeEvent, Content body) {
    }

    @Override
    public void onReferReceived(Core lc, String referTo) {
    }

    @Override
    public void onQrcodeFound(Core lc, String result) {
    }

    @Override
    public void onCallCreated(Core lc, Call call) {
    }

    @Override
    public void onLogCollectionUploadProgressIndication(Core lc, int offset, int total) {
    }

    @Override
    public void onVersionUpdateCheckResultReceived(Core lc, VersionUpdateCheckResult result, String version, String url) {
    }

    @Override
    public void onEcCalibrationAudioUninit(Core lc) {
    }

    @Override
    public void onLogCollectionUploadStateChanged(Core lc, Core.LogCollectionUploadState state, String info) {
    }

    @Override
    public void onCallLogUpdated(Core lc, CallLog newcl) {
    }

    @Override
    public void onCallEncryptionChanged(Core lc, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {
    }

}
