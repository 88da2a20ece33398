/*
 * Shared integer constants: result codes passed to TaskObserver.onResult, task priorities,
 * protocol ids returned by getProtocol, request methods and default timeouts in milliseconds.
 */
package com.gardevo.network;

public final class NetConfig {

	/**
	 * Only NONE means success; HttpImpl maps HTTP 408, 404 and 502 to TIMEOUT, NOT_FOUND and
	 * BAD_GATEWAY.
	 */
	public static final int ERROR_CODE_NONE = 0;
	public static final int ERROR_CODE_TIMEOUT = 1;
	public static final int ERROR_CODE_EXCEPTION = 2;
	public static final int ERROR_CODE_NOT_FOUND = 3;
	public static final int ERROR_CODE_BAD_GATEWAY = 4;
	public static final int ERROR_CODE_BUSY = 5;
	public static final int ERROR_CODE_KILLED = 6;
	public static final int ERROR_CODE_CANCELED = 7;
	public static final int ERROR_CODE_UNKNOWN = 8;

	public static final int NETTASK_ID_BASE = 256;
	public static final int NETTASK_ID_USER = 4096;

	public static final int PRIORITY_MIN = 0;
	public static final int PRIORITY_LOW = 1;
	public static final int PRIORITY_NORMAL = 2;
	public static final int PRIORITY_HIGH = 3;
	/**
	 * MAX equals HIGH, so NetTask.setPriority accepts only 2 and 3.
	 */
	public static final int PRIORITY_MAX = 3;

	public static final int PROTOCOL_NONE = 0;
	public static final int PROTOCOL_HTTP = 1;
	public static final int PROTOCOL_HTTPS = 2;
	public static final int PROTOCOL_SOCK = 3;
	public static final int PROTOCOL_HTTPCLT = 4;
	public static final int PROTOCOL_USER = 100;

	public static final int HTTP_GET = 0;
	public static final int HTTP_POST = 1;

	public static final int TIMEOUT_MS_CONNECTING = 15000;
	public static final int TIMEOUT_MS_READING = 45000;

	private NetConfig() {

	}
}
