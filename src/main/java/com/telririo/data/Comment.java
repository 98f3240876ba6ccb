/*
 * Holds one comment and builds it from an XML element. create looks up each field by its WebApi
 * tag name among all descendants, takes the first match, parses the ids as numbers and the time
 * through Utils.parseDate.
 */
package com.telririo.data;

import com.telririo.utils.Utils;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * @description <评论> Row of the comment table; one comment element of a commentListInfo reply.
 */
public class Comment {
	public long comment_id = 0;
	public long note_id = 0;
	public int user_id = 0;
	public String content = "";
	public Date create_time = null;

	/**
	 * A missing element keeps its field default; a non-numeric id throws NumberFormatException.
	 */
	public static Comment create(Element entry) {
		Comment comment = new Comment();
		// item(0) is null when the tag is absent, hence the null check before each parse.
		Element e = (Element) entry.getElementsByTagName(WebApi.COMMENT_ID).item(0);
		if (e != null) {
			comment.comment_id = Long.parseLong(e.getTextContent());
		}
		e = (Element) entry.getElementsByTagName(WebApi.NOTE_ID).item(0);
		if (e != null) {
			comment.note_id = Long.parseLong(e.getTextContent());
		}
		e = (Element) entry.getElementsByTagName(WebApi.USER_ID).item(0);
		if (e != null) {
			comment.user_id = Integer.parseInt(e.getTextContent());
		}
		e = (Element) entry.getElementsByTagName(WebApi.CONTENT).item(0);
		if (e != null) {
			comment.content = e.getTextContent();
		}
		e = (Element) entry.getElementsByTagName(WebApi.CREATE_TIME).item(0);
		if (e != null) {
			comment.create_time = Utils.parseDate(e.getTextContent());
		}
		return comment;
	}

	@Override
	public String toString() {
		// user_id and create_time are left out of the text.
		return "Comment [comment_id=" + comment_id + ", note_id=" + note_id + ", content=" + content + "]";
	}
}
