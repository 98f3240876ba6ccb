package com.tencent.tauth;

import android.os.Bundle;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for the Tencent Open API (QQ) SDK: the QQ account of this device (OPEN_ID) and its
 * albums, kept in memory, no network. Access tokens are those TAuthView granted; a call with
 * another token or open id fails. Each call answers through the callback from a thread of its own.
 * The album list is one record per album, records joined by ",", each record's lines
 * "albumid: ID", "createtime", "desc", "picnum", "name: NAME". An upload with no albumid goes into
 * the album "贴图相册", made on first use.
 */
public class TencentOpenAPI {
	public static final String OPEN_ID = "D8E2C4A1B0F94A7E9C3B5D6E7F801234";
	private static final String DEFAULT_ALBUM = "贴图相册";
	private static final HashSet<String> tokens = new HashSet<String>();
	private static final ArrayList<Album> albums = new ArrayList<Album>();

	private static class Album {
		String id;
		String name;
		long createTime = System.currentTimeMillis() / 1000;
		int picnum = 0;

		public String toString() {
			return "albumid: " + id + "\ncreatetime: " + createTime + "\ndesc: \npicnum: " + picnum
					+ "\nname: " + name;
		}
	}

	/** A new access token for the device's account (TAuthView). */
	static synchronized String grant() {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		return token;
	}

	private static synchronized boolean valid(String accessToken, String openId) {
		return tokens.contains(accessToken) && (openId == null || OPEN_ID.equals(openId));
	}

	public static void openid(final String accessToken, final Callback callback) {
		new Thread() {
			public void run() {
				if (valid(accessToken, null)) {
					callback.onSuccess(new OpenId(OPEN_ID));
				} else {
					callback.onFail(-1, "access token invalid");
				}
			}
		}.start();
	}

	public static void listAlbum(final String accessToken, String appId, final String openId,
			final Callback callback) {
		new Thread() {
			public void run() {
				if (!valid(accessToken, openId)) {
					callback.onFail(-1, "access token invalid");
					return;
				}
				StringBuilder sb = new StringBuilder();
				synchronized (TencentOpenAPI.class) {
					for (Album a : albums) {
						sb.append(sb.length() > 0 ? "," : "").append(a);
					}
				}
				if (sb.length() == 0) {
					callback.onFail(-1, "No value for album");
				} else {
					callback.onSuccess(sb.toString());
				}
			}
		}.start();
	}

	public static void uploadPic(final String accessToken, String appId, final String openId,
			final Bundle params, final Callback callback) {
		new Thread() {
			public void run() {
				if (!valid(accessToken, openId)) {
					callback.onFail(-1, "access token invalid");
					return;
				}
				byte[] picture = params.getByteArray("picture");
				if (picture == null || picture.length == 0) {
					callback.onFail(-1, "picture is empty");
					return;
				}
				String albumId = params.getString("albumid");
				Album album = null;
				synchronized (TencentOpenAPI.class) {
					for (Album a : albums) {
						if (albumId == null ? DEFAULT_ALBUM.equals(a.name) : a.id.equals(albumId)) {
							album = a;
						}
					}
					if (album == null && albumId == null) {
						album = new Album();
						album.id = String.valueOf(albums.size() + 1);
						album.name = DEFAULT_ALBUM;
						albums.add(album);
					}
					if (album != null) {
						album.picnum++;
					}
				}
				if (album == null) {
					callback.onFail(-1, "album not exist");
				} else {
					callback.onSuccess("albumid: " + album.id + "\ntitle: " + params.getString("title"));
				}
			}
		}.start();
	}
}
