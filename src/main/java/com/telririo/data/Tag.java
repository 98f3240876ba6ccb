/*
 * Holds one tag, possibly bound to a note, and converts it between DOM elements, an Android Parcel
 * and an XML string. create(Element) reads each known child element, createTagList applies it to
 * every "tag" descendant, and createXMLString writes the fields back under the same element names.
 * Absent elements keep the defaults set on the fields.
 */
package com.telririo.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.telririo.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * @description <标签信息>
 */
public class Tag implements Parcelable {

	private static final String TAG = "Tag";
	public long tag_id = 0;
	public String name = "";
	public String description = "";
	public long note_id = 0;				//标签笔记id
	public int user_id = 0;
	public int privacy = 0;
	public Date create_time = null;	//创建时间
	public Date update_time = null;	//编辑时间
	public int deleted = 0;
	
	public int number = 0;

	public Tag() {
	}

	/**
	 * Both timestamps are set to the current time, as two separate Date objects.
	 */
	public Tag(String name) {
		this.name = name;
		this.create_time = new Date();
		this.update_time = new Date();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written in this order: tag_id, note_id, privacy, user_id, name, description, then
	 * both dates as formatted strings. Whatever reads the Parcel must follow the same order.
	 * deleted and number are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(tag_id);
		dest.writeLong(note_id);
		dest.writeInt(privacy);
		dest.writeInt(user_id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(Utils.formatter(create_time));
		dest.writeString(Utils.formatter(update_time));
	}

	/**
	 * @description <通过读取XML字符信息创建Tag信息>
	 * @param is
	 * @return Tag
	 */
	public static Tag create(InputStream is) {
		return null;
	}
	
	/**
	 * @description <通过读取XML字符信息创建Tag信息>
	 * @param entry
	 * @return Tag
	 */
	public static Tag create(Element entry){
		// Each field is filled only if its element exists. A missing element keeps the default,
		// for example tag_id 0 and empty name. Numeric text that does not parse throws
		// NumberFormatException.
		Tag tag = new Tag();
		Element id = (Element)entry.getElementsByTagName("tagId").item(0);
		if(id != null){
			tag.tag_id = Long.parseLong(id.getTextContent());
		}
		Element name = (Element)entry.getElementsByTagName("name").item(0);
		if(name != null){
			tag.name = name.getTextContent();
		}
		Element description = (Element)entry.getElementsByTagName("description").item(0);
		if(description != null){
			tag.description = description.getTextContent();
		}
		// Element names mix styles: note_id and user_id use underscores, while tagId, createTime
		// and updateTime use camel case. createXMLString emits the same names, so its output
		// parses back here.
		Element note_id = (Element)entry.getElementsByTagName("note_id").item(0);
		if(note_id != null){
			tag.note_id = Long.parseLong(note_id.getTextContent());
		}
		Element privacy = (Element)entry.getElementsByTagName("privacy").item(0);
		if(privacy != null){
			tag.privacy = Integer.parseInt(privacy.getTextContent());
		}
		Element user_id = (Element)entry.getElementsByTagName("user_id").item(0);
		if(user_id != null){
			tag.user_id = Integer.parseInt(user_id.getTextContent());
		}
		Element create_time = (Element)entry.getElementsByTagName("createTime").item(0);
		if(create_time != null){
			tag.create_time = Utils.parseDate(create_time.getTextContent());
		}
		Element update_time = (Element)entry.getElementsByTagName("updateTime").item(0);
		if(update_time != null){
			tag.update_time = Utils.parseDate(update_time.getTextContent());
		}
		// deleted is read here, but createXMLString does not write it, so it resets to 0 after a
		// round trip through that XML.
		Element deleted = (Element)entry.getElementsByTagName("deleted").item(0);
		if(deleted != null){
			tag.deleted = Integer.parseInt(deleted.getTextContent());
		}
		return tag;
	}
	
	/**
	 * @description <链接操作解析成ArrayList>
	 * @param e
	 * @return ArrayList
	 */
	public static ArrayList<Tag> createTagList(Element e){
		// A null element returns null rather than an empty list, so callers must check for both.
		if(e == null){
			return null;
		}else{
			ArrayList<Tag> tags = new ArrayList<Tag>();
			// Matches "tag" elements at any depth below e. If none are found, the list stays
			// empty; a wrapper with three tag children yields three Tags in document order.
			NodeList tagList = e.getElementsByTagName("tag");
			if(tagList != null && tagList.getLength() > 0){
				for(int i = 0; i < tagList.getLength(); i++){
					tags.add(Tag.create((Element)tagList.item(i)));
				}
			}
			return tags;
		}
	}
	
	/**
	 * @description <标签对应的XML>
	 * @param tag
	 * @return String
	 */
	public static String createXMLString(Tag tag) {
		// Writes a single tag element without an XML declaration, because startDocument is never
		// called. Dates pass through Utils.formatter, and name and description pass through
		// Utils.safeString.
		String xml = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = null;
		try {
			writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startTag("", "tag");
			serializer.startTag("", "tagId");
			serializer.text(String.valueOf(tag.tag_id));
			serializer.endTag("", "tagId");
			serializer.startTag("", "name");
			serializer.text(Utils.safeString(tag.name));
			serializer.endTag("", "name");
			serializer.startTag("", "description");
			serializer.text(Utils.safeString(tag.description));
			serializer.endTag("", "description");
			serializer.startTag("", "note_id");
			serializer.text(String.valueOf(tag.note_id));
			serializer.endTag("", "note_id");
			serializer.startTag("", "user_id");
			serializer.text(String.valueOf(tag.user_id));
			serializer.endTag("", "user_id");
			serializer.startTag("", "privacy");
			serializer.text(String.valueOf(tag.privacy));
			serializer.endTag("", "privacy");
			serializer.startTag("", "createTime");
			serializer.text(Utils.formatter(tag.create_time));
			serializer.endTag("", "createTime");
			serializer.startTag("", "updateTime");
			serializer.text(Utils.formatter(tag.update_time));
			serializer.endTag("", "updateTime");
			serializer.endTag("", "tag");
			serializer.flush();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// The string is encoded with the platform default charset and decoded as UTF-8. On
			// Android, whose default is UTF-8, the text comes back unchanged.
			xml = new String(writer.toString().getBytes(), "UTF-8");
		}
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return xml;
	}

}
