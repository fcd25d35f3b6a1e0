package cn.jiguang.jmrtc.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response as HttpClient read it: the status, the text body (or the raw bytes of a protobuf
 * body), the rate limit headers and, for an error status, the error that the body states.
 */
public class HttpResponse {
	public int statusCode;
	public String body;
	public byte[] bodyBytes;

	private String rateLimitQuota;
	private String rateLimitRemaining;
	private String rateLimitReset;

	private String error;

	/**
	 * Takes the X-Rate-Limit-* header values; absent headers leave them unset.
	 */
	public void setRateLimit(String quota, String remaining, String reset) {
		if (null == quota || null == remaining || null == reset) {
			return;
		}
		this.rateLimitQuota = quota;
		this.rateLimitRemaining = remaining;
		this.rateLimitReset = reset;
	}

	/**
	 * Keeps the error that the body states, {"error": {...}}, or the whole body when it states
	 * none.
	 */
	public void handleError() {
		try {
			JSONObject error = new JSONObject(body).optJSONObject("error");
			this.error = null == error ? body : error.toString();
		} catch (JSONException e) {
			this.error = body;
		}
	}

	@Override
	public String toString() {
		return "HttpResponse{statusCode=" + statusCode + ", body=" + body + ", error=" + error + "}";
	}
}
