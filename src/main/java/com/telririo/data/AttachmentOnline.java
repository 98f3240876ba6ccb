/*
 * Holds an attachment record as the server reports it, keeping ids and size as raw element text
 * instead of numbers, plus an update time. createAttachmentOnline fills it from a DOM element
 * through the setters, taking each field from the first descendant with the matching tag and
 * leaving the empty-string, null or 0 default when a tag is absent.
 */
package com.telririo.data;

import com.telririo.utils.Utils;

import java.util.Date;

import org.w3c.dom.Element;

public class AttachmentOnline {
	public String attachmentId = "";
	public String noteId = "";
	public Date  createTime = null;
	public String serverPath = "";
	public String name = "";
	/**
	 * Kept as text, e.g. "12.0" stays a string, so reading it can never fail on number parsing.
	 */
	public String size = "";
    public int deleted = 0;
    public Date updateTime = null;
    
	public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	public String getNoteId() {
		return noteId;
	}
	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getServerPath() {
		return serverPath;
	}
	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	
	public int getDeleted() {
		return deleted;
	}
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * Of all fields only deleted goes through Integer.parseInt, so deleted text such as "no"
	 * throws NumberFormatException out of this method; both dates go through Utils.parseDate.
	 */
	public static AttachmentOnline createAttachmentOnline(Element entry){
		AttachmentOnline attachmentOnline = new AttachmentOnline();
		Element attachmentIdElement = (Element)entry.getElementsByTagName("attachmentId").item(0);
		if(attachmentIdElement!=null){
			attachmentOnline.setAttachmentId(attachmentIdElement.getTextContent());
		}
		Element noteIdElement = (Element)entry.getElementsByTagName("noteId").item(0);
		if(noteIdElement!=null){
			attachmentOnline.setNoteId(noteIdElement.getTextContent());
		}
		Element createTimeElement = (Element)entry.getElementsByTagName("createTime").item(0);
		if(createTimeElement!=null){
			attachmentOnline.setCreateTime(Utils.parseDate(createTimeElement.getTextContent()));
		}
		Element serverPathElement = (Element)entry.getElementsByTagName("serverPath").item(0);
		if(serverPathElement!=null){
			attachmentOnline.setServerPath(serverPathElement.getTextContent());
		}
		Element nameElement = (Element)entry.getElementsByTagName("name").item(0);
		if(nameElement!=null){
			attachmentOnline.setName(nameElement.getTextContent());
		}
		Element sizeElement = (Element)entry.getElementsByTagName("size").item(0);
		if(sizeElement!=null){
			attachmentOnline.setSize(sizeElement.getTextContent());
		}
		Element deletedElement = (Element)entry.getElementsByTagName("deleted").item(0);
		if(deletedElement!=null){
			attachmentOnline.setDeleted(Integer.parseInt(deletedElement.getTextContent()));
		}
		// Attachment.createXMLString writes no updateTime tag, so for XML built that way this
		// field stays null.
		Element updateTimeElement = (Element)entry.getElementsByTagName("updateTime").item(0);
		if(updateTimeElement!=null){
			attachmentOnline.setUpdateTime(Utils.parseDate(updateTimeElement.getTextContent()));
		}
		
		return attachmentOnline;
	}
    
}
