/*
 * Describes one JMessage RTC signaling message: its type, sender uid, inviting and joined uid
 * sets, media type, and Agora channel key and id, plus a callback that receives a ByteString
 * result. Messages are made through the nested Builder, whose build() copies all eight builder
 * values into a fresh instance. After that, only the channel key and id can be changed, through
 * the update methods. The two enums carry integer codes and convert back from them with
 * valueOf(int).
 */
package cn.jiguang.jmrtc.api;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;
import cn.jpush.im.android.api.callback.RequestCallback;

import java.util.Set;

/**
 * JMessageRTC 信令消息
 */
public final class JMSignalingMessage {

    /* =======================================================================================
     * == 需要用到的枚举
     * =======================================================================================*/
    public enum SignalingType {
        /**
         * 邀请
         */
        TYPE_INVITE(1),

        /**
         * 振铃
         */
        TYPE_RINGING(2),

        /**
         * 同意
         */
        TYPE_ACCEPT(3),

        /**
         * 忙线中
         */
        TYPE_BUSY(4),

        /**
         * 取消
         */
        TYPE_CANCEL(5),

        /**
         * 拒绝
         */
        TYPE_REFUSE(6),

        /**
         * 挂断
         */
        TYPE_HANGUP(7);

        /**
         * The wire code for each signaling type, from 1 for invite up to 7 for hangup.
         */
        private int code;

        SignalingType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Overloads the enum's implicit valueOf(String) with an int lookup; any code outside 1 to
         * 7 returns null instead of throwing, so callers must check for null.
         */
        public static SignalingType valueOf(int code) {
            switch (code) {
                case 1:
                    return TYPE_INVITE;
                case 2:
                    return TYPE_RINGING;
                case 3:
                    return TYPE_ACCEPT;
                case 4:
                    return TYPE_BUSY;
                case 5:
                    return TYPE_CANCEL;
                case 6:
                    return TYPE_REFUSE;
                case 7:
                    return TYPE_HANGUP;
            }
            return null;
        }
    }

    public enum MediaType {
        /**
         * 语音
         */
        AUDIO(1),

        /**
         * 视频
         */
        VIDEO(2);

        private int code;

        MediaType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps 1 to AUDIO and 2 to VIDEO; any other code, such as 0, returns null rather than
         * throwing.
         */
        public static MediaType valueOf(int code) {
            switch (code) {
                case 1:
                    return AUDIO;
                case 2:
                    return VIDEO;
            }
            return null;
        }
    }

    /*** sender **/
    @Expose
    private SignalingType signalingType;
    @Expose
    private long fromUid;
    /**
     * Holds the uids invited in this message; it stays null if the builder never set it.
     */
    @Expose
    private Set<Long> invitingUids;

    // 已经在通话中的成员
    @Expose
    private Set<Long> joinedUids;
    @Expose
    private MediaType mediaType;

    /** agora **/
    // Agora 通信秘钥
    @Expose
    private String channelKey;
    // Agora 频道号
    @Expose
    private long channelID;

    private RequestCallback<ByteString> callback;

    public SignalingType getSignalingType() {
        return signalingType;
    }

    public long getFromUid() {
        return fromUid;
    }

    public Set<Long> getInvitingUids() {
        return invitingUids;
    }

    public Set<Long> getJoinedUids() {
        return joinedUids;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public long getChannelID() {
        return channelID;
    }

    public RequestCallback<ByteString> getCallback() {
        return callback;
    }

    /**
     * 更新 channel key
     *
     * @param channelKey String
     */
    public void updateChannelKey(String channelKey) {
        // The channel key and id are the only fields with setters on the message itself, so they
        // can be filled in after the message is built.
        this.channelKey = channelKey;
    }

    /**
     * 更新 channel id
     *
     * @param channelID long
     */
    public void updateChannelID(long channelID) {
        this.channelID = channelID;
    }

    /* =======================================================================================
     * == 建造者,创建类
     * =======================================================================================*/
    public static class Builder {

        private SignalingType signalingType;
        private long fromUid;
        private Set<Long> invitingUids;
        private Set<Long> joinedUids;
        private MediaType mediaType;
        private String channelKey;
        private long channelID;
        private RequestCallback<ByteString> callback;

        public Builder setSignalingType(SignalingType signalingType) {
            this.signalingType = signalingType;
            return this;
        }

        public Builder setFromUid(long fromUid) {
            this.fromUid = fromUid;
            return this;
        }

        public Builder setInvitingUids(Set<Long> invitingUids) {
            this.invitingUids = invitingUids;
            return this;
        }

        public Builder setJoinedUids(Set<Long> joinedUids) {
            this.joinedUids = joinedUids;
            return this;
        }

        public Builder setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setChannelKey(String channelKey) {
            this.channelKey = channelKey;
            return this;
        }

        public Builder setChannelID(long channelID) {
            this.channelID = channelID;
            return this;
        }

        public Builder setCallback(RequestCallback<ByteString> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Package-private; it overwrites all eight fields of the given message, so builder fields
         * that were never set write null or 0 over existing values. The uid sets are assigned by
         * reference, so later changes to the sets passed to the builder show in the message.
         */
        JMSignalingMessage buildFrom(JMSignalingMessage jmSignalingMessage) {
            jmSignalingMessage.signalingType = this.signalingType;
            jmSignalingMessage.fromUid = this.fromUid;
            jmSignalingMessage.invitingUids = this.invitingUids;
            jmSignalingMessage.joinedUids = this.joinedUids;
            jmSignalingMessage.mediaType = this.mediaType;
            jmSignalingMessage.channelKey = this.channelKey;
            jmSignalingMessage.channelID = this.channelID;
            jmSignalingMessage.callback = this.callback;
            return jmSignalingMessage;
        }

        public JMSignalingMessage build() {
            // Each build() returns a new message, so one builder can produce several messages that
            // share the same set objects.
            return buildFrom(new JMSignalingMessage());
        }
    }

    @Override
    public String toString() {
        // Covers every field except callback and puts channelKey in quotes, so a null key prints
        // as 'null'.
        return "JMSignalingMessage{" +
                "signalingType=" + signalingType +
                ", fromUid=" + fromUid +
                ", invitingUids=" + invitingUids +
                ", joinedUids=" + joinedUids +
                ", mediaType=" + mediaType +
                ", channelKey='" + channelKey + '\'' +
                ", channelID=" + channelID +
                '}';
    }
}
