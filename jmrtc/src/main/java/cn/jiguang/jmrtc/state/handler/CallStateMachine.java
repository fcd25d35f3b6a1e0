/*
 * Drives one audio or video call through the states uninit, idle, outgoing, incoming, connecting,
 * connected and disconnecting, using messages queued to the state machine. In those messages, what
 * 1 carries a JMSignalingMessage, what 2 carries the state to move to, what 3 asks for an engine
 * reinit and -1 is a state timeout. The public methods check state and login and then build
 * invite, accept or refuse signaling, or they post received signaling and hangups into the queue,
 * where the current state updates the shared callSession and picks the next state. The engine
 * callback feeds media events back in: local video ready marks the call connected, remote video
 * moves connecting to connected, and leaving the channel returns to idle and sends the hangup. The
 * callSession, the isConnected flag and the parked surfaceViews are shared by states, public
 * methods and engine callbacks, and the listener receives every user-facing event.
 */
package cn.jiguang.jmrtc.state.handler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.jmrtc.api.ChannelUidNotification;
import cn.jiguang.jmrtc.api.JMRtcClient;
import cn.jiguang.jmrtc.api.JMRtcErrorCode;
import cn.jiguang.jmrtc.api.JMRtcListener;
import cn.jiguang.jmrtc.api.JMRtcSession;
import cn.jiguang.jmrtc.api.JMRtcSessionStats;
import cn.jiguang.jmrtc.api.JMSignalingMessage;
import cn.jiguang.jmrtc.agora.AgoraEngine;
import cn.jiguang.jmrtc.agora.EngineBridge;
import cn.jiguang.jmrtc.log.Logger;
import cn.jiguang.jmrtc.network.request.engine.EngineInfoRequest;
import cn.jiguang.jmrtc.proto.envelope.RtcEnvelope;
import cn.jiguang.jmrtc.proto.signaling.SignalingInfo;
import cn.jiguang.jmrtc.signaling.SignalingSender;
import cn.jiguang.jmrtc.statemachine.IState;
import cn.jiguang.jmrtc.statemachine.StateMachine;
import cn.jiguang.jmrtc.prefs.ConfigStore;
import cn.jiguang.jmrtc.report.FrameReporter;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;
import cn.jpush.im.android.api.model.UserInfo;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallStateMachine extends StateMachine {

    private static final String            LOG_TAG             = CallStateMachine.class.getSimpleName();
    /**
     * Both permissions must be granted before the engine object is created. Any that are missing
     * are passed to the listener's onPermissionNotGranted, and engine init fails with the
     * permission error code.
     */
    private static final String[]          REQUIRED_PERMISSIONS = {"android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"};

    /**
     * States are kept as fields so that public methods and handlers can test getCurrentState() by
     * identity, as in createInviteMessage. All seven are registered in the constructor.
     */
    private              TimeoutStateHandler uninitState          = new UninitState();
    private              TimeoutStateHandler idleState            = new IdleState();
    private              TimeoutStateHandler outgoingState        = new OutgoingState();
    private              TimeoutStateHandler incomingState        = new IncomingState();
    private              TimeoutStateHandler connectingState      = new ConnectingState();
    private              TimeoutStateHandler connectedState       = new ConnectedState();
    private              TimeoutStateHandler disconnectingState   = new DisconnectingState();

    /**
     * Null until initAgoraEngine succeeds, and set back to null when engine init fails. The media
     * controls below check it, and the connecting and disconnecting states use it without a check
     * because the machine leaves uninit only after it is created.
     */
    private EngineBridge        engine;
    private Context             context;
    private JMRtcListener       listener;
    /**
     * Null before the first invite and again after every entry into idle. It is created from an
     * invite in IdleState and is then read and changed by the states, the create* methods, hangup
     * building and engine callbacks.
     */
    private JMRtcSession        callSession;
    /**
     * Set by onLocalVideoReady and cleared by onLeaveChannel and on entry to idle.
     * DisconnectingState.enter uses it to choose between leaving the engine channel and waiting
     * for onLeaveChannel, or sending the hangup and going idle at once.
     */
    private boolean             isConnected          = false;
    /**
     * Keyed by the engine uid as a decimal string. It holds remote views whose engine uid has no
     * account uid yet, and onChannelUidNotification removes each entry as it delivers it.
     */
    private Map<String, SurfaceView> surfaceViews = new HashMap<>();

    /**
     * Entering uninit calls initEngine, so starting the machine here also starts fetching the
     * engine app id. The listener may therefore get onEngineInitComplete soon after construction.
     */
    public CallStateMachine(Context context, JMRtcListener listener) {
        super("JMRtcStateMachine");

        this.context = context;
        this.listener = listener;

        super.setDebug(false);
        super.addState(uninitState);
        super.addState(idleState);
        super.addState(outgoingState);
        super.addState(incomingState);
        super.addState(connectingState);
        super.addState(connectedState);
        super.addState(disconnectingState);
        super.setInitialState(uninitState);
        super.start();
    }

    /**
     * Posts what 3. UninitState acts on it only while engine is null. Idle has no object in the
     * message and rejects it.
     */
    public void reinit() {
        sendMessage(3);
    }

    /**
     * The media controls here work in any state; they only need an engine object. Without one they
     * log and return false, so false can mean either a refused request or no engine.
     */
    public boolean setLocalVideo(boolean enable) {
        boolean ret = false;
        if (null != engine) {
            ret = engine.enableVideo(enable);
        } else {
            Logger.error(LOG_TAG, "[enableVideo] failed. engine not init .");
        }
        return ret;
    }

    public boolean setLocalAudio(boolean enable) {
        boolean ret = false;
        if (null != engine) {
            ret = engine.enableAudio(enable);
        } else {
            Logger.error(LOG_TAG, "[enableVideo] failed. engine not init .");
        }
        return ret;
    }

    public boolean setSpeakerphone(boolean enable) {
        boolean ret = false;
        if (null != engine) {
            ret = engine.enableSpeakerphone(enable);
        } else {
            Logger.error(LOG_TAG, "[enableVideo] failed. engine not init .");
        }
        return ret;
    }

    /**
     * Same engine check as the other media controls.
     */
    public boolean switchCamera() {
        boolean ret = false;
        if (null != engine) {
            ret = engine.switchCamera();
        } else {
            Logger.error(LOG_TAG, "[switchCamera] failed. engine not init .");
        }
        return ret;
    }

    /**
     * Returns false when no engine exists, which looks the same as video being turned off.
     */
    public boolean isVideoEnabled() {
        boolean ret = false;
        if (null != engine) {
            ret = engine.isVideoEnabled();
        } else {
            Logger.error(LOG_TAG, "[enableVideo] failed. engine not init .");
        }
        return ret;
    }

    /**
     * Destroys the engine object only. It posts no message, changes no state and sends no
     * signaling.
     */
    public void stopEngine() {
        if (null != engine) {
            engine.destroy();
        }
    }

    /**
     * Stops what the call started (frame reports, the session's uid thread), destroys the engine
     * and ends the machine's thread. No signaling is sent and the listener is not called.
     */
    public void release() {
        FrameReporter.getInstance().stop();
        if (null != callSession) {
            callSession.quit();
        }
        stopEngine();
        quit();
    }

    /**
     * The anonymous user-info callbacks read this field when they fire, so a replacement also
     * receives the results of requests already in flight.
     */
    public void setListener(JMRtcListener listener) {
        this.listener = listener;
    }

    /**
     * Builds an invite but does not send it. The checks run in this order: state, media type
     * against state, login, session and media type, invitee count, self-invite, already joined.
     * The first failing check returns its code with a null signalingMessage. Example: in connected
     * with inviting {5} and joined {1 (me), 2}, inviting [7] gives inviting {7, 5}, joined {1, 2}
     * and the session's media type.
     */
    public synchronized CallResult createInviteMessage(List<UserInfo> inviteInfos, JMSignalingMessage.MediaType mediaType) {
        CallResult result = new CallResult();

        //检查状态是否为idle或connected
        if (!(getCurrentState() == idleState || getCurrentState() == connectedState)) {
            Logger.error(LOG_TAG, "cannot start call while state not in idle or connected. current state is " + getCurrentStateName());
            result.code = JMRtcErrorCode.RTC_STATE_ERROR;
            result.message = String.format(JMRtcErrorCode.RTC_STATE_ERROR_DESC, JMSignalingMessage.SignalingType.TYPE_INVITE, getCurrentStateName());
            return result;
        }

        // In connected a media type must not be given, because the invite adds people to the
        // running call and the session's media type is used. In idle the session is null, so the
        // check below requires a media type instead.
        if (getCurrentState() == connectedState && mediaType != null) {
            Logger.error(LOG_TAG, "[createInviteSignalingMessage] can not send call signaling message in connected state");
            result.code = JMRtcErrorCode.RTC_STATE_ERROR;
            result.message = String.format(JMRtcErrorCode.RTC_STATE_ERROR_DESC, "call", getCurrentStateName());
            return result;
        }

        //检查用户是否已经登录sdk
        long myUid = JMRTCInternalUse.getMyUID();
        if (0 == myUid) {
            Logger.error(LOG_TAG, "[createInviteSignalingMessage] send signaling message failed . user not login");
            result.code = 871300;
            result.message = "Have not logged in.";
            return result;
        }

        //没有会话时必须指定媒体类型
        if (null == callSession && null == mediaType) {
            Logger.error(LOG_TAG, "[createInviteSignalingMessage] can not send invite signaling message in idle state");
            result.code = JMRtcErrorCode.RTC_STATE_ERROR;
            result.message = String.format(JMRtcErrorCode.RTC_STATE_ERROR_DESC, JMSignalingMessage.SignalingType.TYPE_INVITE, getCurrentStateName());
            return result;
        }

        //检查邀请uid
        if (null == inviteInfos || inviteInfos.isEmpty() || inviteInfos.size() > 10) {
            Logger.error(LOG_TAG, "[createInviteSignalingMessage] send invite signaling message failed. invalid parameter");
            result.code = 871301;
            result.message = "Invalid parameters.";
            return result;
        }
        for (UserInfo info : inviteInfos) {
            if (info.getUserID() == myUid) {
                Logger.error(LOG_TAG, "[createInviteSignalingMessage] send invite signaling message failed. cannot invite yourself.");
                result.code = JMRtcErrorCode.RTC_INVITE_MYSELF_ERROR;
                result.message = JMRtcErrorCode.RTC_INVITE_MYSELF_ERROR_DESC;
                return result;
            }
        }

        //检查用户是否存在于当前组
        Set<Long> invitingUids = new HashSet<>();
        Set<Long> joinedUids = new HashSet<>();
        // The sender is always listed as joined, so a first invite from idle reports joined {me}.
        joinedUids.add(JMRTCInternalUse.getMyUID());
        for (UserInfo info : inviteInfos) {
            long uid = info.getUserID();
            // Fails on the first invitee who is already a joined member. An invitee who is still
            // pending is not rejected here and simply merges into the set below.
            if (null != callSession && callSession.getJoinedMembers().containsKey(uid)) {
                Logger.error(LOG_TAG, "[createInviteSignalingMessage] send signaling message failed . user " + info.getUserName() + " is already in chat.");
                result.code = JMRtcErrorCode.RTC_INVITE_USER_ALREADY_IN_ERROR;
                result.message = String.format(JMRtcErrorCode.RTC_INVITE_USER_ALREADY_IN_ERROR_DESC, info.getUserName());
                return result;
            }
            invitingUids.add(uid);
        }

        // Pending invitees and joined members of the running call are merged in, so receivers get
        // the complete lists rather than only the new names.
        if (null != callSession) {
            invitingUids.addAll(callSession.getInvitingUids());
            joinedUids.addAll(callSession.getJoinedMembers().keySet());
            mediaType = callSession.getMediaType();
        }

        // Channel key and id are set on the builder only when a session exists.
        result.signalingMessage = buildSignalingMessage(invitingUids, joinedUids, mediaType, JMSignalingMessage.SignalingType.TYPE_INVITE);

        return result;
    }

    /**
     * Valid only in incoming. The session is changed here, moving my uid from inviting to joined,
     * before the returned message is sent or processed. Joined members are added with no engine
     * uid, and onChannelUidNotification fills that in later.
     */
    public synchronized CallResult createAcceptMessage() {
        CallResult result = new CallResult();

        //检查状态是否为incoming
        if (!(getCurrentState() == incomingState)) {
            Logger.error(LOG_TAG, "cannot send accept request while state not in incoming. current state is " + getCurrentStateName());
            result.code = JMRtcErrorCode.RTC_STATE_ERROR;
            result.message = String.format(JMRtcErrorCode.RTC_STATE_ERROR_DESC, JMSignalingMessage.SignalingType.TYPE_ACCEPT, getCurrentStateName());
            return result;
        }

        //检查用户是否和sdk联通
        long myUid = JMRTCInternalUse.getMyUID();
        if (0 == myUid) {
            Logger.error(LOG_TAG, "[sendSignalingMessageToSM] send signaling message failed . myUid is 0");
            result.code = 871300;
            result.message = "Have not logged in.";
            return result;
        }

        // These stay null only without a session. In incoming, IdleState created the session
        // before switching states.
        Set<Long> invitingUids = null;
        Set<Long> joinedUids = null;
        JMSignalingMessage.MediaType mediaType = null;
        if (null != callSession) {
            callSession.removeInvitingUid(myUid);
            invitingUids = callSession.getInvitingUids();
            callSession.addJoinedMembers(Collections.singleton(myUid));

            joinedUids = callSession.getJoinedMembers().keySet();
            mediaType = callSession.getMediaType();
        }

        result.signalingMessage = buildSignalingMessage(invitingUids, joinedUids, mediaType, JMSignalingMessage.SignalingType.TYPE_ACCEPT);

        return result;
    }

    /**
     * Like accept, it is valid only in incoming, but my uid is only dropped from the inviting set
     * and is not added to the joined members.
     */
    public synchronized CallResult createRefuseMessage() {

        CallResult result = new CallResult();

        //检查状态是否为incoming
        if (!(getCurrentState() == incomingState)) {
            Logger.error(LOG_TAG, "cannot send refuse request while state not in incoming. current state is " + getCurrentStateName());
            result.code = JMRtcErrorCode.RTC_STATE_ERROR;
            result.message = String.format(JMRtcErrorCode.RTC_STATE_ERROR_DESC, JMSignalingMessage.SignalingType.TYPE_REFUSE, getCurrentStateName());
            return result;
        }

        //检查用户是否和sdk联通
        long myUid = JMRTCInternalUse.getMyUID();
        if (0 == myUid) {
            Logger.error(LOG_TAG, "[sendHangupSignalingMessage] send signaling message failed . myUid is 0");
            result.code = 871300;
            result.message = "Have not logged in.";
            return result;
        }

        Set<Long> invitingUids = null;
        Set<Long> joinedUids = null;
        JMSignalingMessage.MediaType mediaType = null;
        if (null != callSession) {
            callSession.removeInvitingUid(myUid);

            invitingUids = callSession.getInvitingUids();
            joinedUids = callSession.getJoinedMembers().keySet();
            mediaType = callSession.getMediaType();
        }

        result.signalingMessage = buildSignalingMessage(invitingUids, joinedUids, mediaType, JMSignalingMessage.SignalingType.TYPE_REFUSE);

        return result;
    }

    public JMRtcSession getCallSession() {
        return callSession;
    }

    /**
     * Copies the channel id and key from the raw envelope into the message before queuing it. A
     * parse failure is printed, and the message is still queued with whatever channel data it
     * already had. Unlike onSignalingMessage, it does not drop my own messages.
     */
    public void onSignalingReceived(JMSignalingMessage signalingMessage, ByteString data) {
        try {
            SignalingInfo callInfo = RtcEnvelope.parseFrom(data).getPayload().getSignaling();
            signalingMessage.updateChannelID(callInfo.getChannelId());
            signalingMessage.updateChannelKey(callInfo.getChannelKey().toStringUtf8());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        sendMessage(1, signalingMessage);
    }

    /**
     * The hangup is built on the caller's thread, so buildHangupMessage changes the session before
     * the machine sees the message. The message is posted as what 1. Each active state treats a
     * hangup from my uid as a move to disconnecting, and dispatchHangup later sends this same
     * message together with its callback.
     */
    public void sendHangup(RequestCallback<ByteString> callback) {
        if (getCurrentState() == uninitState || getCurrentState() == idleState) {
            Logger.error(LOG_TAG, "cannot send hangup request while state in uninit or idle. current state is " + getCurrentStateName());
            JMRTCInternalUse.doCompleteCallBackToUser(callback,
                    JMRtcErrorCode.RTC_STATE_ERROR,
                    String.format(JMRtcErrorCode.RTC_STATE_ERROR_DESC, JMSignalingMessage.SignalingType.TYPE_HANGUP, getCurrentStateName()));
        } else {
            //发送挂断消息到state machine
            long myUid = JMRTCInternalUse.getMyUID();
            if (0 == myUid) {//检查用户是否和sdk联通
                Logger.error(LOG_TAG, "[sendHangupSignalingMessage] send signaling message failed . myUid is 0");
                JMRTCInternalUse.doCompleteCallBackToUser(callback,
                        871300,
                        "Have not logged in.");
                return;
            }
            sendMessage(1, buildHangupMessage(callback));
        }
    }

    /**
     * Posts a delayed what-2 move to disconnecting. Uninit rejects it with an uninit error because
     * it accepts only IdleState objects, and idle has no case for what 2.
     */
    public void forceDisconnect(long delay) {
        Logger.debug(LOG_TAG, "[forceToDisconnectingState] delay = " + delay);
        sendMessageDelayed(2, disconnectingState, delay);
    }

    /**
     * Drops echoes of my own signaling so that my own hangup or accept is not handled twice. No
     * channel fields are refilled here.
     */
    public void onSignalingMessage(JMSignalingMessage signalingMessage) {
        if (JMRTCInternalUse.getMyUID() == signalingMessage.getFromUid()) {
            Logger.debug(LOG_TAG, "[onEvent]received a signaling message from my self . abort it");
            return;
        }
        sendMessage(1, signalingMessage);
    }

    /**
     * Synchronized with the block in onRemoteVideoReady, so a surface view parked there cannot
     * slip past this notification. It does nothing without a session.
     */
    public synchronized void onChannelUidNotification(ChannelUidNotification notification) {
        if (null != callSession) {
            Logger.info(LOG_TAG, "[onChannelUidNotificationReceived] joinedMembers = " + callSession.getJoinedMembers());
            Map<Long, Integer> joinedMembers = callSession.getJoinedMembers();
            for (ChannelUidNotification.MemberInfo memberinfo : notification.getMemberInfos()) {
                Logger.info(LOG_TAG, "[onChannelUidNotificationReceived] memberinfo imUid = " + memberinfo.imUid + " memberinfo channelUid = " + memberinfo.channelUid);
                // Only uids that are already joined get their engine uid recorded. Members that
                // are unknown or only invited are not added.
                if (joinedMembers.containsKey(memberinfo.imUid)) {
                    joinedMembers.put(memberinfo.imUid, memberinfo.channelUid);
                }

                // A parked view is removed before the async lookup, so it is delivered at most
                // once. It is delivered even when the imUid was not a joined member.
                if (surfaceViews.containsKey(String.valueOf(memberinfo.channelUid))) {
                    final SurfaceView surfaceView = surfaceViews.get(String.valueOf(memberinfo.channelUid));
                    surfaceViews.remove(String.valueOf(memberinfo.channelUid));

                    Logger.info(LOG_TAG, "[onChannelUidNotificationReceived] find jmessage Uid for agoraUid. agoraUid = " + memberinfo.channelUid + " jmessageUid = " + memberinfo.imUid);

                    JMRTCInternalUse.getUserInfos(Collections.singleton(memberinfo.imUid), new GetUserInfoListCallback() {
                        @Override
                        public void gotResult(int respCode, String respMsg, List<UserInfo> result) {
                            if (0 == respCode && null != result && !result.isEmpty()) {
                                listener.onCallMemberJoin(result.get(0), surfaceView);
                            }
                        }
                    });
                }
            }
            Logger.info(LOG_TAG, "[onChannelUidNotificationReceived] after mergered .  " + callSession.getJoinedMembers());
        }
    }

    /**
     * Channel key and id come from the session when one exists, and the caller supplies the rest.
     */
    private JMSignalingMessage buildSignalingMessage(Set<Long> invitingUids, Set<Long> joinedUids, JMSignalingMessage.MediaType mediaType, JMSignalingMessage.SignalingType signalingType) {

        JMSignalingMessage.Builder builder = new JMSignalingMessage.Builder().setFromUid(JMRTCInternalUse.getMyUID())
                .setMediaType(mediaType).setSignalingType(signalingType).setInvitingUids(invitingUids).setJoinedUids(joinedUids);
        if (null != callSession) {
            builder.setChannelKey(callSession.getChannelKey()).setChannelID(callSession.getChannelId());
        }

        return builder.build();
    }

    /**
     * Removes my uid from both the pending and the joined sets of the session, so the lists sent
     * tell the others who remains. Without a session it produces null lists, a null key and
     * channel id 0.
     */
    private JMSignalingMessage buildHangupMessage(RequestCallback<ByteString> callback) {
        long myUid = JMRTCInternalUse.getMyUID();
        Set<Long> invitingUids = null;
        Set<Long> joinedUids = null;
        JMSignalingMessage.MediaType mediaType = null;
        String channelKey = null;
        long channelId = 0;
        if (null != callSession) {
            callSession.removeInvitingUid(myUid);

            invitingUids = callSession.getInvitingUids();
            // The map key is a Long and uid is autoboxed, so this removes my entry rather than
            // treating the value as an index.
            callSession.getJoinedMembers().remove(myUid);
            joinedUids = callSession.getJoinedMembers().keySet();
            mediaType = callSession.getMediaType();
            channelKey = callSession.getChannelKey();
            channelId = callSession.getChannelId();
        }
        return new JMSignalingMessage.Builder().setFromUid(JMRTCInternalUse.getMyUID())
                .setChannelKey(channelKey).setChannelID(channelId)
                .setMediaType(mediaType).setSignalingType(JMSignalingMessage.SignalingType.TYPE_HANGUP)
                .setInvitingUids(invitingUids).setJoinedUids(joinedUids)
                .setCallback(callback)
                .build();
    }

    /**
     * Sends immediately, with no callback and without going through the message queue. The timeout
     * cancels and the busy replies use it because they must go out while a state handler is still
     * running.
     */
    private void sendSignalingMessage(Set<Long> invitingUids, Set<Long> joinedUids, JMSignalingMessage.MediaType mediaType, JMSignalingMessage.SignalingType signalingType) {
        JMSignalingMessage.Builder builder = new JMSignalingMessage.Builder().setFromUid(JMRTCInternalUse.getMyUID())
                .setMediaType(mediaType).setSignalingType(signalingType).setInvitingUids(invitingUids).setJoinedUids(joinedUids);
        if (null != callSession) {
            builder.setChannelKey(callSession.getChannelKey()).setChannelID(callSession.getChannelId());
        }

        SignalingSender.sendSignalingRequest(builder.build(), null);
    }

    // -1 is the state timeout message
    private void scheduleTimeout(long delay) {
        sendMessageDelayed(-1, delay);
    }

    private void cancelTimeout() {
        removeMessages(-1);
    }

    /**
     * Waits for engine init. Entering the state starts it, and a successful init posts the move to
     * idle.
     */
    private class UninitState extends TimeoutStateHandler {

        /**
         * Stops overlapping initEngine calls from enter and reinit. It is cleared in the fetch
         * callback after the listener has been told.
         */
        boolean isInitializing = false;

        @Override
        public boolean processMessage(Message msg) {
            // The only transition accepted before init is to idle, which is what a successful
            // initEngine posts.
            if (2 == msg.what && msg.obj instanceof IdleState) {
                Logger.debug(LOG_TAG, "[processMessage] received a transit to idle msg in uninit state.");
                transitionTo((IState) msg.obj);
                return true;
            } else if (3 == msg.what && null == engine) {
                Logger.info(LOG_TAG, "reinit engine");
                initEngine();
                return true;
            } else {
                // Signaling that arrives before init finishes, and any transition other than to
                // idle, is rejected here and reported to the listener.
                Logger.warn(LOG_TAG, "receive a message in " + getCurrentStateName() + ". just abort it . msg what is " + msg.what);
                notifyCallError(JMRtcErrorCode.RTC_UNINIT_ERROR, JMRtcErrorCode.RTC_UNINIT_ERROR_DESC);
            }
            return false;
        }

        @Override
        public void enter() {
            super.enter();

            //在未初始化状态的时候自动拉起初始化引擎流程
            initEngine();
        }

        @Override
        public String getStateName() {
            return "uninit";
        }

        private class InitResult {
            int code = JMRtcErrorCode.NO_ERROR;
            String message = JMRtcErrorCode.NO_ERROR_DESC;
        }

        /**
         * Synchronized on this state object, not on the machine. The flow is fetch the app id,
         * create and init the engine, cache the app id, post the move to idle, then report to the
         * listener. When the fetch itself returned a non-zero code, that code and message replace
         * the init result, for example a server error instead of the permission error.
         */
        private synchronized void initEngine() {

            if (isInitializing) {
                return;
            }

            isInitializing = true;

            //1.fetch agora appid
            fetchInfo(new RequestCallback<String>() {

                public void onResult(int respCode, String respMsg, String appid) {
                    Logger.info(LOG_TAG, "[fetchAgoraAppid] respCode = " + respCode + " respMsg = " + respMsg + " info = " + appid);

                    InitResult initResult = new InitResult();
                    // Short-circuits, so no engine is created when the fetch returned no app id.
                    if (!TextUtils.isEmpty(appid) && initAgoraEngine(appid, initResult)) {
                        Logger.info(LOG_TAG, "[initEngine] jmrtc engine init success.");
                        // The app id is cached only after the engine started, so fetchInfo's
                        // cached path returns an id that already worked.
                        ConfigStore.setAgoraAppId(appid);
                        sendMessage(2, idleState);
                    } else {
                        if (0 != respCode) {
                            initResult.code = respCode;
                            initResult.message = respMsg;
                        }
                    }

                    if (null != listener) {
                        listener.onEngineInitComplete(initResult.code, initResult.message);
                    }

                    isInitializing = false;
                }

                @Override
                public void gotResult(int respCode, String respMsg, String info) {
                    onResult(respCode, respMsg, info);
                }
            });
        }

        /**
         * An empty appkey fails synchronously with 872100. Cached engine info is reused unless it
         * is empty or the appkey changed (compared ignoring case); the new appkey is stored, and the
         * old engine info dropped, before the request starts.
         */
        private void fetchInfo(RequestCallback<String> requestCallback) {
            String appkey = JCoreInterface.getAppKey();
            if (TextUtils.isEmpty(appkey)) {
                //callback to user with error.
                if (null != requestCallback) {
                    requestCallback.gotResult(JMRtcErrorCode.INIT_FAIL_APPKEY_EMPTY, JMRtcErrorCode.INIT_FAIL_APPKEY_EMPTY_DESC, null);
                }
                return;
            }

            //check & update appkey
            boolean isAppkeyChange = false;
            if (!appkey.equalsIgnoreCase(ConfigStore.getAppKey())) {
                ConfigStore.setAppKey(appkey);
                ConfigStore.setAgoraAppId(null);
                isAppkeyChange = true;
            }

            boolean isInfoEmpty = TextUtils.isEmpty(ConfigStore.getAgoraAppId());

            Logger.debug(LOG_TAG, "[fetchInfo] isAppkeyChange = " + isAppkeyChange + " isInfoEmpty = " + isInfoEmpty);

            //如果agora appid为空或者appkey有变化，强制更新
            if (isInfoEmpty || isAppkeyChange) {
                //request the info from server
                new EngineInfoRequest(requestCallback).start();
            } else {
                //callback
                if (null != requestCallback) {
                    requestCallback.gotResult(0, "ok", ConfigStore.getAgoraAppId());
                }
            }
        }

        /**
         * The engine is created only when every permission is granted, and the callback is
         * attached only after a successful init. On failure the field goes back to null, which
         * lets a later reinit (what 3) pass the null check in processMessage.
         */
        private boolean initAgoraEngine(String appId, InitResult initResult) {
            boolean isInit = false;

            String[] permissionToRequest = getNotGrantedPermissions(REQUIRED_PERMISSIONS);
            if (0 == permissionToRequest.length) {
                engine = new AgoraEngine(appId);
                isInit = engine.init(context);
                if (isInit) {
                    engine.setCallback(engineCallback);
                } else {
                    engine = null;
                    initResult.code = JMRtcErrorCode.INIT_FAIL_AGORA_INIT_ERROR;
                    initResult.message = JMRtcErrorCode.INIT_FAIL_AGORA_INIT_ERROR_DESC;
                    Logger.error(LOG_TAG, "JMRTC engine init failed . ");
                }
            } else {
                Logger.error(LOG_TAG, "engine init failed . required permission not granted. ");
                initResult.code = JMRtcErrorCode.INIT_ERROR_PERMISSION_NOT_GRANT;
                initResult.message = JMRtcErrorCode.INIT_ERROR_PERMISSION_NOT_GRANT_DESC;
                if (null != listener) {
                    listener.onPermissionNotGranted(permissionToRequest);
                }
            }
            return isInit;
        }

        /**
         * Checks each permission for this process's pid and uid. Missing ones come back in input
         * order, and the array is empty when all are granted.
         */
        private String[] getNotGrantedPermissions(String[] permissions) {
            List<String> permissionsNotGranted = new ArrayList<String>();
            for (String permission : permissions) {
                Logger.info(LOG_TAG, "checkSelfPermission " + permission);
                if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    Logger.error(LOG_TAG, "[checkSelfPermission] permission not granted . permission = " + permission);
                    permissionsNotGranted.add(permission);
                }
                Logger.info(LOG_TAG, "checkSelfPermission  permissionsNotGranted = " + permissionsNotGranted);
            }
            return permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]);
        }
    }

    /**
     * Starts a call from an invite. An invite from my uid moves to outgoing and any other invite
     * moves to incoming. No channel check applies here because there is no session to compare
     * with.
     */
    private class IdleState extends TimeoutStateHandler {
        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "processMessage invoked . cur state = " + getCurrentState() + " msg.what = " + msg.what + " msg.obj = " + msg.obj);
            boolean isProcessed = false;

            // Messages without an object, such as reinit (what 3), are rejected before the switch.
            if (null == msg.obj) {
                Logger.warn(LOG_TAG, "msg.obj is null when receive a signaling message. cur state = " + getCurrentState() + " msg.what = " + msg.what);
                return false;
            }

            switch (msg.what) {
                case 1:
                    JMSignalingMessage signalingMessage = (JMSignalingMessage) msg.obj;
                    if (JMSignalingMessage.SignalingType.TYPE_INVITE == signalingMessage.getSignalingType()) {
                        //从invite信令里生成call session
                        callSession = createCallSession(signalingMessage);

                        //根据信令发送方确定call state $incoming or $outgoing
                        if (JMRTCInternalUse.getMyUID() == signalingMessage.getFromUid()) {
                            transitionTo(outgoingState);
                        } else {
                            transitionTo(incomingState);
                        }
                        isProcessed = true;
                    } else {
                        Logger.warn(LOG_TAG, "received a unSupport message at state " + this + " msg = " + msg.what);
                    }
                    break;
            }

            return isProcessed;
        }

        /**
         * Ends the previous session and resets the connection flag, so each call starts from an
         * empty session. This is reached from timeouts, from disconnecting, and from
         * onLeaveChannel's what-2 message.
         */
        @Override
        public void enter() {
            super.enter();
            //dereference the call session.
            if (null != callSession) {
                callSession.quit();
                callSession = null;
            }
            isConnected = false;
        }

        @Override
        public String getStateName() {
            return "idle";
        }
    }

    /**
     * My invite is out. It waits up to 90 s for an accept, handles more invites for the same
     * channel, and removes people who refuse or hang up.
     */
    private class OutgoingState extends TimeoutStateHandler {
        @Override
        public boolean processMessage(Message msg) {
            //先交给父类处理，未处理时继续
            boolean isProcessed = super.processMessage(msg);
            if (isProcessed) {
                return isProcessed;
            }

            if (null == msg.obj) {
                Logger.warn(LOG_TAG, "msg.obj is null when receive a signaling message. cur state = " + getCurrentState() + " msg.what = " + msg.what);
                return false;
            }

            // Explicit moves from forceDisconnect or engine callbacks are taken before any
            // signaling check.
            if (2 == msg.what) {
                transitionTo((IState) msg.obj);
                return true;
            }

            if (1 == msg.what) {
                JMSignalingMessage signalingMessage = (JMSignalingMessage) msg.obj;

                // Rejects signaling for another channel and answers a foreign invite with busy.
                if (!preSignalingCheck(signalingMessage)) {
                    return false;
                }

                isProcessed = true;
                switch (signalingMessage.getSignalingType()) {
                    case TYPE_INVITE:
                        handleInviteDuringCall(signalingMessage);
                        break;
                    case TYPE_RINGING:
                        Logger.info(LOG_TAG, "[OutgoingState] ringing signaling is ignored in this version");
                        break;
                    // The first accept from anyone moves the call to connecting, after merging its
                    // lists and channel data into the session.
                    case TYPE_ACCEPT: {
                        updateUidsInCallSession(signalingMessage);
                        updateChannelIdInCallSession(signalingMessage);
                        transitionTo(connectingState);
                    }
                    break;
                    case TYPE_BUSY:
                    case TYPE_CANCEL:
                    case TYPE_REFUSE:
                    case TYPE_HANGUP: {
                        // My own end signal disconnects the call. From anyone else, that uid is
                        // removed and the listener is told, and the state stays outgoing.
                        if (JMRTCInternalUse.getMyUID() == signalingMessage.getFromUid()) {
                            transitionTo(disconnectingState);
                        } else {
                            removeUidFromCallSession(signalingMessage.getFromUid(), JMRtcClient.DisconnectReason.getReason(signalingMessage.getSignalingType()));
                        }
                    }
                    break;
                    default: {
                        Logger.warn(LOG_TAG, "received a unSupport message at state " + this + " msg = " + msg.what);
                        isProcessed = false;
                    }
                    break;
                }
            }
            return isProcessed;
        }

        @Override
        public void enter() {
            super.enter();
            //90s outgoing状态超时挂断
            scheduleTimeout(90000L);
            //call back to notify the connection state
            if (null != listener) {
                listener.onCallOutgoing(callSession);
            }
        }

        @Override
        public void exit() {
            super.exit();
            //cancel the timeout message.
            cancelTimeout();
        }

        /**
         * Sends a cancel with the current lists and reports the timeout, then goes straight to
         * idle. Disconnecting is skipped, so onCallDisconnected is not called on this path.
         */
        @Override
        protected void onTimeout() {
            //发送cancel消息，给自己传一个状态变换进idle消息

            super.onTimeout();
            sendSignalingMessage(callSession.getInvitingUids(), callSession.getJoinedMembers().keySet(), callSession.getMediaType(), JMSignalingMessage.SignalingType.TYPE_CANCEL);
            notifyCallError(JMRtcErrorCode.RTC_TIMEOUT_ERROR, String.format(JMRtcErrorCode.RTC_TIMEOUT_ERROR_DESC, getCurrentStateName()));
            transitionTo(idleState);
        }

        @Override
        public String getStateName() {
            return "outgoing";
        }
    }

    /**
     * An invite for me is waiting. It waits up to 60 s for my accept or refuse and tracks other
     * invitees meanwhile.
     */
    private class IncomingState extends TimeoutStateHandler {
        @Override
        public boolean processMessage(Message msg) {
            //先交给父类处理，未处理时继续
            boolean isProcessed = super.processMessage(msg);
            if (isProcessed) {
                return isProcessed;
            }

            if (null == msg.obj) {
                Logger.warn(LOG_TAG, "msg.obj is null when receive a signaling message. cur state = " + getCurrentState() + " msg.what = " + msg.what);
                return false;
            }

            if (2 == msg.what) {
                transitionTo((IState) msg.obj);
                return true;
            }

            if (1 == msg.what) {
                JMSignalingMessage signalingMessage = (JMSignalingMessage) msg.obj;
                if (!preSignalingCheck(signalingMessage)) {
                    return false;
                }
                isProcessed = true;
                switch (signalingMessage.getSignalingType()) {
                    case TYPE_INVITE:
                        handleInviteDuringCall(signalingMessage);
                        break;
                    case TYPE_RINGING:
                        Logger.info(LOG_TAG, "[IncomingState] ringing signaling is ignored in this version");
                        break;
                    case TYPE_ACCEPT: {
                        if (JMRTCInternalUse.getMyUID() == signalingMessage.getFromUid()) {
                            updateChannelIdInCallSession(signalingMessage);
                            transitionTo(connectingState);
                        } else {
                            updateUidsInCallSession(signalingMessage);
                        }
                    }
                    break;
                    case TYPE_BUSY:
                    case TYPE_CANCEL:
                    case TYPE_REFUSE:
                    case TYPE_HANGUP: {
                        // My refuse or hangup leads to disconnecting, where dispatchHangup sends
                        // that same message.
                        if (JMRTCInternalUse.getMyUID() == signalingMessage.getFromUid()) {
                            transitionTo(disconnectingState);
                        } else {
                            removeUidFromCallSession(signalingMessage.getFromUid(), JMRtcClient.DisconnectReason.getReason(signalingMessage.getSignalingType()));
                        }
                    }
                    break;
                    default: {
                        Logger.warn(LOG_TAG, "received a unSupport message at state " + this + " msg = " + msg.what);
                        isProcessed = false;
                    }
                    break;
                }
            }
            return isProcessed;
        }

        @Override
        public void enter() {
            super.enter();
            //60s incoming状态超时挂断
            scheduleTimeout(60000L);
            //call back to notify the connection state
            if (null != listener) {
                listener.onCallInviteReceived(callSession);
            }
        }

        @Override
        public void exit() {
            super.exit();
            //cancel the timeout message.
            cancelTimeout();
        }

        /**
         * Same handling as the outgoing timeout: cancel, timeout error, then straight to idle
         * without onCallDisconnected.
         */
        @Override
        protected void onTimeout() {
            //发送cancel消息，给自己传一个状态变换进idle消息

            super.onTimeout();
            sendSignalingMessage(callSession.getInvitingUids(), callSession.getJoinedMembers().keySet(), callSession.getMediaType(), JMSignalingMessage.SignalingType.TYPE_CANCEL);
            notifyCallError(JMRtcErrorCode.RTC_TIMEOUT_ERROR, String.format(JMRtcErrorCode.RTC_TIMEOUT_ERROR_DESC, getCurrentStateName()));
            transitionTo(idleState);
        }

        @Override
        public String getStateName() {
            return "incoming";
        }
    }

    /**
     * Joining the engine channel. The move to connected comes from onRemoteVideoReady, not from
     * signaling.
     */
    private class ConnectingState extends TimeoutStateHandler {
        @Override
        public boolean processMessage(Message msg) {
            //先交给父类处理，未处理时继续
            boolean isProcessed = super.processMessage(msg);
            if (isProcessed) {
                return isProcessed;
            }

            if (null == msg.obj) {
                Logger.warn(LOG_TAG, "msg.obj is null when receive a signaling message. cur state = " + getCurrentStateName() + " msg.what = " + msg.what);
                return false;
            }

            if (2 == msg.what) {
                transitionTo((IState) msg.obj);
                return true;
            }

            // The object is cast before what is checked, so what 1 is the only other message
            // expected here with a non-null object.
            JMSignalingMessage signalingMessage = (JMSignalingMessage) msg.obj;
            if (!preSignalingCheck(signalingMessage)) {
                return false;
            }

            if (1 == msg.what) {
                isProcessed = true;
                switch (signalingMessage.getSignalingType()) {
                    case TYPE_INVITE:
                        handleInviteDuringCall(signalingMessage);
                        break;
                    case TYPE_RINGING:
                        Logger.info(LOG_TAG, "[IncomingState] ringing signaling is ignored in this version");
                        break;
                    // An accept from another member only merges lists here, because the channel is
                    // already fixed.
                    case TYPE_ACCEPT: {
                        updateUidsInCallSession(signalingMessage);
                    }
                    break;
                    case TYPE_BUSY:
                    case TYPE_CANCEL:
                    case TYPE_REFUSE:
                    case TYPE_HANGUP: {
                        if (JMRTCInternalUse.getMyUID() == signalingMessage.getFromUid()) {
                            transitionTo(disconnectingState);
                        } else {
                            removeUidFromCallSession(signalingMessage.getFromUid(), JMRtcClient.DisconnectReason.getReason(signalingMessage.getSignalingType()));
                        }
                    }
                    break;
                    default: {
                        Logger.warn(LOG_TAG, "received a unSupport message at state " + this + " msg = " + msg.what);
                        isProcessed = false;
                    }
                    break;
                }
            }
            return isProcessed;
        }

        /**
         * engine exists because the machine only leaves uninit after it is created. The channel id
         * is passed as a decimal string. The 30 s timeout covers reaching connected.
         */
        @Override
        public void enter() {
            super.enter();
            //30s connecting状态超时挂断
            scheduleTimeout(30000L);
            //start the connection
            engine.joinChannel(callSession.getChannelKey(),
                    String.valueOf(callSession.getChannelId()),
                    callSession.getMediaType());
        }

        @Override
        public void exit() {
            super.exit();
            //cancel the timeout message.
            cancelTimeout();
        }

        /**
         * Goes to disconnecting rather than idle, because the engine may already have joined. If
         * local video was ready, isConnected makes disconnecting leave the channel first.
         */
        @Override
        protected void onTimeout() {
            //发送cancel消息，给自己传一个状态变换进disconnecting消息

            super.onTimeout();
            sendSignalingMessage(callSession.getInvitingUids(), callSession.getJoinedMembers().keySet(), callSession.getMediaType(), JMSignalingMessage.SignalingType.TYPE_CANCEL);
            notifyCallError(JMRtcErrorCode.RTC_TIMEOUT_ERROR, String.format(JMRtcErrorCode.RTC_TIMEOUT_ERROR_DESC, getCurrentStateName()));
            transitionTo(disconnectingState);
        }

        @Override
        public String getStateName() {
            return "connecting";
        }
    }

    /**
     * The call is up. There is no enter or exit, so no timeout is scheduled and the call lasts
     * until an end signal, a forced move or a lost connection. The base handler is not consulted
     * first, unlike the other active states.
     */
    private class ConnectedState extends TimeoutStateHandler {
        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "processMessage invoked . cur state = " + getCurrentStateName() + " msg.what = " + msg.what + " msg.obj = " + msg.obj);

            if (null == msg.obj) {
                Logger.warn(LOG_TAG, "msg.obj is null when receive a signaling message. cur state = " + getCurrentStateName() + " msg.what = " + msg.what);
                return false;
            }

            boolean isProcessed = true;

            if (2 == msg.what) {
                transitionTo((IState) msg.obj);
                return true;
            }

            if (1 == msg.what) {
                JMSignalingMessage signalingMessage = (JMSignalingMessage) msg.obj;
                if (!preSignalingCheck(signalingMessage)) {
                    return false;
                }
                switch (signalingMessage.getSignalingType()) {
                    case TYPE_INVITE:
                        handleInviteDuringCall(signalingMessage);
                        break;
                    case TYPE_RINGING:
                        Logger.info(LOG_TAG, "[IncomingState] ringing signaling is ignored in this version");
                        break;
                    case TYPE_ACCEPT: {
                        updateUidsInCallSession(signalingMessage);
                    }
                    break;
                    case TYPE_BUSY:
                    case TYPE_CANCEL:
                    case TYPE_REFUSE:
                    case TYPE_HANGUP: {
                        if (JMRTCInternalUse.getMyUID() == signalingMessage.getFromUid()) {
                            transitionTo(disconnectingState);
                        } else {
                            removeUidFromCallSession(signalingMessage.getFromUid(), JMRtcClient.DisconnectReason.getReason(signalingMessage.getSignalingType()));
                        }
                    }
                    break;
                    default: {
                        Logger.warn(LOG_TAG, "received a unSupport message at state " + this + " msg = " + msg.what);
                        isProcessed = false;
                    }
                    break;
                }
            }
            return isProcessed;
        }

        @Override
        public String getStateName() {
            return "connected";
        }
    }

    /**
     * Ends the call. It ignores all signaling and accepts only explicit moves, which in practice
     * are idle from onLeaveChannel or from enter.
     */
    private class DisconnectingState extends TimeoutStateHandler {
        @Override
        public boolean processMessage(Message msg) {
            //先交给父类处理，未处理时继续
            boolean isProcessed = super.processMessage(msg);
            if (isProcessed) {
                return isProcessed;
            }

            isProcessed = false;
            if (2 == msg.what) {
                transitionTo((IState) msg.obj);
                return true;
            }
            Logger.verbose(LOG_TAG, "[Disconnecting] ignore all message when disconnecting. msg = " + msg.obj);

            return isProcessed;
        }

        /**
         * With an engine connection it asks the engine to leave and waits for onLeaveChannel,
         * bounded by 20 s. Otherwise the hangup goes out and the machine moves to idle within the
         * same message.
         */
        @Override
        public void enter() {
            super.enter();
            //20s discnnecting状态超时
            scheduleTimeout(20000L);

            Logger.debug(LOG_TAG, "[DisconnectingState] enter. isConnected flag = " + isConnected);

            if (isConnected) {
                engine.leaveChannel();
            } else {
                //发送hangup message
                dispatchHangup();
                //启动immediate state switch
                transitionTo(idleState);
            }
        }

        @Override
        public void exit() {
            super.exit();
            //cancel the time out message
            cancelTimeout();
            //call back to notify the connection state
            if (null != listener) {
                // Reads whatever message the machine is handling as it leaves. Example: my refuse
                // in incoming leads here, enter goes idle at once, and the reason comes from the
                // refuse. A what-2 move from onLeaveChannel keeps the default hangup reason.
                JMRtcClient.DisconnectReason reason = JMRtcClient.DisconnectReason.hangup;
                Message message = getCurrentMessage();
                if (null != message && 1 == message.what) {
                    JMSignalingMessage signalingMessage = (JMSignalingMessage) message.obj;
                    reason = JMRtcClient.DisconnectReason.getReason(signalingMessage.getSignalingType());
                }
                listener.onCallDisconnected(reason);
            }
        }

        /**
         * The engine did not confirm leaving in time. It reports the error, sends a hangup built
         * fresh because the current message is the timeout, and forces idle.
         */
        @Override
        protected void onTimeout() {
            super.onTimeout();
            notifyCallError(JMRtcErrorCode.RTC_TIMEOUT_ERROR, String.format(JMRtcErrorCode.RTC_TIMEOUT_ERROR_DESC, getCurrentStateName()));
            dispatchHangup();
            transitionTo(idleState);
        }

        @Override
        public String getStateName() {
            return "disconnecting";
        }
    }

    /**
     * When the machine is handling a signaling message, that message is sent as it is, with its
     * own callback. Example: my refuse from createRefuseMessage goes out as the refuse. Otherwise
     * a new hangup with no callback is built, which also removes me from the session.
     */
    private void dispatchHangup() {
        RequestCallback<ByteString> callback = null;
        JMSignalingMessage message;
        Message currentMessage = getCurrentMessage();
        if (null != currentMessage && 1 == currentMessage.what) {
            message = (JMSignalingMessage) currentMessage.obj;
            callback = message.getCallback();
        } else {
            message = buildHangupMessage(null);
        }
        //dispatch the message to server .
        SignalingSender.sendSignalingRequest(message, callback);
    }

    /**
     * Acts only when the invite names uids not yet pending. Example: pending {5} and an invite
     * from 2 listing {5, 7, 8} gives new [7, 8], replaces the pending set and queries users {7, 8,
     * 2}. Assumes a session exists, which holds in every state that calls it.
     */
    private void handleInviteDuringCall(final JMSignalingMessage message) {
        Logger.debug(LOG_TAG, "[inviteReceivedDuringCall]. signalingMessage = " + message + " curState = " + getCurrentStateName());

        //真正新增的邀请数
        final List<Long> newInvitingUids = new ArrayList<>(message.getInvitingUids());
        newInvitingUids.removeAll(callSession.getInvitingUids());

        if (!newInvitingUids.isEmpty()) {
            updateUidsInCallSession(message);

            //get user info and callback
            if (null != listener) {
                //query not cached user from server  and callback to user
                Set<Long> uids2Query = new HashSet<>(newInvitingUids);
                uids2Query.add(message.getFromUid());
                JMRTCInternalUse.getUserInfos(uids2Query, new GetUserInfoListCallback() {
                    @Override
                    public void gotResult(int respCode, String respMsg, List<UserInfo> result) {
                        if (0 == respCode) {
                            UserInfo inviter = null;
                            // The users are read from cache after the query completes, rather than
                            // taken from result, so the inviter and the invitees are picked out
                            // separately.
                            List<UserInfo> fromUidInfo = JMRTCInternalUse.getUserInfosFromCache(Collections.singleton(message.getFromUid()));
                            if (null != fromUidInfo && !fromUidInfo.isEmpty()) {
                                inviter = fromUidInfo.get(0);
                            }
                            List<UserInfo> newlyInvitedUserInfos = JMRTCInternalUse.getUserInfosFromCache(newInvitingUids);
                            // My own re-broadcast invite updates the session but raises no
                            // listener event.
                            if (message.getFromUid() != JMRTCInternalUse.getMyUID()) {
                                listener.onCallOtherUserInvited(inviter, newlyInvitedUserInfos, callSession);
                            }
                        } else {
                            Logger.warn(LOG_TAG, "[inviteReceivedDuringCall] get userinfo failed. can not invoke callback");
                        }
                    }
                });
            }
        }
    }

    /**
     * The pending set is replaced by a copy of the message's, so uids missing from the message
     * drop out, while joined members are only ever merged in. Example: pending {5, 7} and a
     * message with {7} leaves {7}.
     */
    private void updateUidsInCallSession(JMSignalingMessage message) {
        Logger.debug(LOG_TAG, "[updateUidsInCallSession] invitingUids in callSession - " + callSession.getInvitingUids() + " joinedMembers in callSession - " + callSession.getJoinedMembers() + " received signaling message - " + message);
        //update invitingUids and joinedMems
        callSession.setInvitingUids(new HashSet<Long>(message.getInvitingUids()));
        callSession.addJoinedMembers(message.getJoinedUids());
    }

    /**
     * Overwrites the session's channel id and key with the message's, as an accept from the callee
     * or my own accept supplies them.
     */
    private void updateChannelIdInCallSession(JMSignalingMessage message) {
        Logger.debug(LOG_TAG, "[updateChannelIDInCallSession] channelId in session - " + callSession.getChannelId() + " channelKey in callSession - " + callSession.getChannelKey() + " received signaling message - " + message);
        //update channel id and channel key
        callSession.setChannelId(message.getChannelID());
        callSession.setChannelKey(message.getChannelKey());
    }

    /**
     * The listener is told only when the uid was actually in one of the two sets. A later
     * onUserOffline for a user who already hung up finds no mapping and reports nothing.
     */
    private void removeUidFromCallSession(long uid, final JMRtcClient.DisconnectReason reason) {
        Logger.debug(LOG_TAG, "[removeUidFromUidsInCallSession], fromUid = " + uid + " reason = " + reason + " invitingUids = " + callSession.getInvitingUids() + " joinedUids = " + callSession.getJoinedMembers());
        boolean isRemovedFromInvitingUids = callSession.removeInvitingUid(uid);
        boolean isRemovedFromJoinedUids = null != callSession.getJoinedMembers().remove(uid);
        Logger.debug(LOG_TAG, "[removeUidFromUidsInCallSession] removedFromInvitingUids = " + isRemovedFromInvitingUids + "removedFromJoinedUids = " + isRemovedFromJoinedUids + " call session = " + callSession);
        //call back to user
        if ((isRemovedFromInvitingUids || isRemovedFromJoinedUids) && null != listener) {//only when invitingUids or joinMems changed
            //get user info from server and callback
            JMRTCInternalUse.getUserInfos(Collections.singleton(uid), new GetUserInfoListCallback() {
                @Override
                public void gotResult(int respCode, String respMsg, List<UserInfo> result) {
                    if (0 == respCode && null != result && !result.isEmpty()) {
                        listener.onCallMemberOffline(result.get(0), reason);
                    }
                }
            });
        }
    }

    private JMRtcSession createCallSession(JMSignalingMessage inviteSignalingMessage) {
        if (null != inviteSignalingMessage && JMSignalingMessage.SignalingType.TYPE_INVITE == inviteSignalingMessage.getSignalingType()) {
            Logger.debug(LOG_TAG, "[createCallSessionWithInviteSignaling]. inviteSignalingMessage = " + inviteSignalingMessage);
            JMRtcSession newSession = new JMRtcSession(new HashSet<Long>(inviteSignalingMessage.getInvitingUids()), listener);
            newSession.setInviterUid(inviteSignalingMessage.getFromUid());
            newSession.setJoinedMembers(inviteSignalingMessage.getJoinedUids());
            newSession.setMediaType(inviteSignalingMessage.getMediaType());
            newSession.setChannelId(inviteSignalingMessage.getChannelID());
            newSession.setChannelKey(inviteSignalingMessage.getChannelKey());
            if (JMRTCInternalUse.getMyUID() == inviteSignalingMessage.getFromUid()) {
                newSession.setSessionRole(JMRtcSession.SessionRole.inviter);
            } else {
                //如果是被邀请到流程中
                newSession.setSessionRole(JMRtcSession.SessionRole.invited);
            }
            return newSession;
        } else {
            Logger.warn(LOG_TAG, "can not create a call session object from a non-inviting signaling message");
        }
        return null;
    }

    /**
     * With a session, every signal except busy must carry the session's channel id. Busy is
     * exempt, so busy replies are accepted regardless of channel. Without a session every signal
     * passes.
     */
    private boolean preSignalingCheck(JMSignalingMessage signalingMessage) {
        Logger.info(LOG_TAG, "[preSignalingMessageProcessCheck] cur session = " + callSession);
        boolean needCheckChannelId = JMSignalingMessage.SignalingType.TYPE_INVITE == signalingMessage.getSignalingType();
        boolean isBusy = JMSignalingMessage.SignalingType.TYPE_BUSY == signalingMessage.getSignalingType();
        boolean isLegal = true;
        if (null != callSession && !isBusy) {
            isLegal = callSession.getChannelId() == signalingMessage.getChannelID();
        }
        // isLegal is false only when a session exists, so callSession is non-null here. Example: a
        // session on channel 100 with me joined, and an invite for channel 200 listing {me, 9}:
        // the check fails and a busy naming inviting {9} is sent.
        if (!isLegal && needCheckChannelId) {
            //在这里给被邀请人回忙线
            Set<Long> invitedUidSet = new LinkedHashSet<>(signalingMessage.getInvitingUids());
            invitedUidSet.removeAll(callSession.getInvitingUids());
            invitedUidSet.removeAll(callSession.getJoinedMembers().keySet());
            sendSignalingMessage(invitedUidSet, signalingMessage.getJoinedUids(), signalingMessage.getMediaType(), JMSignalingMessage.SignalingType.TYPE_BUSY);
        }
        Logger.verbose(LOG_TAG, "[preSignalingMessageProcessCheck] isLegal = " + isLegal + " signaling = " + signalingMessage);
        return isLegal;
    }

    /**
     * Does nothing when no listener is set.
     */
    private void notifyCallError(int code, String msg) {
        if (null != listener) {
            listener.onCallError(code, msg);
        }
    }

    /**
     * Linear scan comparing each member's engine uid, as a decimal string, with agoraUid. Example:
     * "4321" matches a value of 4321. Members with no engine uid yet are skipped, and null means
     * no mapping. Requires callSession to be non-null.
     */
    private Long findJMessageUid(String agoraUid) {
        Set<Map.Entry<Long, Integer>> entrySet = callSession.getJoinedMembers().entrySet();
        Logger.debug(LOG_TAG, "find jmessage uid from joinedMembers . entry set = " + entrySet + " agora uid = " + agoraUid);
        for (Map.Entry<Long, Integer> entry : entrySet) {
            if (null != entry.getValue() && String.valueOf(entry.getValue()).equals(agoraUid)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Engine events. Some of them post moves to the machine and others update the session or
     * notify the listener directly.
     */
    private EngineBridge.EngineCallback engineCallback = new EngineBridge.EngineCallback() {
        @Override
        public void onLocalVideoReady(String agoraUid, SurfaceView surfaceView) {
            Logger.debug(LOG_TAG, "[onLocalVideoReady] uid = " + agoraUid + " surfaceView = " + surfaceView);
            // Frame reporting starts for the channel before my engine uid is synced to the server.
            // agoraUid must parse as an int.
            FrameReporter.getInstance().start(callSession.getChannelId());

            int myAgoraUid = Integer.parseInt(agoraUid);
            SignalingSender.sendChannelUidSyncRequest(myAgoraUid, callSession.getChannelId(), null);

            // This is where a call is marked connected, so disconnecting will leave the engine
            // channel. The state stays connecting until remote video arrives.
            isConnected = true;

            if (null != listener) {
                listener.onCallConnected(callSession, surfaceView);
            }
        }

        @Override
        public void onLeaveChannel(JMRtcSessionStats stats) {
            Logger.debug(LOG_TAG, "[onLeaveChannel] stats = " + stats.toString());
            FrameReporter.getInstance().stop();

            // The idle move is posted before the hangup is sent. Idle's enter then drops the
            // session and clears isConnected again.
            sendMessage(2, idleState);

            dispatchHangup();

            isConnected = false;

            Logger.debug(LOG_TAG, "send idle transition message to sm.");
        }

        @Override
        public void onRemoteVideoReady(String agoraUid, SurfaceView surfaceView) {
            Logger.verbose(LOG_TAG, "[onRemoteVideoReady] agora uid = " + agoraUid + " surfaceView = " + surfaceView);

            Map<Long, Integer> joinedMems = callSession.getJoinedMembers();
            // More than one joined member means me plus at least one other. Example: joined {1
            // (me), 2} moves connecting to connected. This happens even when no listener is set.
            if (null != joinedMems && joinedMems.size() > 1) {
                if (connectingState == getCurrentState()) {
                    sendMessage(2, connectedState);
                }
            }

            if (null != listener) {
                // When the engine uid is not yet mapped to an account uid, its surface view is
                // parked until onChannelUidNotification delivers it. For example, engine uid
                // "4321" joining first is stored as surfaceViews["4321"], and a later notification
                // {imUid 7, channelUid 4321} reports member 7 with that view.
                // Under the same lock as onChannelUidNotification, so the view is not parked after
                // the notification for it has passed.
                synchronized (CallStateMachine.this) {
                    // A value of null or 0 is treated as no mapping, so the view is parked rather
                    // than reported.
                    Long jmessageUid = findJMessageUid(agoraUid);
                    if (null != jmessageUid && 0 != jmessageUid) {
                        JMRTCInternalUse.getUserInfos(Collections.singleton(jmessageUid), new GetUserInfoListCallback() {
                            @Override
                            public void gotResult(int respCode, String respMsg, List<UserInfo> result) {
                                if (0 == respCode && null != result && !result.isEmpty()) {
                                    listener.onCallMemberJoin(result.get(0), surfaceView);
                                }
                            }
                        });
                    } else {
                        surfaceViews.put(agoraUid, surfaceView);
                    }
                }
            }
        }

        @Override
        public void onUserOffline(String agoraUid) {
            // An unmapped engine uid leaves the session as it is, but the frame reporter still
            // drops that user.
            Long jmessageUid = findJMessageUid(agoraUid);
            Logger.debug(LOG_TAG, "[onUserOffline] agora uid = " + agoraUid + " jmessage uid = " + jmessageUid);
            if (null != jmessageUid && 0 != jmessageUid) {
                removeUidFromCallSession(jmessageUid, JMRtcClient.DisconnectReason.offline);
            }
            FrameReporter.getInstance().removeUser(agoraUid);
        }

        @Override
        public void onConnectionLost() {
            // isConnected is still true, so disconnecting's enter asks the engine to leave the
            // channel.
            sendMessage(2, disconnectingState);
        }

        @Override
        public void onRejoinChannel(String channelId, String agoraUid) {
            Logger.debug(LOG_TAG, "[onRejoinChannel] channel id = " + channelId + " engine uid = " + agoraUid);
        }

        @Override
        public void onRtcStats(JMRtcSessionStats stats) {

        }

        // The first decoded frame and each later size change report the same channel, user, width
        // and height. Both are skipped when no session exists.
        @Override
        public void onFirstRemoteVideoDecoded(String agoraUid, int width, int height) {
            Logger.debug(LOG_TAG, "[onFirstRemoteVideoDecoded] engine uid = " + agoraUid + " width = " + width + " height = " + height);
            if (null != callSession) {
                FrameReporter.getInstance().reportFrame(callSession.getChannelId(), agoraUid, width, height);
            }
        }

        @Override
        public void onVideoSizeChanged(String agoraUid, int width, int height, int rotation) {
            Logger.debug(LOG_TAG, "[onVideoSizeChanged] engine uid = " + agoraUid + " width = " + width + " height = " + height + " rotation = " + rotation);
            if (null != callSession) {
                FrameReporter.getInstance().reportFrame(callSession.getChannelId(), agoraUid, width, height);
            }
        }

        // Muting removes the user from frame reporting. The listener gets both mute and unmute
        // once the engine uid maps to an account.
        @Override
        public void onUserMuteVideo(String agoraUid, boolean muted) {
            //get user info from uid and call back to user
            if (muted) {
                FrameReporter.getInstance().removeUser(agoraUid);
            }

            Long jmessageUid = findJMessageUid(agoraUid);
            Logger.debug(LOG_TAG, "[onUserMuteVideo] agora uid = " + agoraUid + " jmessage uid = " + jmessageUid);
            if (null != jmessageUid && 0 != jmessageUid) {
                if (null != listener) {
                    JMRTCInternalUse.getUserInfos(Collections.singleton(jmessageUid), new GetUserInfoListCallback() {
                        @Override
                        public void gotResult(int respCode, String respMsg, List<UserInfo> result) {
                            if (0 == respCode && null != result && !result.isEmpty()) {
                                UserInfo userInfo = result.get(0);
                                if (null != userInfo) {
                                    listener.onRemoteVideoMuted(userInfo, muted);
                                }
                            }
                        }
                    });
                }
            }
        }

        public void onError(String agoraUid, String errorMsg) {

        }
    };


    /**
     * Result of the create* methods. On success code is NO_ERROR and signalingMessage is set, and
     * on any failed check signalingMessage stays null with the error code and text.
     */
    public static class CallResult {
        public int code = JMRtcErrorCode.NO_ERROR;
        public String message = "Success";
        public JMSignalingMessage signalingMessage = null;
    }
}
