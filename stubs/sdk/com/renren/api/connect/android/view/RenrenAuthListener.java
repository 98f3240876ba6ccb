package com.renren.api.connect.android.view;

import android.os.Bundle;

/**
 * Stand-in for the Renren Connect SDK's sign-in listener; the stand-in Renren.authorize calls
 * onComplete.
 */
public interface RenrenAuthListener {
	void onComplete(Bundle values);
}
