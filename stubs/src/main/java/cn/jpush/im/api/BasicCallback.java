// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jpush.im.api;

/**
 * Stand-in for the IM SDK's status callback.
 */
public abstract class BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage);
}
