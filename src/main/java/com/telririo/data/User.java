/*
 * Holds one user's profile, quotas, linked-account logins and counters, and fills them from an XML
 * element in create. create tries each element name in turn and keeps the field default when the
 * lookup yields null. Numbers are converted with Integer.parseInt or Long.parseLong, and dates
 * with Utils.parseDate. Most field names match the local user table columns, so UserTable maps
 * them one to one.
 */
package com.telririo.data;

import static com.telririo.data.Note.text;

import com.telririo.utils.Utils;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * @description <用户信息> Element names are those UserDTO writes, plus sex, friendCount,
 * publicCount and isFriend of the friend replies.
 */
public class User {
	public int user_id = 0;
	public String login = "";
	public String password = "";
	public String user_email = "";
	public String nick_name = "";
	public String intoduction = "";
	public String picture = "";
	public int type = 0;
	public int sex = 0;
	public String HZ_email = "";
	public String HZ_domain = "";
	/**
	 * Date fields stay null until an XML element or a table column supplies them.
	 */
	public Date sign_up_time = null;
	public Date last_sign_in_time = null;
	public Date VIP_sign_up_time = null;
	public Date deactive_time = null;
	public Date last_sync_time = null;
	/**
	 * create never reads this field or the three below it, so a user built from XML keeps them
	 * null; only UserTable.parseCursor fills them.
	 */
	public Date last_note_sync_time = null;	//笔记
	public Date last_cate_sync_time = null;	//类别
	public Date last_tag_sync_time = null;	//标签
	public Date last_atta_sync_time = null;	//附件
	/**
	 * Quota and usage counts are long, parsed with Long.parseLong in create.
	 */
	public long sapce_quota = 0;
	public long sapce_used = 0;
	public long sync_quota = 0;
	public long sync_used = 0;
	public int usage_period = 0;
	public String sina_login = "";
	public String sina_password = "";
	public String renren_login = "";
	public String renren_password = "";
	public String kaixin_login = "";
	public String kaixin_password = "";
	public String qq_login = "";
	public String qq_password = "";
	public String msn_login = "";
	public String msn_password = "";
	public int has_voice_count = 0;
	public int has_picture_count = 0;
	public int has_encrypt_count = 0;
	public int has_attachment_count = 0;
	public long default_category_id = 0;
	public int show_gps = 0;
	public String gps_x = "";
	public String gps_y = "";
	public int accept_email = 0;
	public String active_gps_x = "";
	public String active_gps_y = "";

	// 好友页面用 (only in server replies)
	public int friendCount = 0;
	/**
	 * Like friendCount and isFriend, this has no column in UserTable, so it is not kept when the
	 * user is stored locally.
	 */
	public int publicCount = 0;
	public int isFriend = 0;	// 1 friend, 2 waiting for approval

	public User() {
	}

	/**
	 * A missing element keeps its field default; a non-numeric number throws NumberFormatException.
	 */
	public static User create(Element entry) {
		// Starts from the defaults, so every skipped element leaves a usable value: empty strings,
		// zero numbers and null dates.
		User user = new User();
		// One holder is reused by every lookup; each line assigns it and tests it in the same
		// condition.
		String s;
		// Integer.parseInt accepts only an optional sign and decimal digits, so "12" gives 12
		// while "12.0" or " 12" throws and aborts the whole parse.
		if ((s = text(entry, WebApi.USER_ID)) != null) user.user_id = Integer.parseInt(s);
		if ((s = text(entry, WebApi.INTRODUCTION)) != null) user.intoduction = s;
		if ((s = text(entry, "login")) != null) user.login = s;
		if ((s = text(entry, "password")) != null) user.password = s;
		if ((s = text(entry, "userEmail")) != null) user.user_email = s;
		if ((s = text(entry, WebApi.NICKNAME)) != null) user.nick_name = s;
		if ((s = text(entry, WebApi.PICTURE)) != null) user.picture = s;
		if ((s = text(entry, WebApi.TYPE)) != null) user.type = Integer.parseInt(s);
		if ((s = text(entry, WebApi.SEX)) != null) user.sex = Integer.parseInt(s);
		if ((s = text(entry, "hzEmail")) != null) user.HZ_email = s;
		if ((s = text(entry, "hzDomain")) != null) user.HZ_domain = s;
		// Whatever Utils.parseDate returns for this text is stored as is.
		if ((s = text(entry, "signUpTime")) != null) user.sign_up_time = Utils.parseDate(s);
		if ((s = text(entry, "lastSignInTime")) != null) user.last_sign_in_time = Utils.parseDate(s);
		if ((s = text(entry, "vipSignUpTime")) != null) user.VIP_sign_up_time = Utils.parseDate(s);
		if ((s = text(entry, WebApi.DEACTIVE_TIME)) != null) user.deactive_time = Utils.parseDate(s);
		if ((s = text(entry, "lastSyncTime")) != null) user.last_sync_time = Utils.parseDate(s);
		// spaceQuota goes into sapce_quota as a long, so values above 2147483647 still fit.
		if ((s = text(entry, "spaceQuota")) != null) user.sapce_quota = Long.parseLong(s);
		if ((s = text(entry, "spaceUsed")) != null) user.sapce_used = Long.parseLong(s);
		if ((s = text(entry, "syncQuota")) != null) user.sync_quota = Long.parseLong(s);
		if ((s = text(entry, "syncUsed")) != null) user.sync_used = Long.parseLong(s);
		if ((s = text(entry, "usagePeriod")) != null) user.usage_period = Integer.parseInt(s);
		if ((s = text(entry, "sinaLogin")) != null) user.sina_login = s;
		if ((s = text(entry, "sinaPassword")) != null) user.sina_password = s;
		if ((s = text(entry, "renrenLogin")) != null) user.renren_login = s;
		if ((s = text(entry, "renrenPassword")) != null) user.renren_password = s;
		if ((s = text(entry, "kaixinLogin")) != null) user.kaixin_login = s;
		if ((s = text(entry, "kaixinPassword")) != null) user.kaixin_password = s;
		if ((s = text(entry, "qqLogin")) != null) user.qq_login = s;
		if ((s = text(entry, "qqPassword")) != null) user.qq_password = s;
		if ((s = text(entry, "msnLogin")) != null) user.msn_login = s;
		if ((s = text(entry, "msnPassword")) != null) user.msn_password = s;
		if ((s = text(entry, "hasVoiceCount")) != null) user.has_voice_count = Integer.parseInt(s);
		if ((s = text(entry, "hasPictureCount")) != null) user.has_picture_count = Integer.parseInt(s);
		if ((s = text(entry, "hasEncryptCount")) != null) user.has_encrypt_count = Integer.parseInt(s);
		if ((s = text(entry, "hasAttachmentCount")) != null) user.has_attachment_count = Integer.parseInt(s);
		// default_category_id is a long, unlike the int user_id.
		if ((s = text(entry, "defaultCategoryId")) != null) user.default_category_id = Long.parseLong(s);
		if ((s = text(entry, "showGps")) != null) user.show_gps = Integer.parseInt(s);
		if ((s = text(entry, "gpsX")) != null) user.gps_x = s;
		if ((s = text(entry, "gpsY")) != null) user.gps_y = s;
		if ((s = text(entry, "acceptEmail")) != null) user.accept_email = Integer.parseInt(s);
		if ((s = text(entry, "activeGpsX")) != null) user.active_gps_x = s;
		if ((s = text(entry, "activeGpsY")) != null) user.active_gps_y = s;
		// These three elements come only in friend replies; other replies leave the fields at
		// zero.
		if ((s = text(entry, WebApi.FRIEND_COUNT)) != null) user.friendCount = Integer.parseInt(s);
		if ((s = text(entry, WebApi.PUBLIC_COUNT)) != null) user.publicCount = Integer.parseInt(s);
		if ((s = text(entry, WebApi.IS_FRIEND)) != null) user.isFriend = Integer.parseInt(s);
		return user;
	}

	@Override
	public String toString() {
		// Only the id, login and nick name are printed; passwords and linked-account logins stay
		// out of the string.
		return "User [user_id=" + user_id + ", login=" + login + ", nick_name=" + nick_name + "]";
	}
}
