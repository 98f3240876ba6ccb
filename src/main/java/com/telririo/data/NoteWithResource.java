package com.telririo.data;

import java.util.ArrayList;

/**
 * @description <笔记及其资源> The noteWithResource element of the sync XML (SyncDTO reads and
 * writes it).
 */
public class NoteWithResource {
	public Note note = new Note();
	public ArrayList<Resource> resourceList = new ArrayList<Resource>();

	public NoteWithResource() {
	}
}
