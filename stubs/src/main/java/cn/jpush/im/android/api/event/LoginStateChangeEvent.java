// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/**
 * Stand-in for the IM SDK's event that the signed-in user's login state changed.
 */
public class LoginStateChangeEvent {
    private final UserInfo myInfo;
    private final String reason;

    public LoginStateChangeEvent(UserInfo myInfo, String reason) {
        this.myInfo = myInfo;
        this.reason = reason;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }

    public String getReason() {
        return reason;
    }
}
