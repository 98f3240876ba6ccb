/*
 * Parses a server reply into a version string, a Result and a list of Attachment objects, one for
 * each attachment element anywhere under the root.
 */
package com.telririo.data;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AttachmentOnlineList {
	public String version = "";
	public Result result = null;
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	
	/**
	 * Returns null only when the document has no root element.
	 */
	public static AttachmentOnlineList parseDataFromDoc(Document doc){
		Element rootE = doc.getDocumentElement();
		AttachmentOnlineList attachmentOnlinelist = null;
		if(rootE!=null){
			attachmentOnlinelist = parseDataFromEle(rootE);
		}
		
		return attachmentOnlinelist;
	}
	
	public static AttachmentOnlineList parseDataFromEle(Element rootE){
		
		AttachmentOnlineList attachmentOnlineList = new AttachmentOnlineList();   
		Element versionE = (Element)rootE.getElementsByTagName("version").item(0);
		if(versionE!=null){
			attachmentOnlineList.version = versionE.getTextContent();
		}
		Element resultE = (Element)rootE.getElementsByTagName("result").item(0);
		if(resultE!=null){
			attachmentOnlineList.result = Result.create(resultE); 
		}
		
		// getElementsByTagName searches all descendants in document order, so the list keeps that
		// order, and a reply with no attachment elements gives an empty, non-null list.
		NodeList attachmentNodelist = rootE.getElementsByTagName("attachment");
		if(attachmentNodelist!=null&&attachmentNodelist.getLength()>0){
			for(int i=0;i<attachmentNodelist.getLength();i++){
				// Re-runs the same query on every pass, so item(i) is the same element as
				// attachmentNodelist.item(i).
				Element attachmentE =  (Element)rootE.getElementsByTagName("attachment").item(i);
				attachmentOnlineList.attachments.add(Attachment.create(attachmentE));
			}
		}

		return attachmentOnlineList;
	}
}
