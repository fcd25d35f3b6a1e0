/*
 * Carries a channel id plus a list of member pairs, each linking an IM-system user id to that
 * user's numeric uid in the channel. JMRtcClient builds it from a decoded protobuf by calling
 * addMemberInfo once per member, in the order received, and hands it to the state machine.
 */
package cn.jiguang.jmrtc.api;

import java.util.ArrayList;
import java.util.List;

public class ChannelUidNotification {
    public static class MemberInfo {
        /**
         * IM系统用户id .
         */
        public long imUid;

        /**
         * 频道uid .
         */
        public int channelUid;

        @Override
        public String toString() {
            return "MemberInfo{" +
                    "imUid=" + imUid +
                    ", channelUid=" + channelUid +
                    '}';
        }
    }
    /**
     * 频道id .
     */
    private long channelID;

    /**
     * 频道成员列表 .
     */
    private List<MemberInfo> memberInfos = new ArrayList<MemberInfo>();

    public ChannelUidNotification(long channelID) {
        this.channelID = channelID;
    }

    /**
     * No duplicate check: adding the same pair twice yields two entries.
     */
    public void addMemberInfo(long imUid, int channelUid) {
        MemberInfo memberInfo = new MemberInfo();
        memberInfo.imUid = imUid;
        memberInfo.channelUid = channelUid;
        memberInfos.add(memberInfo);
    }

    public long getChannelID() {
        return channelID;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this notification.
     */
    public List<MemberInfo> getMemberInfos() {
        return memberInfos;
    }

    @Override
    public String toString() {
        return "ChannelUidNotification{" +
                "channelID=" + channelID +
                ", memberInfos=" + memberInfos +
                '}';
    }
}
