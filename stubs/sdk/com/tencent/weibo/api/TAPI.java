package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.File;
import java.util.HashMap;

/**
 * Stand-in for the Tencent Weibo SDK's post ("t") API, kept in memory, no network. addPic posts a
 * picture with its text and answers as the service does, a JSON reply whose msg tells the outcome
 * ("ok", "pic upload error", "error content len", "post content repeated"). Without an access
 * token the call fails with an exception.
 */
public class TAPI {
	private static final HashMap<String, String> lastPost = new HashMap<String, String>();
	private static long lastId = 0;

	public TAPI(String oauthVersion) {
	}

	private static String reply(int ret, String msg, String data) {
		return "{\"ret\":" + ret + ",\"msg\":\"" + msg + "\",\"errcode\":" + ret + ",\"data\":" + data + "}";
	}

	public String addPic(OAuthV2 oAuth, String format, String content, String clientip,
			String picpath) throws Exception {
		if (oAuth == null || oAuth.getAccessToken() == null || oAuth.getAccessToken().length() == 0) {
			throw new Exception("access token invalid");
		}
		if (picpath == null || !new File(picpath).isFile()) {
			return reply(4, "pic upload error", "null");
		}
		if (content.length() > 140) {
			return reply(4, "error content len", "null");
		}
		synchronized (lastPost) {
			if (content.equals(lastPost.get(oAuth.getOpenid()))) {
				return reply(4, "post content repeated", "null");
			}
			lastPost.put(oAuth.getOpenid(), content);
			return reply(0, "ok", "{\"id\":\"" + (++lastId) + "\",\"time\":"
					+ System.currentTimeMillis() / 1000 + "}");
		}
	}
}
