/*
 * Carries the full HttpResponse of a request whose status was outside 200 to 399.
 */
package cn.jiguang.jmrtc.http;

/**
 * 发起HTTP请求并接收到服务器的响应，但是响应的状态码表示这是一个错误响应，服务器拒绝执行该请求。
 * 
 */
public class HttpResponseException extends Exception {

	/**
	 * 服务器端返回的非正常响应
	 */
	private final HttpResponse response;

	public HttpResponseException(HttpResponse response) {
		// The message is the response body, which is empty when the reply was read as protobuf
		// bytes.
		super(response.body);
		this.response = response;
	}

	@Override
	public String toString() {
		return this.response == null ? "null" : this.response.toString();
	}

	public HttpResponse getResponse() {
		return this.response;
	}
}
