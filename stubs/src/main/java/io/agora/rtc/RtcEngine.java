// Stand-in for the device-bound media engine, which the app brings; see README.md.
package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

/**
 * Stand-in for the device-bound media engine. It sends and renders no media: it keeps the one
 * engine that create made, answers joinChannel and leaveChannel through the event handler it was
 * created with, and accepts every setting with 0. The far end of a channel is played by calling
 * that handler (see getEventHandler).
 */
public class RtcEngine {
    private static RtcEngine current;
    private static int lastUid = 10000;

    private final String appId;
    private final IRtcEngineEventHandler handler;
    private String channelName;
    private String channelKey;
    private int videoProfile;
    private long joinTime;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    /**
     * Refuses a blank app id, as the engine does.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appId.trim())) {
            throw new IllegalArgumentException("invalid app id");
        }
        current = new RtcEngine(appId, handler);
        return current;
    }

    /**
     * The engine that create made last, or null once destroyed.
     */
    public static synchronized RtcEngine getCurrent() {
        return current;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static synchronized void destroy() {
        current = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public IRtcEngineEventHandler getEventHandler() {
        return handler;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The channel joined, or null when not in one.
     */
    public String getChannelName() {
        return channelName;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public int getVideoProfile() {
        return videoProfile;
    }

    /**
     * Joins at once and answers with the uid given, or with a new one when given 0.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        this.channelName = channelName;
        this.channelKey = token;
        this.joinTime = SystemClock.elapsedRealtime();
        int uid = optionalUid;
        if (0 == uid) {
            synchronized (RtcEngine.class) {
                uid = ++lastUid;
            }
        }
        handler.onJoinChannelSuccess(channelName, uid, 0);
        return 0;
    }

    /**
     * Leaves at once and answers with the seconds spent in the channel.
     */
    public int leaveChannel() {
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinTime) / 1000);
        channelName = null;
        channelKey = null;
        handler.onLeaveChannel(stats);
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int enableAudio() {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }
}
