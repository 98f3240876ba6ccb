/*
 * Models a note category and converts it to and from a category element with child tags catId,
 * name, description, privacy, createTime, updateTime, userId and parentId. create also reads a
 * deleted tag that createXMLString never writes, so a category written and parsed back comes out
 * with deleted 0. notes and noteNumber live only in memory and take part in neither direction.
 */
package com.telririo.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.telririo.utils.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class Category implements Parcelable{

	private final String TAG = "CategoryTable";

	/**
	 * These defaults are what create leaves when a tag is missing.
	 */
	public long cat_id = 0;	
	public int privacy = 0;
	public int user_id = 0;
	public long parent_id = 0;
	public String name = "";
	public String description = "";
	public Date create_time = null;
	public Date update_time = null;
	public int deleted = 0;

	/**
	 * Neither create nor createXMLString reads or writes these two fields.
	 */
	public ArrayList<Note> notes = new ArrayList<Note>();
	public int noteNumber = 0;
	
	public Category(){
		
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	/**
	 * Builds a bare category element with no XML declaration, e.g.
	 * <category><catId>3</catId><name>Work</name>...</category>, and returns the writer text
	 * directly, unlike Attachment.createXMLString, which re-decodes it; serializer exceptions are
	 * printed, not thrown.
	 */
	public static String createXMLString(Category ca) {
		XmlSerializer xmlSerializer=null;
		StringWriter writer=null;
		try {
			xmlSerializer = Xml.newSerializer();
			 writer = new StringWriter();
		

			xmlSerializer.setOutput(writer); 
			xmlSerializer.startTag("", "category");
			//start
				xmlSerializer.startTag("", "catId");
				xmlSerializer.text(String.valueOf(ca.cat_id));
				xmlSerializer.endTag("", "catId");
				
				xmlSerializer.startTag("", "name");
				xmlSerializer.text(Utils.safeString(ca.name));
				xmlSerializer.endTag("", "name");
				
				xmlSerializer.startTag("", "description");
				xmlSerializer.text(Utils.safeString(ca.description));
				xmlSerializer.endTag("", "description");
				
				xmlSerializer.startTag("", "privacy");
				xmlSerializer.text(String.valueOf(ca.privacy));
				xmlSerializer.endTag("", "privacy");
				
				xmlSerializer.startTag("", "createTime");
				xmlSerializer.text(Utils.formatter(ca.create_time));
				xmlSerializer.endTag("", "createTime");
				
				xmlSerializer.startTag("", "updateTime");
				xmlSerializer.text(Utils.formatter(ca.update_time));
				xmlSerializer.endTag("", "updateTime");
				
				xmlSerializer.startTag("", "userId");
				xmlSerializer.text(String.valueOf(ca.user_id));
				xmlSerializer.endTag("", "userId");
				
				xmlSerializer.startTag("", "parentId");
				xmlSerializer.text(String.valueOf(ca.parent_id));
				xmlSerializer.endTag("", "parentId");
				//end
			xmlSerializer.endTag("", "category");
			xmlSerializer.flush();
		
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return writer.toString();
	}
	
	
	/**
	 * Each field comes from the first descendant with its tag, so an earlier nested element with
	 * the same tag would be read instead. Integer and long fields throw NumberFormatException on
	 * non-numeric text, e.g. privacy "public".
	 */
	public static Category create(Element entry){
		Category cate = new Category();
		Element cateId = (Element)entry.getElementsByTagName("catId").item(0);
		if(cateId!=null){
			cate.cat_id = Long.parseLong(cateId.getTextContent());
		}
		Element name = (Element)entry.getElementsByTagName("name").item(0);
		if(name!=null){
			cate.name = name.getTextContent();
		}
		Element description = (Element)entry.getElementsByTagName("description").item(0);
		if(description!=null){
			cate.description = description.getTextContent();
		}
		Element privacy = (Element)entry.getElementsByTagName("privacy").item(0);
		if(privacy!=null){
			cate.privacy = Integer.parseInt(privacy.getTextContent());
		}
		Element createTime = (Element)entry.getElementsByTagName("createTime").item(0);
		if(createTime!=null){
			cate.create_time = Utils.parseDate(createTime.getTextContent());
		}
		
		Element updateTime = (Element)entry.getElementsByTagName("updateTime").item(0);
		if(updateTime!=null){
			cate.update_time = Utils.parseDate(updateTime.getTextContent());
		}
		
		Element userId = (Element)entry.getElementsByTagName("userId").item(0);
		if(userId!=null){
			cate.user_id = Integer.parseInt(userId.getTextContent());
		}
		
		Element parentId = (Element)entry.getElementsByTagName("parentId").item(0);
		if(parentId!=null){
			cate.parent_id = Long.parseLong(parentId.getTextContent());
		}
		
		// Accepted from incoming XML even though createXMLString omits it.
		Element deleted = (Element)entry.getElementsByTagName("deleted").item(0);
		if(deleted!=null){
			cate.deleted = Integer.parseInt(deleted.getTextContent());
		}
		
		
		return cate;
	}
	
	

}
