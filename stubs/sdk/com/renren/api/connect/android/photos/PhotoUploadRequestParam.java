package com.renren.api.connect.android.photos;

/**
 * Stand-in for the Renren Connect SDK's photo upload request parameters; the app only creates one.
 */
public class PhotoUploadRequestParam {
	public PhotoUploadRequestParam() {
	}
}
