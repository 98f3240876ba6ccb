/*
 * Pairs a Note with its User, both parsed from one DOM element by Note.create and User.create;
 * either stays null when its element is missing.
 */
package com.telririo.data;

import org.w3c.dom.Element;

/**
 * @description <笔记信息>
 */
public class RichNote {
	private Note note;
	private User user;

	public RichNote(){
	}
	
	public void setNote(Note note){
		this.note = note;
	}
	
	public void setUser(User user){
		this.user = user;
	}
	
	public Note getNote(){
		return note;
	}
	
	public User getUser(){
		return user;
	}
	
	public static RichNote createRichNote(Element e) {
		RichNote richNote = new RichNote();
		// getElementsByTagName searches descendants at any depth, so the first "note" in document
		// order is taken, even if it is nested.
		Element n = (Element)e.getElementsByTagName("note").item(0);
		if(n !=null){
			richNote.setNote(Note.create(n));
		}
		Element u = (Element)e.getElementsByTagName("user").item(0);
		if(u != null){
			richNote.setUser(User.create(u));
		}
		return richNote;
	}
}
