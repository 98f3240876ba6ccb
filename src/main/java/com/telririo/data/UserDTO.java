/*
 * Serializes a user into an XML request body: a userDTO root holding a user element with one child
 * per profile, time, quota, counter, GPS and linked-account field, followed by a sex element. The
 * one-argument createXMLString creates a serializer over a StringWriter, opens the document and
 * the wrapper tags, and passes the same serializer to the two-argument overload. That overload
 * only emits child elements inside whatever tag is currently open, so it depends on its caller
 * opening a tag first and closing it afterwards. Serializer exceptions are printed and not
 * rethrown.
 */
package com.telririo.data;

import android.util.Xml;

import com.telririo.utils.Utils;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Pairs a user with an integer sex code for serialization; the private fields are read only by
 * createXMLString, and the class has no getters or setters.
 */
public class UserDTO {
	private User user;
	private int sex;

	/**
	 * Leaves user null and sex at 0.
	 */
	public UserDTO() {
	}

	public UserDTO(User user, int sex) {
		this.user = user;
		this.sex = sex;
	}

	/**
	 * Builds the whole document as one string, shaped as userDTO containing user (userId,
	 * introduction, login and the other fields in the overload's order) and then sex. The
	 * serializer and StringWriter are created anew on each call, so separate calls share no output
	 * state.
	 */
	public static String createXMLString(UserDTO userDTO) {
		StringWriter writer = null;
		try {
			XmlSerializer serializer = Xml.newSerializer();
			writer = new StringWriter();
			serializer.setOutput(writer);
			// startDocument has to come before the first tag; true marks the declaration
			// standalone, and the UTF-8 name only appears in that declaration because a
			// StringWriter holds characters, not bytes.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", WebApi.USERDTO);

			// The overload writes only the inner field elements, so the user wrapper is opened and
			// closed here around its output.
			serializer.startTag("", WebApi.USER);
			createXMLString(serializer, userDTO.user);
			serializer.endTag("", WebApi.USER);

			serializer.startTag("", WebApi.SEX);
			// The int is written as decimal text, so a sex of 1 becomes an element sex with text
			// 1.
			serializer.text(String.valueOf(userDTO.sex));
			serializer.endTag("", WebApi.SEX);

			serializer.endTag("", WebApi.USERDTO);
			// Flushing pushes any buffered output into the StringWriter, so the string returned
			// below includes the closing tags.
			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	// Writes the user's fields as child elements of the currently open tag.
	public static String createXMLString(XmlSerializer serializer, User user) {

		// Each field becomes one start tag, text and end tag, in the order written here, which is
		// the order in the output. Tag names come from WebApi constants where one exists and from
		// string literals otherwise. Text fields pass through Utils.safeString, while numeric
		// fields use String.valueOf, so a 0 is written as the text 0 rather than left out.
		try {
			serializer.startTag("", WebApi.USER_ID);
			serializer.text(String.valueOf(user.user_id));
			serializer.endTag("", WebApi.USER_ID);

			serializer.startTag("", WebApi.INTRODUCTION);
			serializer.text(Utils.safeString(user.intoduction));
			serializer.endTag("", WebApi.INTRODUCTION);

			// The literal login is used because WebApi.LOGIN holds the endpoint file name
			// login.xml, not this tag name.
			serializer.startTag("", "login");
			serializer.text(Utils.safeString(user.login));
			serializer.endTag("", "login");

			serializer.startTag("", "password");
			serializer.text(String.valueOf(user.password));
			serializer.endTag("", "password");

			serializer.startTag("", "userEmail");
			serializer.text(Utils.safeString(user.user_email));
			serializer.endTag("", "userEmail");

			serializer.startTag("", WebApi.NICKNAME);
			serializer.text(Utils.safeString(user.nick_name));
			serializer.endTag("", WebApi.NICKNAME);

			serializer.startTag("", WebApi.PICTURE);
			serializer.text(Utils.safeString(user.picture));
			serializer.endTag("", WebApi.PICTURE);

			serializer.startTag("", WebApi.TYPE);
			serializer.text(String.valueOf(user.type));
			serializer.endTag("", WebApi.TYPE);

			serializer.startTag("", "hzEmail");
			serializer.text(Utils.safeString(user.HZ_email));
			serializer.endTag("", "hzEmail");

			serializer.startTag("", "hzDomain");
			serializer.text(Utils.safeString(user.HZ_domain));
			serializer.endTag("", "hzDomain");

			serializer.startTag("", "signUpTime");
			// Each timestamp is formatted by Utils.formatter and then given the fixed suffix "
			// CST", so the text ends in a space and those three letters whatever the formatted
			// value is.
			serializer.text(Utils.formatter(user.sign_up_time) + " CST");
			serializer.endTag("", "signUpTime");

			serializer.startTag("", "lastSignInTime");
			serializer.text(Utils.formatter(user.last_sign_in_time) + " CST");
			serializer.endTag("", "lastSignInTime");

			serializer.startTag("", "vipSignUpTime");
			serializer.text(Utils.formatter(user.VIP_sign_up_time) + " CST");
			serializer.endTag("", "vipSignUpTime");

			serializer.startTag("", WebApi.DEACTIVE_TIME);
			serializer.text(Utils.formatter(user.deactive_time) + " CST");
			serializer.endTag("", WebApi.DEACTIVE_TIME);

			serializer.startTag("", "lastSyncTime");
			serializer.text(Utils.formatter(user.last_sync_time) + " CST");
			serializer.endTag("", "lastSyncTime");

			serializer.startTag("", "spaceQuota");
			serializer.text(String.valueOf(user.sapce_quota));
			serializer.endTag("", "spaceQuota");

			serializer.startTag("", "spaceUsed");
			serializer.text(String.valueOf(user.sapce_used));
			serializer.endTag("", "spaceUsed");

			serializer.startTag("", "syncQuota");
			serializer.text(String.valueOf(user.sync_quota));
			serializer.endTag("", "syncQuota");

			serializer.startTag("", "syncUsed");
			serializer.text(String.valueOf(user.sync_used));
			serializer.endTag("", "syncUsed");

			serializer.startTag("", "usagePeriod");
			serializer.text(String.valueOf(user.usage_period));
			serializer.endTag("", "usagePeriod");

			serializer.startTag("", "sinaLogin");
			serializer.text(Utils.safeString(user.sina_login));
			serializer.endTag("", "sinaLogin");

			serializer.startTag("", "sinaPassword");
			serializer.text(Utils.safeString(user.sina_password));
			serializer.endTag("", "sinaPassword");

			serializer.startTag("", "renrenLogin");
			serializer.text(Utils.safeString(user.renren_login));
			serializer.endTag("", "renrenLogin");

			serializer.startTag("", "renrenPassword");
			serializer.text(Utils.safeString(user.renren_password));
			serializer.endTag("", "renrenPassword");

			serializer.startTag("", "kaixinLogin");
			serializer.text(Utils.safeString(user.kaixin_login));
			serializer.endTag("", "kaixinLogin");

			serializer.startTag("", "kaixinPassword");
			serializer.text(Utils.safeString(user.kaixin_password));
			serializer.endTag("", "kaixinPassword");

			serializer.startTag("", "qqLogin");
			serializer.text(Utils.safeString(user.qq_login));
			serializer.endTag("", "qqLogin");

			serializer.startTag("", "qqPassword");
			serializer.text(Utils.safeString(user.qq_password));
			serializer.endTag("", "qqPassword");

			serializer.startTag("", "msnLogin");
			serializer.text(Utils.safeString(user.msn_login));
			serializer.endTag("", "msnLogin");

			serializer.startTag("", "msnPassword");
			serializer.text(Utils.safeString(user.msn_password));
			serializer.endTag("", "msnPassword");

			serializer.startTag("", "hasVoiceCount");
			serializer.text(String.valueOf(user.has_voice_count));
			serializer.endTag("", "hasVoiceCount");

			serializer.startTag("", "hasPictureCount");
			serializer.text(String.valueOf(user.has_picture_count));
			serializer.endTag("", "hasPictureCount");

			serializer.startTag("", "hasEncryptCount");
			serializer.text(String.valueOf(user.has_encrypt_count));
			serializer.endTag("", "hasEncryptCount");

			serializer.startTag("", "hasAttachmentCount");
			serializer.text(String.valueOf(user.has_attachment_count));
			serializer.endTag("", "hasAttachmentCount");

			serializer.startTag("", "defaultCategoryId");
			serializer.text(String.valueOf(user.default_category_id));
			serializer.endTag("", "defaultCategoryId");

			serializer.startTag("", "showGps");
			serializer.text(String.valueOf(user.show_gps));
			serializer.endTag("", "showGps");

			serializer.startTag("", "gpsX");
			serializer.text(Utils.safeString(user.gps_x));
			serializer.endTag("", "gpsX");

			serializer.startTag("", "gpsY");
			serializer.text(Utils.safeString(user.gps_y));
			serializer.endTag("", "gpsY");

			serializer.startTag("", "acceptEmail");
			serializer.text(String.valueOf(user.accept_email));
			serializer.endTag("", "acceptEmail");

			serializer.startTag("", "activeGpsX");
			serializer.text(Utils.safeString(user.active_gps_x));
			serializer.endTag("", "activeGpsX");

			serializer.startTag("", "activeGpsY");
			serializer.text(Utils.safeString(user.active_gps_y));
			serializer.endTag("", "activeGpsY");

			// Flushing here lets a caller that reads the serializer's writer see these elements
			// before it closes the enclosing tag.
			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The XML ends up only in the serializer's output; this overload never returns anything
		// but null.
		return null;
	}

}
