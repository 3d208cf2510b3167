package com.xiaomi.migamechannel.net;

/**
 * The kinds of failure that HttpUtil.mapError tells apart for its log line.
 */
public enum HttpError {
	HTTP_UNSUPPORTED_ENCODING,
	HTTP_SSL_ERROR,
	HTTP_CONNECT_ERROR,
	HTTP_SOCKET_ERROR,
	HTTP_SOCKET_TIMEOUT_ERROR,
	HTTP_CONNECT_TIMEOUT_ERROR,
	HTTP_UNKNOWN_HOST_ERROR,
	HTTP_OTHER_ERROR
}
