/*
 * Parses a comment list reply into its version, a Result and a list of Comment objects, each built
 * by Comment.create from one comment element in document order.
 */
package com.telririo.data;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @description <评论列表> The commentListInfo reply: version, result and every comment element.
 */
public class CommentListInfo {
	public String version = "";
	public Result result = null;
	public ArrayList<Comment> comments = new ArrayList<Comment>();

	public CommentListInfo() {
	}

	/**
	 * Returns null for a null element, as UserListInfo.create does.
	 */
	public static CommentListInfo create(Element info) {
		if (info == null) {
			return null;
		}
		CommentListInfo myInfo = new CommentListInfo();
		Element rootTmp = (Element) info.getElementsByTagName(WebApi.VERSION).item(0);
		if (rootTmp != null) {
			myInfo.version = rootTmp.getTextContent();
		}
		rootTmp = (Element) info.getElementsByTagName(WebApi.RESULT).item(0);
		if (rootTmp != null) {
			myInfo.result = Result.create(rootTmp);
		}
		// getElementsByTagName searches at any depth, so each comment element under info is
		// collected; with none the list stays empty, not null.
		NodeList nodeTmp = info.getElementsByTagName(WebApi.COMMENT);
		for (int i = 0; nodeTmp != null && i < nodeTmp.getLength(); i++) {
			myInfo.comments.add(Comment.create((Element) nodeTmp.item(i)));
		}
		return myInfo;
	}
}
