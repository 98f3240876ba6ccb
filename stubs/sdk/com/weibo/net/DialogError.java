package com.weibo.net;

/**
 * Stand-in for the Sina Weibo SDK's sign-in dialog error.
 */
public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;
}
