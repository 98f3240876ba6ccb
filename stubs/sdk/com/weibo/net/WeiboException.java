package com.weibo.net;

/**
 * Stand-in for the Sina Weibo SDK's service error.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
}
