// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jiguang.api;

/**
 * Stand-in for the IM SDK's core interface: holds the app key that the app would configure.
 */
public class JCoreInterface {
    private static volatile String appKey;

    public static String getAppKey() {
        return appKey;
    }

    /**
     * Sets the app key, as the app's configuration would.
     */
    public static void setAppKey(String key) {
        appKey = key;
    }
}
