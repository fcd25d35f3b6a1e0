/*
 * Stores and reads three settings (video profile, app key, app ID) under fixed keys through the
 * SpHelper helpers, so SpHelper.init must run before any call.
 */
package cn.jiguang.jmrtc.prefs;

public class ConfigStore extends SpHelper {
    public static int getVideoProfile() {
        // Falls back to 30 when no profile has been saved.
        return getInt("video_profile", 30);
    }

    public static void setVideoProfile(int videoProfile) {
        setInt("video_profile", videoProfile);
    }

    public static String getAppKey() {
        // Returns null until an app key has been set.
        return getString("appkey", null);
    }

    public static void setAppKey(String appKey) {
        setString("appkey", appKey);
    }

    public static String getAgoraAppId() {
        return getString("agora_appid", null);
    }

    public static void setAgoraAppId(String agoraAppId) {
        setString("agora_appid", agoraAppId);
    }
}
