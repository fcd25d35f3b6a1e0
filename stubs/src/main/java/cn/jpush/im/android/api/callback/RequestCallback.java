// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jpush.im.android.api.callback;

/**
 * Stand-in for the IM SDK's callback that carries a status, its description and a value.
 */
public abstract class RequestCallback<T> {
    public abstract void gotResult(int responseCode, String responseMessage, T result);
}
