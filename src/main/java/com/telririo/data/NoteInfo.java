package com.telririo.data;

/**
 * @description <笔记详情> MyNoteActivity only declares a field of this type; nothing fills it.
 */
public class NoteInfo {
}
