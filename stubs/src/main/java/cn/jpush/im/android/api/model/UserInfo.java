// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jpush.im.android.api.model;

/**
 * Stand-in for the IM SDK's user: an id and a name.
 */
public class UserInfo {
    private final long userID;
    private final String userName;

    public UserInfo(long userID, String userName) {
        this.userID = userID;
        this.userName = userName;
    }

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "UserInfo{" + userID + ", " + userName + "}";
    }
}
