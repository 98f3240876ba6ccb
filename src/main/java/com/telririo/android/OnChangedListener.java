package com.telririo.android;

/**
 * 改变监听接口
 */
public interface OnChangedListener {
	//当部件改变时调用的方法
	public void OnChanged(String strName, boolean checkState);
}
