/*
 * Wraps an Agora RtcEngine behind EngineBridge. init creates one engine per instance. joinChannel
 * switches that engine to video or audio mode and then joins. The control methods mute local
 * streams, route audio or flip the camera, and report true when the SDK returns 0. SDK events
 * arrive in eventHandler, which turns numeric uids into strings, converts stats to
 * JMRtcSessionStats and forwards each event to the EngineCallback given to setCallback; renderer
 * views are built on the main thread through handler. init must succeed before the channel and
 * control methods, since they dereference engine, and destroy clears engine so init can build a
 * new one.
 */
package cn.jiguang.jmrtc.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import cn.jiguang.jmrtc.api.JMRtcSessionStats;
import cn.jiguang.jmrtc.api.JMSignalingMessage;
import cn.jiguang.jmrtc.log.Logger;
import cn.jiguang.jmrtc.prefs.ConfigStore;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

public class AgoraEngine implements EngineBridge{
    private static final String TAG = AgoraEngine.class.getSimpleName();

    /**
     * Kept from the constructor until init passes it to RtcEngine.create.
     */
    private String appId;
    private RtcEngine engine;
    private EngineCallback callback;
    /**
     * Reflects the last mode setup or the last successful enableVideo; isVideoEnabled returns it
     * without asking the SDK.
     */
    private boolean videoEnabled = false;

    private Context context;
    /**
     * Bound to the main looper and created in init together with engine; the event callbacks that
     * build views post through it, so they depend on init having run.
     */
    private Handler handler;

    public AgoraEngine(String appId) {
        this.appId = appId;
    }

    @Override
    public synchronized boolean init(Context context) {
        if(null == context) {
            Logger.warnDetail(TAG, "engineInit failed . context is null");
            return false;
        }

        try {
            // Only the first successful init creates the engine and captures context and handler;
            // later calls keep the existing engine, ignore the new context and return true. If
            // create throws, the exception is printed, engine stays null and the method returns
            // false.
            if (null == engine) {
                handler = new Handler(Looper.getMainLooper());
                this.context = context.getApplicationContext();
                // eventHandler is assigned by a field initializer, so it is already set once the
                // constructor has finished and is never null here.
                engine = RtcEngine.create(this.context, appId, eventHandler);
                Logger.debug(TAG, "agora engine version = " + RtcEngine.getSdkVersion());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debugDetail(TAG, "agora engine version = " + RtcEngine.getSdkVersion());
        return null != engine;
    }

    /**
     * Releases the engine through the SDK's static RtcEngine.destroy() and forgets it, so a later
     * init creates a new one.
     */
    @Override
    public void destroy() {
        RtcEngine.destroy();
        engine = null;
    }

    /**
     * Video mode enables video, applies the profile stored in ConfigStore (so a setVideoProfile
     * call takes effect at the next video join), turns the speakerphone off and enables audio. The
     * return codes are only logged, and videoEnabled becomes true even if one of these calls
     * failed.
     */
    private void setupVideoMode() {
        int ret1 = engine.enableVideo();
        int ret2 = engine.setVideoProfile(ConfigStore.getVideoProfile(), false);
        int ret3 = engine.setEnableSpeakerphone(false);
        int ret4 = engine.enableAudio();
        videoEnabled = true;
        Logger.debugDetail(TAG, "setup video profile result1 =" + ret1 + " result2 = " + ret2 + " result3 = " + ret3 + " result4 = " + ret4);
    }

    /**
     * Audio mode disables video, keeps audio on and also starts with the speakerphone off;
     * enableSpeakerphone can turn it on later.
     */
    private void setupAudioMode() {
        int ret1 = engine.disableVideo();
        int ret2 = engine.enableAudio();
        int ret3 = engine.setEnableSpeakerphone(false);
        videoEnabled = false;
        Logger.debugDetail(TAG, "setup video profile result1 =" + ret1 + " result2 = " + ret2 + " result3 = " + ret3);
    }

    @Override
    public void joinChannel(String channelKey, String channelName, JMSignalingMessage.MediaType mediaType) {
        // mediaType must not be null, because a switch on a null enum throws NullPointerException.
        // A value other than VIDEO or AUDIO skips mode setup and leaves the mode set by the
        // previous join.
        switch (mediaType) {
            case VIDEO:
                setupVideoMode();
                break;
            case AUDIO:
                setupAudioMode();
                break;
        }
        // A uid of 0 lets the SDK assign one, which comes back in onJoinChannelSuccess. The result
        // is only logged; the caller learns of the join through onLocalVideoReady.
        int result = engine.joinChannel(channelKey, channelName, null, 0);
        Logger.debugDetail(TAG, "[joinChannel] channelKey = " + channelKey + " channelName = " + channelName + " mediaType = " + mediaType + " result = " + result);
    }

    @Override
    public void leaveChannel() {
        int result = engine.leaveChannel();
        Logger.debugDetail(TAG, "[leaveChannel] result = " + result);
    }

    @Override
    public boolean enableAudio(boolean enable) {
        // Enabling maps to unmuting, so enable=true sends muteLocalAudioStream(false); true is
        // returned only for an SDK result of 0.
        int result = engine.muteLocalAudioStream(!enable);
        Logger.infoDetail(TAG, "[enableAudio] result = " + result);
        return 0 == result;
    }

    @Override
    public boolean enableVideo(boolean enable) {
        int result = engine.muteLocalVideoStream(!enable);
        Logger.infoDetail(TAG, "[enableVideo] result = " + result);
        // videoEnabled changes only on success, so after a failed call isVideoEnabled still
        // reports the previous state.
        if (0 == result) {
            videoEnabled = enable;
        }
        return 0 == result;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public boolean enableSpeakerphone(boolean enable) {
        int result = engine.setEnableSpeakerphone(enable);
        Logger.infoDetail(TAG, "[setEnableSpeakerphone] result = " + result);
        return 0 == result;
    }

    @Override
    public boolean switchCamera() {
        int result = engine.switchCamera();
        Logger.infoDetail(TAG, "[switchCamera] result = " + result);
        return 0 == result;
    }

    @Override
    public void setCallback(EngineCallback engineCallback) {
        this.callback = engineCallback;
    }

    /**
     * Each handler checks callback at event time; events that arrive before setCallback are logged
     * and dropped. Integer uids are passed on as decimal strings, for example 12345 becomes
     * "12345".
     */
    private IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(final String channel, final int uid, int elapsed) {
            Logger.debug(TAG, "[onJoinChannelSuccess] channel = " + channel + " uid = " + uid + " elapsed = " + elapsed + " thread = " + Thread.currentThread().getName());
            if(null != callback) {
                // Renderer views must be created on the main thread, hence the post. The local
                // canvas is bound to the uid the SDK assigned, on the engine that sent the event.
                final RtcEngine rtcEngine = engine;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.infoDetail(TAG, "[onJoinChannelSuccess] create local surfaceview start");
                        SurfaceView surfaceView = RtcEngine.CreateRendererView(context);
                        Logger.infoDetail(TAG, "[onJoinChannelSuccess] create local surfaceview finished");
                        rtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, 3, uid));
                        callback.onLocalVideoReady(String.valueOf(uid), surfaceView);
                    }
                });
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            Logger.debugDetail(TAG, "[onLeaveChannel] stats = " + stats);
            if(null != callback) {
                callback.onLeaveChannel(convertStats(stats));
            }
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            if(null != callback) {
                callback.onRtcStats(convertStats(stats));
            }
        }

        // Copies seven fields one to one. The CPU usage casts drop the fraction, so 37.9 becomes
        // 37.
        private JMRtcSessionStats convertStats(RtcStats stats){
            JMRtcSessionStats sessionStats = new JMRtcSessionStats();
            sessionStats.totalDuration = stats.totalDuration;
            sessionStats.txBytes = stats.txBytes;
            sessionStats.rxBytes = stats.rxBytes;
            sessionStats.txKBitRate = stats.txKBitRate;
            sessionStats.rxKBitRate = stats.rxKBitRate;
            sessionStats.cpuAppUsage = (int) stats.cpuAppUsage;
            sessionStats.cpuTotalUsage = (int) stats.cpuTotalUsage;
            return sessionStats;
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            Logger.debugDetail(TAG, "[onUserJoined] uid = " + uid + " elapsed = " + elapsed);
            if(null != callback) {
                // Captured for the same reason as in onJoinChannelSuccess; here the new view is
                // bound as remote video for the joining uid and handed out through
                // onRemoteVideoReady.
                final RtcEngine rtcEngine = engine;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.infoDetail(TAG, "[onUserJoined] create local surfaceview start");
                        SurfaceView surfaceView = RtcEngine.CreateRendererView(context);
                        Logger.infoDetail(TAG, "[onUserJoined] create local surfaceview finished");
                        rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, 3, uid));
                        callback.onRemoteVideoReady(String.valueOf(uid), surfaceView);
                    }
                });
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // The reason code is only logged; the callback receives just the uid.
            Logger.debugDetail(TAG, "[onUserOffline] uid = " + uid + " reason = " + reason);
            if(null != callback) {
                callback.onUserOffline(String.valueOf(uid));
            }
        }

        @Override
        public void onConnectionLost() {
            Logger.debugDetail(TAG, "[onConnectionLost] , user connection lost");
            if(null != callback) {
                callback.onConnectionLost();
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            Logger.debugDetail(TAG, "[onRejoinChannelSuccess] channel = " + channel + " uid = " + uid + " elapsed = " + elapsed);
            if(null != callback) {
                callback.onRejoinChannel(channel, String.valueOf(uid));
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            Logger.debugDetail(TAG, "[onUserMuteVideo] uid = " + uid + " muted = " + muted);
            if(null != callback) {
                callback.onUserMuteVideo(String.valueOf(uid), muted);
            }
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            Logger.debugDetail(TAG, "[onFirstRemoteVideoDecoded] uid = " + uid + " width = " + width + " height = " + height + " elapsed = " + elapsed);
            if(null != callback) {
                callback.onFirstRemoteVideoDecoded(String.valueOf(uid), width, height);
            }
        }

        @Override
        public void onVideoSizeChanged(int uid, int width, int height, int rotation) {
            Logger.debugDetail(TAG, "[onVideoSizeChanged] uid = " + uid + " width = " + width + " height = " + height + " rotation = " + rotation);
            if(null != callback) {
                // Width, height and rotation are passed through unchanged; only the uid is
                // converted.
                callback.onVideoSizeChanged(String.valueOf(uid), width, height, rotation);
            }
        }
    };
}
