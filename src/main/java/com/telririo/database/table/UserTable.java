/*
 * Maps User objects to and from the user table. makeContentValueWithNotLastSyncTime writes the
 * profile, quota, linked-account and counter columns, and makeContentValue adds the five sync
 * dates on top of them. parseCursor reads every column back by name. Friend counts and isFriend
 * have no column here, so they are not stored.
 */
package com.telririo.database.table;

import static com.telririo.database.table.TableUtils.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.telririo.data.User;

/**
 * 用户表 user。本地保存的同步时间 (last_sync_time 及各表的) 只由同步写入。
 */
public class UserTable {

	/**
	 * One column per stored User field, spelled like the fields, including intoduction and the
	 * sapce_ quota columns.
	 */
	public static final String[] TABLE_COLUMNS = new String[] {
		"user_id", "login", "password", "user_email", "nick_name", "intoduction", "picture", "type", "sex",
		"HZ_email", "HZ_domain", "sign_up_time", "last_sign_in_time", "VIP_sign_up_time", "deactive_time",
		"last_sync_time", "last_note_sync_time", "last_cate_sync_time", "last_tag_sync_time", "last_atta_sync_time",
		"sapce_quota", "sapce_used", "sync_quota", "sync_used", "usage_period",
		"sina_login", "sina_password", "renren_login", "renren_password", "kaixin_login", "kaixin_password",
		"qq_login", "qq_password", "msn_login", "msn_password",
		"has_voice_count", "has_picture_count", "has_encrypt_count", "has_attachment_count", "default_category_id",
		"show_gps", "gps_x", "gps_y", "accept_email", "active_gps_x", "active_gps_y"
	};

	public static ContentValues makeContentValue(User user) {
		// Reuses the profile values so the two writers cannot drift apart; only the sync dates are
		// added here.
		ContentValues v = makeContentValueWithNotLastSyncTime(user);
		// User.create fills only last_sync_time, so a user parsed from XML adds at most this one
		// sync date; the four per-table dates come from a user read back through parseCursor.
		putDate(v, "last_sync_time", user.last_sync_time);
		putDate(v, "last_note_sync_time", user.last_note_sync_time);
		putDate(v, "last_cate_sync_time", user.last_cate_sync_time);
		putDate(v, "last_tag_sync_time", user.last_tag_sync_time);
		putDate(v, "last_atta_sync_time", user.last_atta_sync_time);
		return v;
	}

	/** 除同步时间外的所有列 (登录时用服务器的用户信息更新) */
	public static ContentValues makeContentValueWithNotLastSyncTime(User user) {
		ContentValues v = new ContentValues();
		// user_id is written as well, so the values carry the key.
		v.put("user_id", user.user_id);
		v.put("login", user.login);
		// The passwords, including the linked-account ones, are stored as the User holds them.
		v.put("password", user.password);
		v.put("user_email", user.user_email);
		v.put("nick_name", user.nick_name);
		v.put("intoduction", user.intoduction);
		v.put("picture", user.picture);
		v.put("type", user.type);
		v.put("sex", user.sex);
		v.put("HZ_email", user.HZ_email);
		v.put("HZ_domain", user.HZ_domain);
		// The four profile dates are skipped when null; sync dates are never set in this method.
		putDate(v, "sign_up_time", user.sign_up_time);
		putDate(v, "last_sign_in_time", user.last_sign_in_time);
		putDate(v, "VIP_sign_up_time", user.VIP_sign_up_time);
		putDate(v, "deactive_time", user.deactive_time);
		// Quota and usage values go in as longs.
		v.put("sapce_quota", user.sapce_quota);
		v.put("sapce_used", user.sapce_used);
		v.put("sync_quota", user.sync_quota);
		v.put("sync_used", user.sync_used);
		v.put("usage_period", user.usage_period);
		v.put("sina_login", user.sina_login);
		v.put("sina_password", user.sina_password);
		v.put("renren_login", user.renren_login);
		v.put("renren_password", user.renren_password);
		v.put("kaixin_login", user.kaixin_login);
		v.put("kaixin_password", user.kaixin_password);
		v.put("qq_login", user.qq_login);
		v.put("qq_password", user.qq_password);
		v.put("msn_login", user.msn_login);
		v.put("msn_password", user.msn_password);
		v.put("has_voice_count", user.has_voice_count);
		v.put("has_picture_count", user.has_picture_count);
		v.put("has_encrypt_count", user.has_encrypt_count);
		v.put("has_attachment_count", user.has_attachment_count);
		// default_category_id is written as a long.
		v.put("default_category_id", user.default_category_id);
		v.put("show_gps", user.show_gps);
		v.put("gps_x", user.gps_x);
		v.put("gps_y", user.gps_y);
		v.put("accept_email", user.accept_email);
		v.put("active_gps_x", user.active_gps_x);
		v.put("active_gps_y", user.active_gps_y);
		return v;
	}

	public static User parseCursor(Cursor c) {
		// Starts from User's defaults, so columns missing from the cursor keep them.
		User user = new User();
		// user_id is read as an int, matching the User field.
		user.user_id = getInt(c, "user_id", user.user_id);
		user.login = getString(c, "login", user.login);
		user.password = getString(c, "password", user.password);
		user.user_email = getString(c, "user_email", user.user_email);
		user.nick_name = getString(c, "nick_name", user.nick_name);
		user.intoduction = getString(c, "intoduction", user.intoduction);
		user.picture = getString(c, "picture", user.picture);
		user.type = getInt(c, "type", user.type);
		user.sex = getInt(c, "sex", user.sex);
		user.HZ_email = getString(c, "HZ_email", user.HZ_email);
		user.HZ_domain = getString(c, "HZ_domain", user.HZ_domain);
		user.sign_up_time = getDate(c, "sign_up_time", user.sign_up_time);
		user.last_sign_in_time = getDate(c, "last_sign_in_time", user.last_sign_in_time);
		user.VIP_sign_up_time = getDate(c, "VIP_sign_up_time", user.VIP_sign_up_time);
		user.deactive_time = getDate(c, "deactive_time", user.deactive_time);
		// All five sync dates are read here, though makeContentValueWithNotLastSyncTime leaves
		// them out.
		user.last_sync_time = getDate(c, "last_sync_time", user.last_sync_time);
		user.last_note_sync_time = getDate(c, "last_note_sync_time", user.last_note_sync_time);
		user.last_cate_sync_time = getDate(c, "last_cate_sync_time", user.last_cate_sync_time);
		user.last_tag_sync_time = getDate(c, "last_tag_sync_time", user.last_tag_sync_time);
		user.last_atta_sync_time = getDate(c, "last_atta_sync_time", user.last_atta_sync_time);
		// Quota and usage are read as longs, so large byte counts are not cut to int.
		user.sapce_quota = getLong(c, "sapce_quota", user.sapce_quota);
		user.sapce_used = getLong(c, "sapce_used", user.sapce_used);
		user.sync_quota = getLong(c, "sync_quota", user.sync_quota);
		user.sync_used = getLong(c, "sync_used", user.sync_used);
		user.usage_period = getInt(c, "usage_period", user.usage_period);
		user.sina_login = getString(c, "sina_login", user.sina_login);
		user.sina_password = getString(c, "sina_password", user.sina_password);
		user.renren_login = getString(c, "renren_login", user.renren_login);
		user.renren_password = getString(c, "renren_password", user.renren_password);
		user.kaixin_login = getString(c, "kaixin_login", user.kaixin_login);
		user.kaixin_password = getString(c, "kaixin_password", user.kaixin_password);
		user.qq_login = getString(c, "qq_login", user.qq_login);
		user.qq_password = getString(c, "qq_password", user.qq_password);
		user.msn_login = getString(c, "msn_login", user.msn_login);
		user.msn_password = getString(c, "msn_password", user.msn_password);
		user.has_voice_count = getInt(c, "has_voice_count", user.has_voice_count);
		user.has_picture_count = getInt(c, "has_picture_count", user.has_picture_count);
		user.has_encrypt_count = getInt(c, "has_encrypt_count", user.has_encrypt_count);
		user.has_attachment_count = getInt(c, "has_attachment_count", user.has_attachment_count);
		user.default_category_id = getLong(c, "default_category_id", user.default_category_id);
		user.show_gps = getInt(c, "show_gps", user.show_gps);
		user.gps_x = getString(c, "gps_x", user.gps_x);
		user.gps_y = getString(c, "gps_y", user.gps_y);
		user.accept_email = getInt(c, "accept_email", user.accept_email);
		user.active_gps_x = getString(c, "active_gps_x", user.active_gps_x);
		user.active_gps_y = getString(c, "active_gps_y", user.active_gps_y);
		return user;
	}
}
