/*
 * Builds a UserListInfo from a reply element: the first version and result found at any depth,
 * plus one User for each user element in document order. A null element yields null rather than an
 * empty object.
 */
package com.telririo.data;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserListInfo {

	public String version = "";
	public Result result = null;
	public ArrayList<User> users = new ArrayList<User>();

	public static UserListInfo create(Element info) {
		UserListInfo myInfo = null;
		if (info == null) {
			return myInfo;
		}
		
		myInfo = new UserListInfo();
		//info dom not null!!
		
		Element rootTmp = null;
		NodeList nodeTmp = null;
		Element myTmp = null;
		
		rootTmp = (Element) info.getElementsByTagName(WebApi.VERSION).item(0);
		if (rootTmp != null) {
			myInfo.version = rootTmp.getTextContent();
		}

		rootTmp = (Element) info.getElementsByTagName(WebApi.RESULT).item(0);
		if (rootTmp != null) {
			myInfo.result = Result.create(rootTmp);
		}
		
		// Nested user elements are matched as well, because getElementsByTagName searches every
		// descendant.
		nodeTmp = info.getElementsByTagName(WebApi.USER);
		if (nodeTmp != null && nodeTmp.getLength() > 0) {
			User myUser = null;
			for (int i = 0; i < nodeTmp.getLength(); i++) {
				myTmp = (Element) nodeTmp.item(i);
				myUser = User.create(myTmp);
				myInfo.users.add(myUser);
			}
		}
		
		return myInfo;
	}
	
}
