/*
 * Holds the state of one RTC call: the Agora channel key and id, this side's role, the inviter's
 * uid, the media type, a free extra string, the uids still being invited and the members already
 * in the call. The invited uids live in a UidTimeoutThread built from the constructor's set and
 * listener. Every inviting-uid method delegates to it, and quit() releases it when the call ends.
 * The methods that return UserInfo fetch user data asynchronously through JMRTCInternalUse and
 * pass the status, description and result to the caller's RequestCallback.
 */
package cn.jiguang.jmrtc.api;

import android.text.TextUtils;

import cn.jiguang.jmrtc.log.Logger;
import cn.jiguang.jmrtc.signaling.UidTimeoutThread;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * rtc session
 */
public final class JMRtcSession {
    private static final String TAG = JMRtcSession.class.getSimpleName();

    /**
     * Agora is the only engine type defined, and engineType is never changed from it in this
     * class.
     */
    interface EngineType {
        /**
         * Agora
         */
        int AGORA = 1;
    }

    public enum SessionRole {
        /**
         * 发起者
         */
        inviter,
        /**
         * 被邀请人
         */
        invited
    }

    /**
     * 引擎类型
     */
    private int engineType = EngineType.AGORA;

    /**
     * 使用 agora rtc engine 进行音视频通信时使用, Agora 声网
     */
    private String channelKey;

    /**
     * 频道 ID
     */
    private long channelId;
    /**
     * 会话角色
     */
    private SessionRole sessionRole;
    /**
     * 邀请者 id
     */
    private long inviterUid;

    /**
     * 本次 call 邀请的uid 列表
     */
    private UidTimeoutThread invitingUidsManager;

    /**
     * 已在通话中的成员
     */
    private Map<Long, Integer> joinedMembers = new HashMap<Long, Integer>();

    /**
     * mediaType
     */
    private JMSignalingMessage.MediaType mediaType;

    /**
     * The invited set and listener go straight to the UidTimeoutThread; the other fields keep
     * their defaults (zero ids, null key, role and media type) until the setters are called.
     */
    public JMRtcSession(Set<Long> invitedMembers, JMRtcListener listener) {
        invitingUidsManager = new UidTimeoutThread(invitedMembers, listener);
    }

    /**
     * 返回 channelKey
     *
     * @return null: channelKey 为空白时
     */
    public String getChannelKey() {
        // A key that is empty or only whitespace comes back as null, so callers test only for
        // null: "  " gives null, while " abc " is returned as it is, untrimmed.
        return null != channelKey && TextUtils.isEmpty(channelKey.trim())
                ? null
                : channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public SessionRole getSessionRole() {
        return sessionRole;
    }

    public void setSessionRole(SessionRole sessionRole) {
        this.sessionRole = sessionRole;
    }

    /**
     * 获取邀请者的 user info 对象
     *
     * @param callback user info 回调
     */
    public void getInviterUserInfo(final RequestCallback<UserInfo> callback) {
        JMRTCInternalUse.getUserInfos(Collections.singleton(inviterUid), new GetUserInfoListCallback() {
            @Override
            public void gotResult(int status, String desc, List<UserInfo> userInfoList) {
                // Only the first user in the result is passed on, or null when the list is null or
                // empty, so a failed lookup still reaches the callback with its status.
                JMRTCInternalUse.doCompleteCallBackToUser(
                        callback,
                        status,
                        desc,
                        null != userInfoList && userInfoList.size() > 0 ? userInfoList.get(0) : null
                );
            }
        });
    }

    public long getInviterUid() {
        return inviterUid;
    }

    public void setInviterUid(long inviterUid) {
        this.inviterUid = inviterUid;
    }

    /**
     * 获取正在邀请的用户
     *
     * @param callback user info 回调
     */
    public void getInvitingUserInfos(final RequestCallback<List<UserInfo>> callback) {
        JMRTCInternalUse.getUserInfos(invitingUidsManager.getUids(), new GetUserInfoListCallback() {
            @Override
            public void gotResult(int status, String desc, List<UserInfo> userInfoList) {
                JMRTCInternalUse.doCompleteCallBackToUser(
                        callback,
                        status,
                        desc,
                        userInfoList
                );
            }
        });
    }

    public Set<Long> getInvitingUids() {
        return invitingUidsManager.getUids();
    }

    public void setInvitingUids(Set<Long> invitingUids) {
        invitingUidsManager.setUids(invitingUids);
    }

    /**
     * The boolean result is whatever the UidTimeoutThread reports for the add; the same holds for
     * removeInvitingUid.
     */
    public boolean addInvitingUid(Long invitingUid) {
        return invitingUidsManager.addUid(invitingUid);
    }

    public boolean removeInvitingUid(Long invitingUid) {
        return invitingUidsManager.removeUid(invitingUid);
    }

    /**
     * 获取正在通话中的成员
     *
     * @param callback user info 回调
     */
    public void getJoiendMembers(final RequestCallback<List<UserInfo>> callback) {
        // Only the uids, which are the map keys, are looked up; the integer values stored with
        // them are not part of the result.
        JMRTCInternalUse.getUserInfos(joinedMembers.keySet(), new GetUserInfoListCallback() {
            @Override
            public void gotResult(int status, String desc, List<UserInfo> userInfoList) {
                JMRTCInternalUse.doCompleteCallBackToUser(
                        callback,
                        status,
                        desc,
                        userInfoList
                );
            }
        });
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter the session's member list
     * directly.
     */
    public Map<Long, Integer> getJoinedMembers() {
        return joinedMembers;
    }

    /**
     * 重置通话成员, key 为 Uid, value 初始为 -1
     *
     * @param fixedUsers usrList
     */
    public void setJoinedMembers(Collection<Long> fixedUsers) {
        Logger.infoDetail(TAG, "[setJoinedMembers] users = " + fixedUsers + " joined members = " + joinedMembers);
        // Clearing first means every member, old or new, ends with the value -1, because
        // addJoinedMembers keeps values only for keys already present.
        joinedMembers.clear();
        addJoinedMembers(fixedUsers);
        Logger.infoDetail(TAG, "[setJoinedMembers] joined members  after= " + joinedMembers);
    }

    /**
     * 添加到通话成员列表
     *
     * @param userIds 用户 id
     */
    public void addJoinedMembers(Collection<Long> userIds) {
        Logger.infoDetail("", "[addJoinedMembers] users = " + userIds + " joined members = " + joinedMembers);
        // A null collection is ignored and leaves the map unchanged.
        if (null != userIds) {
            for (Long id : userIds) {
                // Existing members keep their value: with {5=3}, adding [5, 6] gives {5=3, 6=-1}.
                if (!joinedMembers.containsKey(id)) {
                    joinedMembers.put(id, -1);
                }
            }
        }
        Logger.infoDetail(TAG, "[addJoinedMembers] after joined members = " + joinedMembers);
    }

    public JMSignalingMessage.MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(JMSignalingMessage.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void quit() {
        // Only the invite manager is released; the channel, role and member fields keep their
        // values.
        invitingUidsManager.release();
    }

    private String extra;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "JMRtcSession{" +
                "engineType=" + engineType +
                ", channelKey='" + channelKey + '\'' +
                ", channelId=" + channelId +
                ", sessionRole=" + sessionRole +
                ", inviterUid=" + inviterUid +
                ", invitingUids=" + invitingUidsManager.getUids() +
                ", joinedMembers=" + joinedMembers +
                ", mediaType=" + mediaType +
                ", extra='" + extra + '\'' +
                '}';
    }
}
