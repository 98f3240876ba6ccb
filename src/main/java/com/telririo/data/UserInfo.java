/*
 * Reads a server reply into a UserInfo holding the version text, a Result, one User and the notes
 * under the share list. parseDataFromDoc takes the document's root element and hands it to
 * parseDataFromEle, which looks up each part by tag name among all descendants and keeps the first
 * match. Any part that is missing leaves its default: an empty version, a null result and user,
 * and an empty note list.
 */
package com.telririo.data;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserInfo {
	public ArrayList<Note> shareNotes = new ArrayList<Note>();
	public User user = null;
	public String version = "";
	public Result result = null;
	

	public static UserInfo parseDataFromDoc(Document doc) {
		UserInfo userInfo = null;
		Element rootE = doc.getDocumentElement();
		if (rootE != null) {
			userInfo = parseDataFromEle(rootE);
		}
		return userInfo;
	}

	public static UserInfo parseDataFromEle(Element rootE) {
		UserInfo userInfo = new UserInfo();
		Element rootTmp = null;
		NodeList nodeTmp = null;
		Element myTmp = null;

		rootTmp = (Element) rootE.getElementsByTagName(WebApi.VERSION).item(0);
		if (rootTmp != null) {
			userInfo.version = rootTmp.getTextContent();
		}

		rootTmp = (Element) rootE.getElementsByTagName(WebApi.RESULT).item(0);
		if (rootTmp != null) {
			userInfo.result = Result.create(rootTmp);
		}
		
		rootTmp = (Element) rootE.getElementsByTagName(WebApi.USER).item(0);
		if (rootTmp != null) {
			userInfo.user = User.create(rootTmp);
		}
		
		rootTmp = (Element) rootE.getElementsByTagName(WebApi.SHARE_LIST).item(0);
		if (rootTmp != null) {
			nodeTmp = rootTmp.getElementsByTagName(WebApi.NOTE);
			if ((nodeTmp != null) && (nodeTmp.getLength() > 0)) {
				Note myNote = null;
				for (int i = 0; i < nodeTmp.getLength(); i++) {
					// Notes are appended in document order, one for each note element anywhere
					// under the first share list.
					myTmp = (Element) rootTmp.getElementsByTagName(WebApi.NOTE)
							.item(i);
					myNote = Note.create(myTmp);
					userInfo.shareNotes.add(myNote);
				}
			}
		}
		return userInfo;
	}
}
