/*
 * Sends requests over HttpURLConnection and turns the outcome into an HttpResponse or one of two
 * exceptions. request wraps doRequest in a loop that retries only connection timeouts, up to
 * maxRetryTimes extra attempts, while read timeouts fail at once. doRequest opens a new connection
 * per call and sets headers, including the caller's Authorization value and the app key. It writes
 * any body, then reads the reply as raw bytes or UTF-8 text depending on a response header. It
 * throws HttpResponseException for any status outside 200 to 399. An instance holds only the retry
 * limit.
 */
package cn.jiguang.jmrtc.http;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.jmrtc.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpClient {

	/**
	 * Number of extra attempts allowed after connect timeouts; 0 means a single attempt.
	 */
	private int maxRetryTimes = 0;

	/**
	 * Create Http Client with default 3 max retry attempts, if time out occurs.
	 */
	public HttpClient() {
		// With 3, a request is tried at most four times: the first attempt plus three retries on
		// connect timeout.
		this(3);
	}

	/**
	 * Create Http Client.
	 * 
	 * @param retryTimes
	 *            max retry attempts
	 */
	public HttpClient(int retryTimes) {
		this.maxRetryTimes = retryTimes;
		Logger.info("JMRTCNativeHttpClient", "Created instance with _maxRetryTimes = " + this.maxRetryTimes);
	}

	/**
	 * Send GET request
	 * 
	 * @param url
	 *            Request url
	 * @return HTTP Response
	 * @throws HttpRequestException
	 *             error occurs while sending or receiving request
	 * @throws HttpResponseException
	 *             server error
	 */

	public HttpResponse get(String url, String auth) throws HttpRequestException, HttpResponseException {
		return request(url, null, HttpMethod.GET, auth);
	}

	/**
	 * Loops until doRequest returns or throws something other than a connect timeout. Trace with
	 * maxRetryTimes 3: attempts run with currentRetry 0, 1, 2 and 3, and the failure at 3 meets
	 * the limit and is thrown with retryCount 3. HttpRequestException and HttpResponseException
	 * from doRequest pass straight through.
	 */
	public HttpResponse request(String url, String content, HttpMethod method, String auth)
			throws HttpRequestException, HttpResponseException {
		int currentRetry = 0;
		while (true) {
			try {
				return doRequest(url, content, method, auth);
			} catch (SocketTimeoutException e) {
				// doRequest rethrows read timeouts with exactly this message, so they are reported
				// with readTimedOut set and are never retried.
				if ("Read timed out".equals(e.getMessage())) {
					throw new HttpRequestException("Read timed out. \nRead response from JPush Server timed out. \nIf this is a Push action, you may not want to retry. \nIt may be due to slowly response from JPush server, or unstable connection. \nIf the problem persists, please let us know at support@service.example.",
							e, true);
				}
				if (currentRetry >= this.maxRetryTimes) {
					throw new HttpRequestException("connect timed out. \nConnect to JPush Server timed out, and already retried some times. \nPlease ensure your internet connection is ok. \nIf the problem persists, please let us know at support@service.example.",
							e, currentRetry);
				}
				Logger.debug("JMRTCNativeHttpClient", "connect timed out - retry again - " + (currentRetry + 1));
			}
			// Only reached after a logged connect timeout, because a successful attempt has
			// already returned.
			currentRetry++;
		}
	}

	public enum HttpMethod {
		GET, POST, DELETE, PUT
	}

	/**
	 * Performs one round trip. A SocketTimeoutException escapes only for connect and read
	 * timeouts, so request can tell them apart; every other IOException becomes
	 * HttpRequestException.
	 */
	private HttpResponse doRequest(String url, String content, HttpMethod method, String token) throws HttpRequestException, HttpResponseException, SocketTimeoutException {
		Logger.debug("JMRTCNativeHttpClient", "Send request - " + method.toString() + " " + url);
		if (null != content) {
			Logger.debug("JMRTCNativeHttpClient", "Request Content - " + content);
		}
		HttpURLConnection conn = null;
		OutputStream outputStream = null;
		StringBuilder responseContent = new StringBuilder();
		HttpResponse httpResponse = new HttpResponse();
		try {
			URL requestUrl = new URL(url);
			conn = (HttpURLConnection) requestUrl.openConnection();
			// Allows 10 s to connect and 30 s to read; exceeding either surfaces as
			// SocketTimeoutException, which is handled below.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setUseCaches(false);
			conn.setRequestMethod(method.name());
			conn.setRequestProperty("User-Agent", "JMRTC-Android-Client");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Charset", "UTF-8");
			// The token is sent as given, with no scheme prefix added.
			conn.setRequestProperty("Authorization", token);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-App-Key", JCoreInterface.getAppKey());
			// GET and DELETE never send a body. PUT and POST send one only when content is
			// non-null, with Content-Length taken from the UTF-8 byte count, so "é" counts as 2.
			if ((HttpMethod.GET == method) || (HttpMethod.DELETE == method)) {
				conn.setDoOutput(false);
			} else if ((HttpMethod.PUT == method) || (HttpMethod.POST == method)) {
				if (null != content) {
					conn.setDoOutput(true);

					byte[] bytes = content.getBytes("UTF-8");
					conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
					outputStream = conn.getOutputStream();
					outputStream.write(bytes);
					outputStream.flush();
				}
			}
			InputStream is;
			int httpResponseCode;
			// If the first getResponseCode call throws IOException, it is called once more; a
			// second failure propagates to the IOException handler below.
			try {
				httpResponseCode = conn.getResponseCode();
			} catch (IOException e) {
				httpResponseCode = conn.getResponseCode();
			}
			// A 2xx body comes from the input stream and any other from the error stream, which is
			// null when the server sent no error body.
			if ((httpResponseCode >= 200) && (httpResponseCode < 300)) {
				is = conn.getInputStream();
			} else {
				is = conn.getErrorStream();
			}
			if (null != is) {
			    // A non-empty X-Protobuf-Message header marks a binary body, which is copied into
			    // bodyBytes while body stays an empty string. Otherwise the body is decoded as
			    // UTF-8 text.
			    if (!TextUtils.isEmpty(conn.getHeaderField("X-Protobuf-Message"))) {
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer, 0, buffer.length)) > 0) {
						outStream.write(buffer, 0, len);
					}
					outStream.close();
					httpResponse.bodyBytes = outStream.toByteArray();
				} else {
					InputStreamReader reader = new InputStreamReader(is, "UTF-8");
					char[] chars = new char[1024];
					int read;
					while ((read = reader.read(chars)) > 0) {
						responseContent.append(chars, 0, read);
					}
				}
				is.close();
			}
			// Empty when no stream was available or the body was read as bytes.
			String responseBody = responseContent.toString();

			// Status, body and rate-limit headers are stored before the status check, so the
			// response carried by HttpResponseException includes them too.
			httpResponse.statusCode = httpResponseCode;
			httpResponse.body = responseBody;
			//记录频率限制信息
			httpResponse.setRateLimit(conn.getHeaderField("X-Rate-Limit-Limit"),conn.getHeaderField("X-Rate-Limit-Remaining"),conn.getHeaderField("X-Rate-Limit-Reset"));
			//请求成功判断
			if ((httpResponseCode >= 200) && (httpResponseCode < 300)) {
				Logger.debug("JMRTCNativeHttpClient", "Succeed to get response - " + httpResponseCode);
				Logger.debug("JMRTCNativeHttpClient", "Response Content - " + responseBody);
			} else if ((httpResponseCode >= 300) && (httpResponseCode < 400)) {
				Logger.warn("JMRTCNativeHttpClient", "Normal response but unexpected - httpResponseCode:" + httpResponseCode + ", httpResponseContent:" + responseBody);
			} else {
				Logger.warn("JMRTCNativeHttpClient", "Got error response - httpResponseCode:" + httpResponseCode + ", httpResponseContent:" + responseBody);
				// The listed statuses have the response record its error details before the throw;
				// other error statuses are thrown without that step.
				switch (httpResponseCode) {
				case 400:
					httpResponse.handleError();
					break;
				case 401:
					httpResponse.handleError();
					break;
				case 403:
					httpResponse.handleError();
					break;
				case 410:
					httpResponse.handleError();
				case 429:
					httpResponse.handleError();
					break;
				default:
				}
				throw new HttpResponseException(httpResponse);
			}
		} catch (SocketTimeoutException e) {
			// Connect timeouts are rethrown unchanged so that request retries them. Read timeouts
			// are rethrown with the exact message request matches. Any other socket timeout,
			// including one with a null message, is wrapped and not retried.
			if ((null != e.getMessage()) && (e.getMessage().contains("connect timed out"))) {
				throw e;
			}
			if ((null != e.getMessage()) && (e.getMessage().contains("Read timed out"))) {
				throw new SocketTimeoutException("Read timed out");
			}
			Logger.debug("JMRTCNativeHttpClient",
					"Connection IO error. \nCan not connect to JPush Server. Please ensure your internet connection is ok. \nIf the problem persists, please let us know at support@service.example.",
					e);

			throw new HttpRequestException("Connection IO error. \nCan not connect to JPush Server. Please ensure your internet connection is ok. \nIf the problem persists, please let us know at support@service.example.",
					e);
		} catch (IOException e) {
			Logger.debug("JMRTCNativeHttpClient",
					"Connection IO error. \nCan not connect to JPush Server. Please ensure your internet connection is ok. \nIf the problem persists, please let us know at support@service.example.",
					e);
			throw new HttpRequestException("Connection IO error. \nCan not connect to JPush Server. Please ensure your internet connection is ok. \nIf the problem persists, please let us know at support@service.example.",
					e);
		} finally {
			// Runs on success and on every throw, so the request stream is closed and the
			// connection released even when HttpResponseException is thrown.
			if (null != outputStream) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Logger.error("JMRTCNativeHttpClient", "Failed to close stream.", e);
				}
			}
			if (null != conn) {
				conn.disconnect();
			}
		}
		// Only reached for statuses 200 to 399.
		return httpResponse;
	}

}
