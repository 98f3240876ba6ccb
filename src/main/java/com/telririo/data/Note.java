/*
 * Carries one note between the sync XML, Android parcels and the app's screens. create fills the
 * stored fields from a note element and then adds its tag list through Tag.createTagList; the
 * Parcel constructor and writeToParcel copy the same stored fields in one fixed order, and CREATOR
 * lets Android rebuild a Note from a parcel. The fields below the not-stored marker are not
 * parcelled, so after unparceling they hold their defaults.
 */
package com.telririo.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.telririo.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * @description <笔记信息> Stored fields mirror the note/sharenote columns (gps_x/gps_y are
 * create_gps_x/create_gps_y); the parcel carries the stored fields only.
 */
public class Note implements Parcelable {

	/**
	 * Zero and the empty string are the values a note keeps for any element the XML lacks.
	 */
	public long note_id = 0;
	public long category_id = 0;
	public int user_id = 0;
	public int type = 0;
	public int size = 0;
	public int privacy = 0;
	public int deleted = 0;
	public int view_count = 0;
	public int like_count = 0;
	public int comment_count = 0;
	public int collect_count = 0;
	public int share_count = 0;
	public int tag_count = 0;
	public int attachment_count = 0;
	public int create_type = 0;
	public String title = "";
	public String description = "";
	public String content = "";
	public String source = "";
	public String source_program = "";
	public String server_path = "";
	public String url = "";
	public String thumbnail = "";
	public String gps_x = "";
	public String gps_y = "";
	public String source_url = "";
	public boolean has_voice = false;
	public boolean has_picture = false;
	public boolean has_encrypt = false;
	public boolean has_attachment = false;
	/**
	 * Dates stay null until parsed; they travel through the parcel as Serializable, which carries
	 * null as well.
	 */
	public Date create_time = null;
	public Date update_time = null;
	public Date sync_time = null;

	// not stored
	public String category = "";	//笔记本名称
	/**
	 * Filled by create from the note's tag list, while tagList, holding names only, is left empty
	 * there.
	 */
	public ArrayList<Tag> tags = new ArrayList<Tag>();
	public ArrayList<String> tagList = new ArrayList<String>();	//标签名称
	/**
	 * create does not fill the attachments.
	 */
	public ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();
	public String profileImageUrl = "";

	public Note() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so a new stored field has to be added at
	 * the same place in both.
	 */
	private Note(Parcel in) {
		note_id = in.readLong();
		category_id = in.readLong();
		user_id = in.readInt();
		type = in.readInt();
		size = in.readInt();
		privacy = in.readInt();
		deleted = in.readInt();
		view_count = in.readInt();
		like_count = in.readInt();
		comment_count = in.readInt();
		collect_count = in.readInt();
		share_count = in.readInt();
		tag_count = in.readInt();
		attachment_count = in.readInt();
		create_type = in.readInt();
		title = in.readString();
		description = in.readString();
		content = in.readString();
		source = in.readString();
		source_program = in.readString();
		server_path = in.readString();
		url = in.readString();
		thumbnail = in.readString();
		gps_x = in.readString();
		gps_y = in.readString();
		source_url = in.readString();
		// Booleans travel as ints with 1 for true, so any other value reads as false.
		has_voice = in.readInt() == 1;
		has_picture = in.readInt() == 1;
		has_encrypt = in.readInt() == 1;
		has_attachment = in.readInt() == 1;
		create_time = (Date) in.readSerializable();
		update_time = (Date) in.readSerializable();
		sync_time = (Date) in.readSerializable();
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, hence 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match Note(Parcel).
		dest.writeLong(note_id);
		dest.writeLong(category_id);
		dest.writeInt(user_id);
		dest.writeInt(type);
		dest.writeInt(size);
		dest.writeInt(privacy);
		dest.writeInt(deleted);
		dest.writeInt(view_count);
		dest.writeInt(like_count);
		dest.writeInt(comment_count);
		dest.writeInt(collect_count);
		dest.writeInt(share_count);
		dest.writeInt(tag_count);
		dest.writeInt(attachment_count);
		dest.writeInt(create_type);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(content);
		dest.writeString(source);
		dest.writeString(source_program);
		dest.writeString(server_path);
		dest.writeString(url);
		dest.writeString(thumbnail);
		dest.writeString(gps_x);
		dest.writeString(gps_y);
		dest.writeString(source_url);
		dest.writeInt(has_voice ? 1 : 0);
		dest.writeInt(has_picture ? 1 : 0);
		dest.writeInt(has_encrypt ? 1 : 0);
		dest.writeInt(has_attachment ? 1 : 0);
		// The dates go last as Serializable, matching the three readSerializable casts in the
		// constructor.
		dest.writeSerializable(create_time);
		dest.writeSerializable(update_time);
		dest.writeSerializable(sync_time);
	}

	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		// Delegates to the private Parcel constructor, the one way code outside the class rebuilds
		// a note from a parcel.
		public Note createFromParcel(Parcel in) {
			return new Note(in);
		}

		// Lets Parcel build arrays of notes, e.g. for a parcelable array extra.
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	/** Text of the first descendant named name, or null when there is none (User's parser too). */
	static String text(Element entry, String name) {
		Element e = (Element) entry.getElementsByTagName(name).item(0);
		return e == null ? null : e.getTextContent();
	}

	/**
	 * Element names are those of the sync XML; content is taken as it comes (not Base64). The lookup
	 * searches all descendants, so the tagList (whose tags repeat names such as description,
	 * createTime and userId) must come after the note's own elements. A missing element keeps its
	 * default; a non-numeric number throws NumberFormatException.
	 */
	public static Note create(Element entry) {
		// Starts from the field defaults, which remain for each element the XML lacks.
		Note note = new Note();
		String s;
		// The text "42" gives 42; an element with empty text throws NumberFormatException, since
		// parsing "" fails.
		if ((s = text(entry, WebApi.NOTE_ID)) != null) note.note_id = Long.parseLong(s);
		if ((s = text(entry, WebApi.CATEGORY_ID)) != null) note.category_id = Long.parseLong(s);
		if ((s = text(entry, WebApi.PRIVACY)) != null) note.privacy = Integer.parseInt(s);
		if ((s = text(entry, WebApi.DELETED)) != null) note.deleted = Integer.parseInt(s);
		if ((s = text(entry, WebApi.TYPE)) != null) note.type = Integer.parseInt(s);
		if ((s = text(entry, WebApi.SIZE)) != null) note.size = Integer.parseInt(s);
		if ((s = text(entry, WebApi.VIEW_COUNT)) != null) note.view_count = Integer.parseInt(s);
		if ((s = text(entry, WebApi.LIKE_COUNT)) != null) note.like_count = Integer.parseInt(s);
		if ((s = text(entry, WebApi.COMMENT_COUNT)) != null) note.comment_count = Integer.parseInt(s);
		// collectCount and syncTime are matched by literal name rather than by WebApi constants.
		if ((s = text(entry, "collectCount")) != null) note.collect_count = Integer.parseInt(s);
		if ((s = text(entry, WebApi.SHARE_COUNT)) != null) note.share_count = Integer.parseInt(s);
		if ((s = text(entry, WebApi.TAG_COUNT)) != null) note.tag_count = Integer.parseInt(s);
		if ((s = text(entry, WebApi.USER_ID)) != null) note.user_id = Integer.parseInt(s);
		if ((s = text(entry, WebApi.ATTACHMENT_COUNT)) != null) note.attachment_count = Integer.parseInt(s);
		// Text fields take the element's full text content, including the text of any nested
		// children.
		if ((s = text(entry, WebApi.TITL)) != null) note.title = s;
		if ((s = text(entry, WebApi.DESCRITPION)) != null) note.description = s;
		if ((s = text(entry, WebApi.SOURCE)) != null) note.source = s;
		if ((s = text(entry, WebApi.SOURCE_PROFRAM)) != null) note.source_program = s;
		if ((s = text(entry, WebApi.SERVER_PATH)) != null) note.server_path = s;
		if ((s = text(entry, WebApi.URL)) != null) note.url = s;
		if ((s = text(entry, WebApi.THUMBNAIL)) != null) note.thumbnail = s;
		// The XML's create-GPS coordinates land in gps_x and gps_y and are kept as strings without
		// parsing.
		if ((s = text(entry, WebApi.CREATE_GPS_X)) != null) note.gps_x = s;
		if ((s = text(entry, WebApi.CREATE_GPS_Y)) != null) note.gps_y = s;
		if ((s = text(entry, WebApi.SOURCE_URL)) != null) note.source_url = s;
		if ((s = text(entry, WebApi.CONTENT)) != null) note.content = s;
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes"
		// gives false.
		if ((s = text(entry, WebApi.HAS_VOICE)) != null) note.has_voice = Boolean.parseBoolean(s);
		if ((s = text(entry, WebApi.HAS_PICTURE)) != null) note.has_picture = Boolean.parseBoolean(s);
		if ((s = text(entry, WebApi.HAS_ENCRYPT)) != null) note.has_encrypt = Boolean.parseBoolean(s);
		if ((s = text(entry, WebApi.HAS_ATTACHMENT)) != null) note.has_attachment = Boolean.parseBoolean(s);
		if ((s = text(entry, WebApi.CREATE_TIME)) != null) note.create_time = Utils.parseDate(s);
		if ((s = text(entry, "syncTime")) != null) note.sync_time = Utils.parseDate(s);
		if ((s = text(entry, WebApi.UPDATE_TIME)) != null) note.update_time = Utils.parseDate(s);
		if ((s = text(entry, WebApi.CREATE_TYPE)) != null) note.create_type = Integer.parseInt(s);
		// Only the first tag list element is passed on, and a null result from Tag.createTagList
		// keeps the default list.
		ArrayList<Tag> tags = Tag.createTagList((Element) entry.getElementsByTagName(WebApi.TAG_LIST).item(0));
		if (tags != null) {
			note.tags = tags;
		}
		return note;
	}
}
