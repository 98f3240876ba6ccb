package com.telririo.ui.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * 带标题栏的界面的基类: onCreate 交给子类的 _onCreate, 布局由子类自己设置。
 */
public abstract class WithHeaderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 子类 (MyNoteListActivity) 总是返回 false, 返回值不用
		_onCreate(savedInstanceState);
	}

	protected boolean _onCreate(Bundle savedInstanceState) {
		return true;
	}
}
