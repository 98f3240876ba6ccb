/*
 * Subtype of HttpException raised when a response body cannot be parsed as XML.
 */
package com.telririo.network;

/**
 * 服务器的回复无法解析（不是合法的 XML）。
 */
public class ResponseException extends HttpException {

	private static final long serialVersionUID = 1L;

	public ResponseException(Exception cause) {
		super(cause);
	}
}
