package com.weibo.net;

import android.os.Bundle;

/**
 * Stand-in for the Sina Weibo SDK's sign-in dialog listener; the stand-in Weibo.authorize calls
 * onComplete.
 */
public interface WeiboDialogListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(DialogError e);

	void onCancel();
}
