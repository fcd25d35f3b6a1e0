/*
 * Builds RtcEnvelope protobuf messages for three kinds of RTC request and hands their serialized
 * bytes to JMRTCInternalUse.sendRtcRequest together with the caller's callback. Each envelope
 * carries a command number naming its payload: 1 for signaling, 2 for a usage report and 3 for a
 * channel-uid sync. The class keeps no state, and each public method builds one envelope and sends
 * it at once.
 */
package cn.jiguang.jmrtc.signaling;

import cn.jiguang.jmrtc.api.JMSignalingMessage;
import cn.jiguang.jmrtc.log.Logger;
import cn.jiguang.jmrtc.proto.envelope.Payload;
import cn.jiguang.jmrtc.proto.envelope.RtcEnvelope;
import cn.jiguang.jmrtc.proto.signaling.ReportRequest;
import cn.jiguang.jmrtc.proto.signaling.RtcMediaType;
import cn.jiguang.jmrtc.proto.signaling.RtcSignalingType;
import cn.jiguang.jmrtc.proto.signaling.SignalingInfo;
import cn.jiguang.jmrtc.proto.signaling.SyncChannelUidRequest;
import cn.jiguang.jmrtc.proto.signaling.VideoType;
import com.google.protobuf.ByteString;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;

public class SignalingSender {
    private static final String TAG = SignalingSender.class.getSimpleName();

    public static void sendSignalingRequest(final JMSignalingMessage jmSignalingMessage, final RequestCallback<ByteString> callback) {
        Logger.debugDetail(TAG, "[sendSignalingReqest] jmSignalingMessage = " + jmSignalingMessage);
        // Signaling and channel-uid sync pass true as the second argument of sendRtcRequest, while
        // the usage report passes false.
        JMRTCInternalUse.sendRtcRequest(buildSignalingMessage(jmSignalingMessage).toByteString(), true, callback);
    }

    /**
     * videoType may be null, in which case the report carries no video type.
     */
    public static void sendReportRequest(JMSignalingMessage.MediaType mediaType, long channelID, int useTime, VideoType videoType ,final RequestCallback<ByteString> callback) {
        Logger.debugDetail(TAG, "[sendReportRequest] mediaType = " + mediaType + " channelID = " + channelID + " useTime = " + useTime + " videoType = " + videoType);
        JMRTCInternalUse.sendRtcRequest(buildReportMessage(mediaType, channelID, useTime, videoType).toByteString(), false, callback);
    }

    public static void sendChannelUidSyncRequest(int channelUid, long channelID, RequestCallback<ByteString> callback) {
        Logger.debugDetail(TAG, "[sendChannelUidSyncRequest] channelUid = " + channelUid + " channelID = " + channelID);
        JMRTCInternalUse.sendRtcRequest(buildChannelUidSyncMessage(channelUid, channelID).toByteString(), true, callback);
    }

    /**
     * Media and signaling types are converted by their numeric code. A code with no matching
     * protobuf constant makes forNumber return null, which the generated setters reject with
     * NullPointerException.
     */
    private static RtcEnvelope buildSignalingMessage(JMSignalingMessage jmSignalingMessage) {
        RtcEnvelope.Builder builder = RtcEnvelope.newBuilder();
        builder.setCmd(1);
        SignalingInfo.Builder signalingInfo = SignalingInfo.newBuilder()
                .setFromUid(jmSignalingMessage.getFromUid())
                .setMediaType(RtcMediaType.forNumber(jmSignalingMessage.getMediaType().getCode()))
                .setSignalingType(RtcSignalingType.forNumber(jmSignalingMessage.getSignalingType().getCode()));

        // The uid lists and the channel key are optional and stay unset when null.
        if (null != jmSignalingMessage.getInvitingUids()) {
            signalingInfo.addAllInvitingUids(jmSignalingMessage.getInvitingUids());
        }

        if (null != jmSignalingMessage.getJoinedUids()) {
            signalingInfo.addAllJoinedUids(jmSignalingMessage.getJoinedUids());
        }

        if (null != jmSignalingMessage.getChannelKey()) {
            // The channel key is sent as its UTF-8 bytes.
            signalingInfo.setChannelKey(ByteString.copyFromUtf8(jmSignalingMessage.getChannelKey()));
        }

        // A channel ID of 0 is treated as absent and leaves the field at its protobuf default.
        if (0 != jmSignalingMessage.getChannelID()) {
            signalingInfo.setChannelId(jmSignalingMessage.getChannelID());
        }
        builder.setPayload(Payload.newBuilder().setSignaling(signalingInfo));
        return builder.build();
    }

    private static RtcEnvelope buildReportMessage(JMSignalingMessage.MediaType mediaType, long channelID, int useTime, VideoType videoType) {
        RtcEnvelope.Builder builder = RtcEnvelope.newBuilder();
        builder.setCmd(2);
        ReportRequest.Builder reportRequest = ReportRequest.newBuilder();
        // Media type, usage time and channel ID are always set, and useTime is passed through
        // unchanged.
        reportRequest.setMediaType(RtcMediaType.forNumber(mediaType.getCode()))
                .setUseTime(useTime)
                .setChannelId(channelID);

        if (null != videoType) {
            reportRequest.setVideoType(videoType);
        }
        builder.setPayload(Payload.newBuilder().setReport(reportRequest));
        return builder.build();
    }

    private static RtcEnvelope buildChannelUidSyncMessage(int channelUid, long channelID) {
        RtcEnvelope.Builder builder = RtcEnvelope.newBuilder();
        builder.setCmd(3);
        // The sync request names the local user's uid alongside the channel uid and channel ID.
        long uid = JMRTCInternalUse.getMyUID();
        SyncChannelUidRequest syncChannelUidRequest = SyncChannelUidRequest.newBuilder()
                .setChannelUid(channelUid)
                .setChannelId(channelID)
                .setUid(uid).build();
        builder.setPayload(Payload.newBuilder().setSyncChannelUid(syncChannelUidRequest));
        return builder.build();
    }
}
