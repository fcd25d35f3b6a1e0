/*
 * Public entry point for calls: a lazily created singleton that forwards its work to one
 * CallStateMachine. initEngine builds that machine and registers for IM events. Before that, and
 * after releaseEngine, operations fail locally with a log line, a false or null return, or the
 * not-initialised code on the callback. The call control methods ask the machine for a signaling
 * message, send it with SignalingSender, feed a successful response back to the machine and report
 * the status to the caller. Incoming IM events are decoded from a protobuf envelope into
 * JMSignalingMessage or ChannelUidNotification objects and handed to the machine; a login state
 * change forces a disconnect.
 */
package cn.jiguang.jmrtc.api;

import cn.jiguang.jmrtc.log.Logger;
import cn.jiguang.jmrtc.prefs.ConfigStore;
import cn.jiguang.jmrtc.proto.RtcMessages.ChannelMemberInfo;
import cn.jiguang.jmrtc.proto.RtcMessages.ChannelUidInfo;
import cn.jiguang.jmrtc.proto.signaling.SignalingInfo;
import cn.jiguang.jmrtc.proto.envelope.RtcEnvelope;
import cn.jiguang.jmrtc.signaling.SignalingSender;
import cn.jiguang.jmrtc.state.handler.CallStateMachine;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;
import cn.jpush.im.android.api.jmrtc.JMRtcNotificationEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.HashSet;
import java.util.List;

public class JMRtcClient {
    private static final String TAG = JMRtcClient.class.getSimpleName();

    /**
     * Created on the first getInstance; the synchronized accessor makes concurrent first calls
     * share one object.
     */
    private static JMRtcClient instance;

    /**
     * Null before initEngine and after releaseEngine; each public operation checks it first.
     */
    private CallStateMachine stateMachine;

    private JMRtcClient() {

    }

    public static synchronized JMRtcClient getInstance() {
        if(null == instance) {
            instance = new JMRtcClient();
        }
        return instance;
    }

    /**
     * jmrtc 引擎初始化
     * @param listener 状态监听回调.
     */
    public synchronized void initEngine(JMRtcListener listener) {
        // Requires the IM SDK's application context. If that is null, nothing is created and no
        // error is reported, so later calls keep failing as not initialised. When a machine
        // already exists, a repeat call only replaces the listener and keeps the current
        // configuration and event registration.
        if (null == stateMachine && null != JMRTCInternalUse.getApplicationContext()) {
            ConfigStore.init(JMRTCInternalUse.getApplicationContext());
            stateMachine = new CallStateMachine(JMRTCInternalUse.getApplicationContext(), listener);
            // Registration is undone in releaseEngine before the machine is released.
            JMessageClient.registerEventReceiver(this);
        } else if (null != stateMachine) {
            stateMachine.setListener(listener);
        }
    }

    /**
     * 重新初始化 jmrtc .
     */
    public void reinitEngine() {
        if (null != stateMachine) {
            stateMachine.reinit();
        } else {
            Logger.warnDetail(TAG, "reinit engine failed . should init engine first.");
        }
    }

    /**
     * 释放jmrtc 引擎 .
     */
    public void releaseEngine() {
        if (null != stateMachine) {
            JMessageClient.unRegisterEventReceiver(this);
            stateMachine.release();
            // Clearing the field lets a later initEngine create a new machine and initialise
            // ConfigStore again.
            stateMachine = null;
        }
    }

    /**
     * 视频流发送开关 .
     * @param enable 是否开启视频流 .
     * @return true 操作成功 ， false 操作失败.
     */
    public boolean enableVideo(boolean enable) {
        if (null == stateMachine) {
            Logger.error(TAG, "[enableVideo] failed. should init engine first." );
            return false;
        }
        return stateMachine.setLocalVideo(enable);
    }

    /**
     * 语音流发送开关 .
     * @param enable 是否开启语音流 .
     * @return true 操作成功 ， false 操作失败.
     */
    public boolean enableAudio(boolean enable) {
        if (null == stateMachine) {
            Logger.error(TAG, "[enableAudio] failed. should init engine first." );
            return false;
        }
        return stateMachine.setLocalAudio(enable);
    }

    /**
     * 扬声器开关 .
     * @param enable 是否开启扬声器 .
     * @return true 操作成功 ， false 操作失败.
     */
    public boolean enableSpeakerphone(boolean enable) {
        if (null == stateMachine) {
            Logger.error(TAG, "[enableSpeakerphone] failed. should init engine first." );
            return false;
        }
        return stateMachine.setSpeakerphone(enable);
    }

    /**
     * 切换前后置摄像头
     * @return true 操作成功， false 操作失败.
     */
    public boolean switchCamera() {
        if (null == stateMachine) {
            Logger.error(TAG, "[switchCamera] failed. should init engine first." );
            return false;
        }
        return stateMachine.switchCamera();
    }

    /**
     * 视频清晰度设置 .
     * @param videoProfile enum中的视频清晰度 .
     */
    public void setVideoProfile(VideoProfile videoProfile) {
        if (null == stateMachine) {
            Logger.error(TAG, "[setVideoProfile] failed. should init engine first." );
            return;
        }

        Logger.infoDetail(TAG, "[setVideoProfile] videoProfile = " + videoProfile);
        if(null != videoProfile){
            // The profile is only persisted through ConfigStore; AgoraEngine reads it when it
            // enters video mode at the next join. A null profile is logged and otherwise ignored.
            ConfigStore.setVideoProfile(videoProfile.getRealProfile());
        }
    }

    /**
     * 视频清晰度获取 .
     * @return 视频清晰度 .
     */
    public VideoProfile getVideoProfile() {
        if (null == stateMachine) {
            Logger.error(TAG, "[getVideoProfile] failed. should init engine first." );
            return null;
        }
        // Returns null when the stored code is not one of the four VideoProfile values.
        return VideoProfile.valueOf(ConfigStore.getVideoProfile());
    }

    /**
     * 获取当前会话.
     * @return session or null
     */
    public JMRtcSession getSession() {
        if (null == stateMachine) {
            Logger.error(TAG, "[getSession] failed. should init engine first." );
            return null;
        }
        return stateMachine.getCallSession();
    }

    public void call(List<UserInfo> userList, JMSignalingMessage.MediaType mediaType, BasicCallback callback){
        if (null == stateMachine) {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT_DESC);
            return;
        }

        // A null media type is rejected here, before any state change. invite calls createInviteMessage with
        // a null media type instead.
        if(null == mediaType) {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, 871301, "Invalid parameters.");
            return;
        }

        // Held in a final local so the response reaches the machine that built the message, even
        // if releaseEngine clears the field while the request is in flight.
        final CallStateMachine machine = stateMachine;
        final CallStateMachine.CallResult result = machine.createInviteMessage(userList, mediaType);
        // A null message means the machine would not build one in its current state; its code and
        // message go straight to the callback and no request is sent.
        if (null != result.signalingMessage) {
            SignalingSender.sendSignalingRequest(result.signalingMessage, new RequestCallback<ByteString>() {
                @Override
                public void gotResult(int status, String desc, ByteString response) {
                    // Only status 0 advances the machine; the callback receives the server's
                    // status and description in both cases.
                    if (0 == status) {
                        machine.onSignalingReceived(result.signalingMessage, response);
                    }
                    JMRTCInternalUse.doCompleteCallBackToUser(callback, status, desc);
                }
            });
        } else {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, result.code, result.message);
        }
    }

    /**
     * 邀请其他人加入已经进行了的通话 .
     * @param userList 用户列表 .
     * @param callback 回调 .
     */
    public void invite(List<UserInfo> userList, BasicCallback callback) {
        if (null == stateMachine) {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT_DESC);
            return;
        }

        final CallStateMachine machine = stateMachine;
        // Uses the same build, send, feed-back-on-0 and report flow as call.
        final CallStateMachine.CallResult result = machine.createInviteMessage(userList, null);
        if (null != result.signalingMessage) {
            SignalingSender.sendSignalingRequest(result.signalingMessage, new RequestCallback<ByteString>() {
                @Override
                public void gotResult(int status, String desc, ByteString response) {
                    if (0 == status) {
                        machine.onSignalingReceived(result.signalingMessage, response);
                    }
                    JMRTCInternalUse.doCompleteCallBackToUser(callback, status, desc);
                }
            });
        } else {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, result.code, result.message);
        }
    }

    /**
     * 接听 .
     * @param callback 接听后的回调 .
     */
    public void accept(BasicCallback callback) {
        if (null == stateMachine) {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT_DESC);
            return;
        }

        final CallStateMachine machine = stateMachine;
        // Same flow as call; accept and refuse differ only in which message the machine builds.
        final CallStateMachine.CallResult result = machine.createAcceptMessage();
        if (null != result.signalingMessage) {
            SignalingSender.sendSignalingRequest(result.signalingMessage, new RequestCallback<ByteString>() {
                @Override
                public void gotResult(int status, String desc, ByteString response) {
                    if (0 == status) {
                        machine.onSignalingReceived(result.signalingMessage, response);
                    }
                    JMRTCInternalUse.doCompleteCallBackToUser(callback, status, desc);
                }
            });
        } else {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, result.code, result.message);
        }
    }

    /**
     * 拒接 .
     * @param callback 拒接后的回调 .
     */
    public void refuse(BasicCallback callback) {
        if (null == stateMachine) {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT_DESC);
            return;
        }

        final CallStateMachine machine = stateMachine;
        final CallStateMachine.CallResult result = machine.createRefuseMessage();
        if (null != result.signalingMessage) {
            SignalingSender.sendSignalingRequest(result.signalingMessage, new RequestCallback<ByteString>() {
                @Override
                public void gotResult(int status, String desc, ByteString response) {
                    if (0 == status) {
                        machine.onSignalingReceived(result.signalingMessage, response);
                    }
                    JMRTCInternalUse.doCompleteCallBackToUser(callback, status, desc);
                }
            });
        } else {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, result.code, result.message);
        }
    }

    /**
     * 主动断开 .
     * @param callback 挂断后的回调 .
     */
    public void hangup(BasicCallback callback) {
        if (null == stateMachine) {
            JMRTCInternalUse.doCompleteCallBackToUser(callback, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT, JMRtcErrorCode.LOCAL_HAVE_NOT_INIT_DESC);
            return;
        }

        // The machine builds and sends the hangup itself; this callback only relays the status and
        // description.
        stateMachine.sendHangup(new RequestCallback<ByteString>() {
            @Override
            public void gotResult(int status, String desc, ByteString response) {
                JMRTCInternalUse.doCompleteCallBackToUser(callback, status, desc);
            }
        });
    }

    /**
     * The uid lists become HashSets, so duplicates collapse: [7, 7, 9] becomes {7, 9}. The channel
     * key bytes are decoded as UTF-8, and the signaling and media types are mapped by their
     * protobuf enum numbers. If the machine has been released, the message is still built, then
     * dropped.
     */
    private void onSignalingMessageReceived(RtcEnvelope envelope) {
        SignalingInfo signalingInfo = envelope.getPayload().getSignaling();
        JMSignalingMessage message = new JMSignalingMessage.Builder()
                .setInvitingUids(new HashSet<Long>(signalingInfo.getInvitingUidsList()))
                .setJoinedUids(new HashSet<Long>(signalingInfo.getJoinedUidsList()))
                .setChannelKey(signalingInfo.getChannelKey().toStringUtf8())
                .setChannelID(signalingInfo.getChannelId())
                .setSignalingType(JMSignalingMessage.SignalingType.valueOf(signalingInfo.getSignalingType().getNumber()))
                .setFromUid(signalingInfo.getFromUid())
                .setMediaType(JMSignalingMessage.MediaType.valueOf(signalingInfo.getMediaType().getNumber()))
                .build();
        Logger.debugDetail(TAG, "[onSignalingMessageReceived] signaling message event received. event= " + message);
        if (null != stateMachine) {
            stateMachine.onSignalingMessage(message);
        }
    }

    private void onChannelUidNotificationMessageReceived(RtcEnvelope envelope) {
        ChannelUidInfo channelUidInfo = envelope.getPayload().getChannelUidInfo();
        ChannelUidNotification channelUidNotification = new ChannelUidNotification(channelUidInfo.getChannelId());
        // Members are copied in the order the protobuf lists them.
        for(ChannelMemberInfo member : channelUidInfo.getMemberInfosList()) {
            channelUidNotification.addMemberInfo(member.getImUid(), member.getChannelUid());
        }
        Logger.debugDetail(TAG, "[onChannelUidNotificationMessageReceived] channelUidNotification event received. notification = " + channelUidInfo);
        if (null != stateMachine) {
            stateMachine.onChannelUidNotification(channelUidNotification);
        }
    }

    /**
     * offline has no signaling type, so getReason maps a null type to it.
     */
    public enum DisconnectReason {
        offline(null),      // 断线
        hangup(JMSignalingMessage.SignalingType.TYPE_HANGUP), // 挂断
        refuse(JMSignalingMessage.SignalingType.TYPE_REFUSE), // 拒绝
        cancel(JMSignalingMessage.SignalingType.TYPE_CANCEL), // 主动取消
        busy(JMSignalingMessage.SignalingType.TYPE_BUSY),    // 占线

        ;

        DisconnectReason(JMSignalingMessage.SignalingType reason) {
            this.signalingType = reason;
        }

        private JMSignalingMessage.SignalingType signalingType;

        /**
         * Linear scan over the five constants. getReason(null) returns offline, and a type that
         * none of them carries returns null.
         */
        public static DisconnectReason getReason(JMSignalingMessage.SignalingType reason) {
            for(DisconnectReason rsn : DisconnectReason.values()) {
                if(rsn.signalingType == reason) {
                    return rsn;
                }
            }
            return null;
        }
    }

    /**
     * Each constant wraps the profile code that is stored in ConfigStore and passed to the
     * engine's setVideoProfile.
     */
    public enum VideoProfile {
        Profile_240P(20),
        Profile_360P(30),
        Profile_480P(40),
        Profile_720P(50),
        ;

        private int realProfile;

        VideoProfile(int realProfile) {
            this.realProfile = realProfile;
        }

        public int getRealProfile() {
            return realProfile;
        }

        /**
         * Overloads the generated valueOf(String) to map stored codes back to constants: 40 gives
         * Profile_480P, while 45 logs a warning and returns null.
         */
        public static VideoProfile valueOf(int profile){
            switch (profile){
                case 20:
                    return Profile_240P;
                case 30:
                    return Profile_360P;
                case 40:
                    return Profile_480P;
                case 50:
                    return Profile_720P;
                default:{
                    Logger.warnDetail(TAG, "unknown profile info. ");
                    return null;
                }
            }
        }
    }

    public void onEvent(JMRtcNotificationEvent event) {
        ByteString rtcData = event.getRtcData();
        try {
            // A parse failure is printed and the event is dropped; envelope commands other than 1
            // and 4 are ignored.
            RtcEnvelope envelope = RtcEnvelope.parseFrom(rtcData);
            // 1: signaling message, 4: channel uid notification
            switch (envelope.getCmd()) {
                case 1:{
                    onSignalingMessageReceived(envelope);
                    break;
                }
                case 4: {
                    onChannelUidNotificationMessageReceived(envelope);
                    break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    public void onEvent(LoginStateChangeEvent event) {
        Logger.debugDetail(TAG, "[onEvent] login status change event received . " +
                "username = " + event.getMyInfo().getUserName() + " reason = " + event.getReason());
        if(null != stateMachine) {
            // Runs for every login state change, whatever the reason, as long as a machine exists.
            stateMachine.forceDisconnect(0l);
        }
    }
}
