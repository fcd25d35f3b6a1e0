// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jiguang.api;

import android.util.Log;

/**
 * Stand-in for the IM SDK's logger base: every level writes to android.util.Log under the
 * common tag, with the caller's tag in front of the message. The detail levels (dd, ii, ww, ee)
 * log at the same priority as their plain ones.
 */
public abstract class BaseLogger {

    public abstract String getCommonTag();

    private String format(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }

    public void v(String tag, String msg) {
        Log.v(getCommonTag(), format(tag, msg));
    }

    public void d(String tag, String msg) {
        Log.d(getCommonTag(), format(tag, msg));
    }

    public void d(String tag, String msg, Throwable e) {
        Log.d(getCommonTag(), format(tag, msg), e);
    }

    public void dd(String tag, String msg) {
        d(tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(getCommonTag(), format(tag, msg));
    }

    public void ii(String tag, String msg) {
        i(tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(getCommonTag(), format(tag, msg));
    }

    public void ww(String tag, String msg) {
        w(tag, msg);
    }

    public void e(String tag, String msg, Throwable e) {
        Log.e(getCommonTag(), format(tag, msg), e);
    }

    public void ee(String tag, String msg) {
        Log.e(getCommonTag(), format(tag, msg));
    }
}
