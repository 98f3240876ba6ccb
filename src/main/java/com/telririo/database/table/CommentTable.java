/*
 * Builds the write values for a comment row. There is no cursor parser here, so this class only
 * writes comments.
 */
package com.telririo.database.table;

import static com.telririo.database.table.TableUtils.*;

import android.content.ContentValues;

import com.telririo.data.Comment;

/**
 * 评论表 comment。
 */
public class CommentTable {

	public static final String[] TABLE_COLUMNS = new String[] {
		"comment_id", "note_id", "user_id", "content", "create_time"
	};

	public static ContentValues makeContentValue(Comment comment) {
		ContentValues v = new ContentValues();
		v.put("comment_id", comment.comment_id);
		v.put("note_id", comment.note_id);
		v.put("user_id", comment.user_id);
		v.put("content", comment.content);
		// create_time is the only date and is skipped when null.
		putDate(v, "create_time", comment.create_time);
		return v;
	}
}
