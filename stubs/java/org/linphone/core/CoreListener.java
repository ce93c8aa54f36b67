// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

public interface CoreListener {
    void onMessageReceived(Core lc, ChatRoom cr, ChatMessage message);
    void onMessageReceivedUnableDecrypt(Core lc, ChatRoom room, ChatMessage message);
    void onCallStateChanged(Core lc, Call call, Call.State state, String message);
    void onAuthenticationRequested(Core lc, AuthInfo info, AuthMethod method);
    void onCallStatsUpdated(Core lc, Call call, CallStats stats);
    void onNewSubscriptionRequested(Core lc, Friend friend, String url);
    void onNotifyPresenceReceived(Core lc, Friend friend);
    void onDtmfReceived(Core lc, Call call, int dtmf);
    void onTransferStateChanged(Core lc, Call call, Call.State state);
    void onInfoReceived(Core lc, Call call, InfoMessage message);
    void onSubscriptionStateChanged(Core lc, Event ev, SubscriptionState state);
    void onPublishStateChanged(Core lc, Event ev, PublishState state);
    void onGlobalStateChanged(Core lc, GlobalState state, String message);
    void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String message);
    void onConfiguringStatus(Core lc, ConfiguringState status, String message);
    void onNotifyReceived(Core lc, Event ev, String notifiedEvent, Content body);
    void onIsComposingReceived(Core lc, ChatRoom room);
    void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs);
    void onFriendListCreated(Core lc, FriendList list);
    void onFriendListRemoved(Core lc, FriendList list);
    void onNetworkReachable(Core lc, boolean reachable);
    void onNotifyPresenceReceivedForUriOrTel(Core lc, Friend friend, String uriOrTel, PresenceModel presenceModel);
    void onChatRoomStateChanged(Core lc, ChatRoom cr, ChatRoom.State state);
    void onBuddyInfoUpdated(Core lc, Friend friend);
    void onEcCalibrationAudioInit(Core lc);
    void onSubscribeReceived(Core lc, Event ev, String subscribeEvent, Content body);
    void onReferReceived(Core lc, String referTo);
    void onQrcodeFound(Core lc, String result);
    void onCallCreated(Core lc, Call call);
    void onLogCollectionUploadProgressIndication(Core lc, int offset, int total);
    void onVersionUpdateCheckResultReceived(Core lc, VersionUpdateCheckResult result, String version, String url);
    void onEcCalibrationAudioUninit(Core lc);
    void onLogCollectionUploadStateChanged(Core lc, Core.LogCollectionUploadState state, String info);
    void onCallLogUpdated(Core lc, CallLog newcl);
    void onCallEncryptionChanged(Core lc, Call call, boolean mediaEncryptionEnabled, String authenticationToken);
}
