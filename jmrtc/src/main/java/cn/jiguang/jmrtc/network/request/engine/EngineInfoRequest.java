/*
 * Runs one engine-info GET on a thread of its own and turns its outcome into a single error code
 * for the callback. fetch starts from the code for an unusable answer. It moves to success only
 * when the body's JSON holds a non-empty appid, and it takes other codes for a failed request or
 * for a status of 500 and above.
 */
package cn.jiguang.jmrtc.network.request.engine;

import android.text.TextUtils;

import cn.jiguang.jmrtc.api.JMRtcErrorCode;
import cn.jiguang.jmrtc.http.HttpClient;
import cn.jiguang.jmrtc.http.HttpRequestException;
import cn.jiguang.jmrtc.http.HttpResponse;
import cn.jiguang.jmrtc.http.HttpResponseException;
import cn.jiguang.jmrtc.log.Logger;
import cn.jpush.im.android.api.callback.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the engine app id for the app key in the background and answers the callback once. The
 * address is the system property jmrtc.engineinfo.url; while it is unset the request fails as a
 * network error.
 */
public class EngineInfoRequest {
    public static final String URL_PROPERTY = "jmrtc.engineinfo.url";
    private static final String TAG = EngineInfoRequest.class.getSimpleName();

    private final RequestCallback<String> callback;

    public EngineInfoRequest(RequestCallback<String> callback) {
        this.callback = callback;
    }

    /**
     * The callback runs on this new thread, not on the caller's.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, TAG).start();
    }

    private void fetch() {
        int code = JMRtcErrorCode.FAILED_GET_AGORA_APPID_2;
        String desc = JMRtcErrorCode.FAILED_GET_AGORA_APPID_2_DESC;
        String appId = null;
        try {
            HttpResponse response = new HttpClient().get(System.getProperty(URL_PROPERTY), "");
            // A missing appid gives null here. A blank " " is not empty to TextUtils.isEmpty, so a
            // blank app id counts as success.
            appId = new JSONObject(response.body).optString("appid", null);
            if (!TextUtils.isEmpty(appId)) {
                code = JMRtcErrorCode.NO_ERROR;
                desc = JMRtcErrorCode.NO_ERROR_DESC;
            }
        } catch (HttpRequestException e) {
            code = JMRtcErrorCode.FAILED_GET_AGORA_APPID;
            desc = JMRtcErrorCode.FAILED_GET_AGORA_APPID_DESC;
        } catch (HttpResponseException e) {
            Logger.warn(TAG, "[fetch] engine info refused. response = " + e);
            // A refusal with a status below 500 keeps the default code, the same one as a body
            // without an app id.
            if (e.getResponse().statusCode >= 500) {
                code = JMRtcErrorCode.FAILED_GET_AGORA_APPID_3;
                desc = JMRtcErrorCode.FAILED_GET_AGORA_APPID_3_DESC;
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "[fetch] engine info body is not json. " + e);
        }
        // The app id goes out only with code 0; any other code passes null.
        callback.gotResult(code, desc, 0 == code ? appId : null);
    }
}
