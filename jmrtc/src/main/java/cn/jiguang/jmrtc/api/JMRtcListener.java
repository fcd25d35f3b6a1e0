package cn.jiguang.jmrtc.api;

import android.view.SurfaceView;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

/**
 * A concrete class with empty bodies rather than an interface, so a subclass overrides only the
 * callbacks it needs. Any event it does not override is silently dropped. JMRtcSession hands the
 * same instance to its UidTimeoutThread, so subclasses may be called from there as well as from
 * the engine.
 */
public class JMRtcListener {

    /**
     * 引擎初始化完成回调
     * @param errCode       错误码
     * @param desc          错误描述
     */
    public void onEngineInitComplete(int errCode, String desc) {
    }

    /**
     * 音视频呼叫中(outgoing 中)
     * @param jmRtcSession rtc 会话
     */
    public void onCallOutgoing(JMRtcSession jmRtcSession) {
    }

    /**
     * 收到音视频邀请
     * @param jmRtcSession rtc 会话
     */
    public void onCallInviteReceived(JMRtcSession jmRtcSession) {
    }

    /**
     * 邀请了其他成员
     * @param inviter   邀请人
     * @param invitees  被邀请参与本次 RTC 会话的用户
     * @param rtcSession 当前 RTC 会话
     */
    public void onCallOtherUserInvited(UserInfo inviter, List<UserInfo> invitees, JMRtcSession rtcSession) {
    }

    /**
     * 音视频通话连接完成
     * @param jmRtcSession rtc 会话
     * @param localSurfaceView 本地视频区域
     */
    public void onCallConnected(JMRtcSession jmRtcSession, SurfaceView localSurfaceView) {
    }

    /**
     * 有成员加入通话(多人)
     * @param userInfo          加入通话的用户信息
     * @param remoteSurfaceView 通话的用户对应的 视频窗口
     */
    public void onCallMemberJoin(UserInfo userInfo, SurfaceView remoteSurfaceView) {
    }

    /**
     * 有成员断开通话(多人)
     * @param userInfo              断开通话的用户的用户信息
     * @param disconnectReason      断开原因
     */
    public void onCallMemberOffline(UserInfo userInfo, JMRtcClient.DisconnectReason disconnectReason) {
    }

    /**
     * 音视频通话断开
     * @param disconnectReason 断开原因
     */
    public void onCallDisconnected(JMRtcClient.DisconnectReason disconnectReason) {
    }

    /**
     * 音视频通话出错
     * @param errCode  错误码
     * @param desc     失败描述
     */
    public void onCallError(int errCode, String desc) {

    }

    /**
     * 因权限问题引擎初始化失败回调
     * @param permissionNotGranted  未授予的权限
     */
    public void onPermissionNotGranted(String[] permissionNotGranted) {
    }

    /**
     * 对方视频开关状态变化
     * @param userInfo        用户信息
     * @param isVideoMuted    对方是否关闭了他自己的视频
     */
    public void onRemoteVideoMuted(UserInfo userInfo, boolean isVideoMuted) {

    }
}
