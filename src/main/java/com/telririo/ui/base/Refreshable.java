/*
 * Declares doRetrieve, the single method a list screen implements for retrieval.
 */
package com.telririo.ui.base;

public interface Refreshable {
	/**
	 * 调用ABSTRACT方法,复写为list的refresh方法
	 */
	public void doRetrieve();
}
