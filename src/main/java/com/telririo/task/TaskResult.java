package com.telririo.task;

/**
 * Outcome of a task: OK for success, the other values name the cause of failure.
 */
public enum TaskResult {

	OK,

	/** 一般失败 */
	FAILED,

	/** 请求取消 */
	CANCELLED,

	/** 要收听的，没有收听，现补 */
	NOT_FOLLOWED_ERROR,

	/** 网络异常 */
	IO_ERROR,

	/** 未经验证 */
	AUTH_ERROR;

}
