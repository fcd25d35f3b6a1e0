/*
 * Raised when a request cannot be sent or its reply cannot be read; besides message and cause, it
 * records either a read-timeout flag or the number of retries already made.
 */
package cn.jiguang.jmrtc.http;

/**
 * 发起HTTP请求发生异常，无法有效地发送请求与接收响应。其中可能是建立网络连接、读写IO发生问题。
 *
 */
public class HttpRequestException extends Exception {

	// 读取超时
	private boolean readTimedOut = false;

	// 重试次数
	private int retryCount = 0;

	public HttpRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpRequestException(String message, Throwable cause, int retryCount) {
		super(message, cause);
		this.retryCount = retryCount;
	}

	public HttpRequestException(String message, Throwable cause, boolean readTimedOut) {
		super(message, cause);
		this.readTimedOut = readTimedOut;
	}
}
