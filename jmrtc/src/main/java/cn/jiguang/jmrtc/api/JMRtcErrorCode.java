/*
 * Pairs each JMRtc result code with a fixed English description in a companion _DESC constant.
 * Engine initialization failures use the 8721xx range, call and signaling failures use the 8720xx
 * range, and zero means success. Some descriptions are format templates whose %s slots must be
 * filled before they are shown.
 */
package cn.jiguang.jmrtc.api;

/**
 * JMRtc 错误码及对应描述
 */
public class JMRtcErrorCode {
    /**
     * 成功
     */
    public static final int NO_ERROR = 0;
    /**
     * Zero is the only success value; every other code here is a six-digit failure code.
     */
    public static final String NO_ERROR_DESC = "ok";


    //====================================================================================
    //== 引擎初始化相关错误
    //====================================================================================

    /**
     * 引擎初始化失败, appkey为空
     */
    public static final int INIT_FAIL_APPKEY_EMPTY = 872100;
    public static final String INIT_FAIL_APPKEY_EMPTY_DESC = "jmrtc engine init failed. appkey is empty.";

    /**
     * 引擎初始化失败, Agora sdk 引擎初始化出错
     */
    public static final int INIT_FAIL_AGORA_INIT_ERROR = 872101;
    /**
     * This description names no cause itself and points to logcat, so the cause has to be read
     * from the logged output.
     */
    public static final String INIT_FAIL_AGORA_INIT_ERROR_DESC = "jmrtc engine init failed. due to some error occurs . see logcat for more detail.";

    /**
     * 引擎初始化失败, 获取 Agora AppID 时, 网络问题
     */
    public static final int FAILED_GET_AGORA_APPID = 872102;
    /**
     * Codes 872102, 872103 and 872104 all describe a failed Agora AppID fetch and differ only by
     * cause: a network exception, an error returned by the server, or a server internal error.
     */
    public static final String FAILED_GET_AGORA_APPID_DESC = "jmrtc engine init failed. due to network exception.";

    /**
     * 引擎初始化失败, 获取 Agora AppID 时, 服务器返回错误
     */
    public static final int FAILED_GET_AGORA_APPID_2 = 872103;
    public static final String FAILED_GET_AGORA_APPID_2_DESC = "jmrtc engine init failed. due to server return error.";

    /**
     * 引擎初始化失败, 获取 Agora AppID 时, 服务器内部出错
     */
    public static final int FAILED_GET_AGORA_APPID_3 = 872104;
    public static final String FAILED_GET_AGORA_APPID_3_DESC = "jmrtc engine init failed. due to server internal error.";

    /**
     * 引擎初始化失败, 没有所需的权限
     */
    public static final int INIT_ERROR_PERMISSION_NOT_GRANT = 872105;
    public static final String INIT_ERROR_PERMISSION_NOT_GRANT_DESC = "jmrtc engine init failed. due to required permission not granted.";

    /**
     * 引擎没有初始化
     */
    public static final int LOCAL_HAVE_NOT_INIT = 872106;
    /**
     * RTC_UNINIT_ERROR (872004) covers the narrower case of a signaling message received before
     * init.
     */
    public static final String LOCAL_HAVE_NOT_INIT_DESC = "jmrtc engine have not init yet.";

    //====================================================================================
    //== 其他错误
    //====================================================================================

    /**
     * 当前状态下不能发送该信令
     */
    public static final int RTC_STATE_ERROR = 872001;
    /**
     * Template with two %s slots filled in order: first the signaling message that could not be
     * sent, then the current state.
     */
    public static final String RTC_STATE_ERROR_DESC = "can not send %s signaling message . state error. cur state is %s.";


    /**
     * 状态超时错误
     */
    public static final int RTC_TIMEOUT_ERROR = 872002;
    /**
     * One %s slot for the current state; the text says the state returns to idle at once.
     */
    public static final String RTC_TIMEOUT_ERROR_DESC = "state time out. cur state is %s. will return to idle state immediately.";

    /**
     * 用户已在通话中,邀请失败
     */
    public static final int RTC_INVITE_USER_ALREADY_IN_ERROR = 872003;
    /**
     * One %s slot for the user who is already in the chat.
     */
    public static final String RTC_INVITE_USER_ALREADY_IN_ERROR_DESC = "invite user failed. user %s is already in chat.";

    /**
     * 收到信令时引擎还没有初始化
     */
    public static final int RTC_UNINIT_ERROR = 872004;
    public static final String RTC_UNINIT_ERROR_DESC = "received a signaling message but engine not init yet. should init engine first.";

    /**
     * 不能邀请自己
     */
    public static final int RTC_INVITE_MYSELF_ERROR = 872005;
    public static final String RTC_INVITE_MYSELF_ERROR_DESC = "invite failed. cannot invite yourself.";
}
