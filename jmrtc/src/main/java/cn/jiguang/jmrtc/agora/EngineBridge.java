package cn.jiguang.jmrtc.agora;

import android.content.Context;
import android.view.SurfaceView;

import cn.jiguang.jmrtc.api.JMRtcSessionStats;
import cn.jiguang.jmrtc.api.JMSignalingMessage;

/**
 * Engine-neutral contract for driving the media engine. init must succeed before the channel and
 * stream methods are used. The boolean toggles report whether the engine accepted the change.
 */
public interface EngineBridge {
    /**
     * 初始化agora engine .
     * @param context 上下文 .
     * @return true 成功，false 失败 .
     */
    public boolean init(Context context);

    /**
     * 销毁agora engine .
     */
    public void destroy();

    /**
     * 加入频道 .
     * @param channelKey 频道key .
     * @param channelName 频道名称 .
     * @param mediaType 媒体类型 .
     */
    public void joinChannel(String channelKey, String channelName, JMSignalingMessage.MediaType mediaType);

    /**
     * 离开频道 .
     */
    public void leaveChannel();

    /**
     * 打开或关闭声音 .
     * @param enable true 打开 ，false 关闭 .
     * @return true 操作成功 ，false 操作失败 .
     */
    public boolean enableAudio(boolean enable);

    /**
     * 打开或关闭视频 .
     * @param enable true 打开 ， false 关闭 .
     * @return true 操作成功 ，false 操作失败 .
     */
    public boolean enableVideo(boolean enable);

    /**
     * 打开或关闭扬声器 .
     * @param enable true 打开 ， false 关闭 .
     * @return true 操作成功 ，false 操作失败 .
     */
    public boolean enableSpeakerphone(boolean enable);

    /**
     * 切换前后置摄像头 .
     * @return true 操作成功 ，false 操作失败 .
     */
    public boolean switchCamera();

    /**
     * 本地视频是否打开 .
     * @return true 打开 ，false 关闭 .
     */
    public boolean isVideoEnabled();

    /**
     * 设置回调 .
     * @param engineCallback 引擎回调 .
     */
    public void setCallback(EngineCallback engineCallback);

    /**
     * AgoraEngine calls onLocalVideoReady and onRemoteVideoReady on the main thread because they
     * carry newly created views. Every other callback arrives on whatever thread the engine
     * reports the event on. Each uid is the decimal string form of the channel uid.
     */
    interface EngineCallback {
        /**
         * 本地画面准备好时的回调 .
         */
        public void onLocalVideoReady(String uid, SurfaceView localView);

        /**
         * 离开频道时的回调 .
         */
        public void onLeaveChannel(JMRtcSessionStats stats);

        /**
         * 对端画面准备好时的回调 .
         */
        public void onRemoteVideoReady(String uid, SurfaceView remoteView);

        /**
         * 对端下线 .
         */
        public void onUserOffline(String uid);

        /**
         * 用户连接断开时的回调 .
         */
        public void onConnectionLost();

        /**
         * 断线重连时的回调 .
         * @param channelId 频道id .
         * @param uid 用户id .
         */
        public void onRejoinChannel(String channelId, String uid);

        /**
         * 用户视频流静音状态变化的回调 .
         * @param uid 目标用户的id .
         * @param mute 视频是否被静音 .
         */
        public void onUserMuteVideo(String uid, boolean mute);

        /**
         * 用户通话状态的回调 .
         * @param stats 用户状态 .
         */
        public void onRtcStats(JMRtcSessionStats stats);

        /**
         * 远端首帧视频解码完成的回调 .
         */
        void onFirstRemoteVideoDecoded(String uid, int width, int height);

        /**
         * 视频尺寸改变的回调 .
         */
        void onVideoSizeChanged(String uid, int width, int height, int rotation);
    }
}
