/*
 * Checked exception for failed requests, built from either a message or a wrapped cause.
 */
package com.telririo.network;

/**
 * 网络请求失败：连不上服务器、读写出错或服务器返回错误状态。
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String msg) {
		super(msg);
	}

	public HttpException(Exception cause) {
		super(cause);
	}
}
