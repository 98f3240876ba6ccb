/*
 * Turns a parsed XML reply into a NoteListInfo. parseDataFromDoc starts from the document's root
 * element and hands it to parseDataFromEle. That method reads the first version and result
 * elements and builds one RichNote per richNote element. Element names come from WebApi constants,
 * and a missing element leaves its field at the default.
 */
package com.telririo.data;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @description <笔记列表> One RichNote per richNote element. Never null, so callers can read
 * richNotes at once.
 */
public class NoteListInfo {
	public String version = "";
	public Result result = null;
	public ArrayList<RichNote> richNotes = new ArrayList<RichNote>();

	/**
	 * With no root element the caller still gets an empty object, never null.
	 */
	public static NoteListInfo parseDataFromDoc(Document doc) {
		NoteListInfo noteListInfo = new NoteListInfo();
		Element rootE = doc.getDocumentElement();
		if (rootE != null) {
			noteListInfo = parseDataFromEle(rootE);
		}
		return noteListInfo;
	}

	public static NoteListInfo parseDataFromEle(Element rootE) {
		NoteListInfo noteListInfo = new NoteListInfo();
		// getElementsByTagName searches all descendants, so item(0) is the first version element
		// in document order, even one nested deeper; with none it is null.
		Element rootTmp = (Element) rootE.getElementsByTagName(WebApi.VERSION).item(0);
		if (rootTmp != null) {
			noteListInfo.version = rootTmp.getTextContent();
		}
		rootTmp = (Element) rootE.getElementsByTagName(WebApi.RESULT).item(0);
		if (rootTmp != null) {
			noteListInfo.result = Result.create(rootTmp);
		}
		// Every richNote descendant is added in document order, however deeply it is nested.
		NodeList nodeTmp = rootE.getElementsByTagName(WebApi.RICH_NOTE);
		if (nodeTmp != null && nodeTmp.getLength() > 0) {
			for (int i = 0; i < nodeTmp.getLength(); i++) {
				noteListInfo.richNotes.add(RichNote.createRichNote((Element) nodeTmp.item(i)));
			}
		}
		return noteListInfo;
	}
}
