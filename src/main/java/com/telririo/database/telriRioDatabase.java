/*
 * Wraps one SQLite database of notes, tags, categories, attachments, comments, messages, users and
 * resources, along with a sync queue and a search table that native code maintains. Both Context
 * constructors replace the static SQLiteOpenHelper that every method, including the static getDb,
 * goes through, so one of them must run before any other call. Triggers installed by
 * createTriggers copy each write to the note, tag, category and attachment tables into the sync
 * table. Note writes also keep the fsearch table current through the native insertContent,
 * updateContent and deleteContent calls. Most methods are synchronized on the instance and return
 * one of three things: a parsed object, a count or row id, or an open Cursor that the caller must
 * close.
 */
package com.telririo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telririo.data.Attachment;
import com.telririo.data.Category;
import com.telririo.data.Comment;
import com.telririo.data.Message;
import com.telririo.data.Note;
import com.telririo.data.Resource;
import com.telririo.data.Setting;
import com.telririo.data.Tag;
import com.telririo.data.User;
import com.telririo.database.table.AttachmentTable;
import com.telririo.database.table.CategoryTable;
import com.telririo.database.table.CommentTable;
import com.telririo.database.table.MessageTable;
import com.telririo.database.table.NoteTable;
import com.telririo.database.table.ResourceTable;
import com.telririo.database.table.TagTable;
import com.telririo.database.table.UserTable;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MyUtils;
import com.telririo.utils.Utils;

import java.util.Date;

/**
 * The instance methods lock this object, and the static methods lock the class. Because
 * mOpenHelper is static, two instances built from different paths still share whichever helper was
 * constructed last.
 */
public class telriRioDatabase {

    final private static String TAG = "telriRio DatabaseHelper";
    /**
     * Joins the directory and the file name with no separator in between, so Setting.DB_DIR_PATH
     * must already end with one. The native search calls always receive this path, even when the
     * fullpath constructor opened a different file.
     */
    final private static String DATABASE_NAME = Setting.DB_DIR_PATH+Setting.DB_NAME;
    /**
     * Passed to the helper as the schema version. onCreate and onUpgrade are empty, so changing
     * this number alone creates or alters no table.
     */
    final private static int DATABASE_VERSION = 100;
    /**
     * Read by getInstance and close.
     */
    private static telriRioDatabase instance = null;
    /**
     * Static and shared by every instance. Each Context constructor overwrites it, so getDb and
     * every instance method use the helper built most recently.
     */
    private static DatabaseHelper mOpenHelper = null;
    private Context mContext = null;
    
    /**
     * Run only by getDbInfo when reading dbinfo fails. IF NOT EXISTS leaves an existing table
     * untouched.
     */
    String createDbInfoSql = "CREATE TABLE IF NOT EXISTS dbinfo (id integer primary key autoincrement, ver varchar(60), info varchar(2000))";
    /**
     * insertShareNote fills this table with the map from NoteTable.makeContentValue, so its
     * columns must include every key that map holds, or the insert returns -1. note_id is the
     * primary key.
     */
    String createShareNoteTableSql = "CREATE TABLE IF NOT EXISTS [sharenote] ([note_id] BIGINT(20) DEFAULT (0), [title] CHAR(32) DEFAULT (NULL), [description] CHAR(255) DEFAULT (NULL), [content] BLOB, [type] INT DEFAULT (0), [source] CHAR(128) DEFAULT (NULL), [source_program] CHAR(128) DEFAULT (NULL), [size] INT DEFAULT (NULL), [server_path] CHAR(255) DEFAULT (NULL), [url] CHAR(128) DEFAULT (NULL), [thumbnail] CHAR(128) DEFAULT (NULL), [has_voice] BOOLEAN DEFAULT (0), [has_picture] BOOLEAN DEFAULT (0), [has_encrypt] BOOLEAN DEFAULT (0), [has_attachment] BOOLEAN DEFAULT (0), [privacy] INT DEFAULT (0), [deleted] INT DEFAULT (0), [sync_time] DATETIME DEFAULT (NULL), [view_count] INT DEFAULT (0), [like_count] INT DEFAULT (0), [comment_count] INT DEFAULT (0), [collect_count] INT DEFAULT (0), [share_count] INT DEFAULT (0),[tag_count] INT DEFAULT (0), [attachment_count] INT DEFAULT (0), [create_gps_x] CHAR(16) DEFAULT (NULL), [create_gps_y] CHAR(16) DEFAULT (NULL), [create_time] DATETIME DEFAULT (NULL), [update_time] DATETIME DEFAULT (NULL), [create_type] INT(1) DEFAULT (0), [source_url] CHAR(128) DEFAULT (NULL), [user_id] INT DEFAULT (NULL), [category_id] INT DEFAULT (NULL), CONSTRAINT [sqlite_autoindex_note_1] PRIMARY KEY ([note_id]))";

    /**
     * A thin SQLiteOpenHelper whose onCreate and onUpgrade do nothing. The tables this class reads
     * are not created here, except for the two that getDbInfo creates, and a version change
     * migrates nothing.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Full form of the constructor; the other two delegate to it with a null CursorFactory.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }

        /**
         * Opens the named file at DATABASE_VERSION.
         */
        public DatabaseHelper(Context context, String name) {
            this(context, name, DATABASE_VERSION);
        }

        /**
         * Passes a null factory, so cursors use the default implementation.
         */
        public DatabaseHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }
        
        /**
         * Adds nothing to the base behaviour.
         */
        @Override
        public void onOpen(SQLiteDatabase db){
            super.onOpen(db);
        }

        /**
         * Closes the cached database. The next getReadableDatabase or getWritableDatabase call
         * opens it again.
         */
        @Override
        public synchronized void close() {
        	super.close();
        }
        
        /**
         * Empty: a file that has no tables yet gets none from here.
         */
        public void onCreate(SQLiteDatabase db) {
        }

        /**
         * Empty: old files keep their schema whatever version number is stored in them.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Leaves mContext null and does not touch mOpenHelper. Methods called on this instance use
     * whatever helper an earlier Context constructor created, and fail if none has run.
     */
    public telriRioDatabase() {
    }

    /**
     * Opens the default file at DATABASE_NAME.
     */
    public telriRioDatabase(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext, DATABASE_NAME);
    }

    /**
     * Opens the file at fullpath. The native fsearch calls still pass DATABASE_NAME.
     */
    public telriRioDatabase(Context context, String fullpath) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext, fullpath);
    }

    /**
     * Returns instance when it is set. Otherwise it builds a new object on each call, and that
     * constructor replaces the shared helper.
     */
    public static synchronized telriRioDatabase getInstance(Context context) {
        return null == instance ? new telriRioDatabase(context) : instance;
    }

    /**
     * Static access to the shared helper. It throws a NullPointerException if no Context
     * constructor has run yet.
     */
    public static synchronized SQLiteDatabase getDb(boolean writeable) {
        return writeable ? mOpenHelper.getWritableDatabase() : mOpenHelper
                .getReadableDatabase();
    }

    /**
     * Does anything only while instance is set: it closes the shared helper and clears instance.
     */
    public void close() {
    	if(null != instance){
    		mOpenHelper.close();
    		instance = null;
    	}
    }

    /**
     * Installs every trigger this class relies on. Each one is dropped before it is created, so
     * running the method again rebuilds the set with no duplicate-name errors. The two cascade
     * triggers come first; they are followed by three sync triggers each for note, tag, category
     * and attachment. Each sync trigger writes a sync row of (data_type, data_id, user_id), with
     * data_type 1 for notes, 2 for tags, 3 for categories and 4 for attachments.
     */
    public void createTriggers() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.execSQL("DROP TRIGGER IF EXISTS `delete_note`");
        // Deleting a note row also removes its tag and attachment rows. Those nested deletes fire
        // the tag and attachment triggers as well, so the removed children are queued in sync too.
        String sql = "CREATE TRIGGER delete_note AFTER DELETE ON note "
        		+ "FOR EACH ROW BEGIN DELETE from tag where "
        		+ "note_id=old.note_id; DELETE from attachment where "
        		+ "note_id= old.note_id; END;";
        db.execSQL(sql);
        
        db.execSQL("DROP TRIGGER IF EXISTS `update_note_count`");
        // Recounts tag_count on the parent note after a tag row is deleted. That update of note
        // fires update_note_sync, so the note is queued as well. Example: a note with 3 tags that
        // loses one is set to tag_count 2.
        sql = "create trigger update_note_count after delete on tag for each "
        		+"row begin update note set tag_count=( select count(*) from "
        		+"tag where note_id=old.note_id ) where note_id=old.note_id; END;";
        db.execSQL(sql);
        
	    //同步触发器
        
        //++++++++++++++++++++++++++++ note +++++++++++++++++++++++++++++++
        db.execSQL("DROP TRIGGER IF EXISTS `insert_note_sync`");
	    // REPLACE INTO inserts the row and drops any existing sync row that clashes with it on a
	    // unique key. How many rows one record leaves behind therefore depends on the keys of the
	    // sync table.
	    sql =  "CREATE TRIGGER insert_note_sync AFTER INSERT ON note "
	    		+"FOR EACH ROW BEGIN "
	    		+"REPLACE INTO sync (data_type,data_id,user_id) "
	    		+"VALUES(1,new.note_id,new.user_id);"
	    		+"END;";
        db.execSQL(sql);

        db.execSQL("DROP TRIGGER IF EXISTS `update_note_sync`");
		sql =  "CREATE TRIGGER update_note_sync AFTER UPDATE ON note "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(1,new.note_id,new.user_id);"
			    +"END;";
        db.execSQL(sql);

        db.execSQL("DROP TRIGGER IF EXISTS `delete_note_sync`");
		// The old.* values are used because the row no longer exists. The queued entry keeps the
		// deleted note's id and owner.
		sql =  "CREATE TRIGGER delete_note_sync AFTER DELETE ON note "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(1,old.note_id,old.user_id);"
			    +"END;";
        db.execSQL(sql);
	    
	    
        //++++++++++++++++++++++++++++ tag +++++++++++++++++++++++++++++++
        db.execSQL("DROP TRIGGER IF EXISTS `insert_tag_sync`");
	    sql =  "CREATE TRIGGER insert_tag_sync AFTER INSERT ON tag "
+"FOR EACH ROW BEGIN "
		    		+"REPLACE INTO sync (data_type,data_id,user_id) "
		    		+"VALUES(2,new.tag_id,new.user_id);"
		    		+"END;";
        db.execSQL(sql);

        db.execSQL("DROP TRIGGER IF EXISTS `update_tag_sync`");
		sql =  "CREATE TRIGGER update_tag_sync AFTER UPDATE ON tag "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(2,new.tag_id,new.user_id);"
			    +"END;";
        db.execSQL(sql);

        db.execSQL("DROP TRIGGER IF EXISTS `delete_tag_sync`");
		sql =  "CREATE TRIGGER delete_tag_sync AFTER DELETE ON tag "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(2,old.tag_id,old.user_id);"
			    +"END;";
        db.execSQL(sql);
        
        
        //+++++++++++++++++++++++++ category +++++++++++++++++++++++++++
        db.execSQL("DROP TRIGGER IF EXISTS `insert_category_sync`");
	    sql =  "CREATE TRIGGER insert_category_sync AFTER INSERT ON category "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(3,new.cat_id,new.user_id);"
			    +"END;";
        db.execSQL(sql);

        db.execSQL("DROP TRIGGER IF EXISTS `update_category_sync`");
		sql =  "CREATE TRIGGER update_category_sync AFTER UPDATE ON category "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(3,new.cat_id,new.user_id);"
			    +"END;";
        db.execSQL(sql);

        db.execSQL("DROP TRIGGER IF EXISTS `delete_category_sync`");
		sql =  "CREATE TRIGGER delete_category_sync AFTER DELETE ON category "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(3,old.cat_id,old.user_id);"
			    +"END;";
        db.execSQL(sql);
        
        
        //+++++++++++++++++++++++++++ attachment +++++++++++++++++++++++
        db.execSQL("DROP TRIGGER IF EXISTS `insert_attachment_sync`");
	    // The attachment triggers write Setting.USER_ID as a literal fixed when this SQL is built,
	    // not a column value. Their sync rows carry the user id that was current when
	    // createTriggers last ran, and after a user change the method must run again for new rows
	    // to carry the new id.
	    sql =  "CREATE TRIGGER insert_attachment_sync AFTER INSERT ON attachment "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(4,new.attachment_id,"+Setting.USER_ID+");"
			    +"END;";
        db.execSQL(sql);

        db.execSQL("DROP TRIGGER IF EXISTS `update_attachment_sync`");
		sql =  "CREATE TRIGGER update_attachment_sync AFTER UPDATE ON attachment "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(4,new.attachment_id,"+Setting.USER_ID+");"
			    +"END;";
        db.execSQL(sql);

        db.execSQL("DROP TRIGGER IF EXISTS `delete_attachment_sync`");
		sql =  "CREATE TRIGGER delete_attachment_sync AFTER DELETE ON attachment "
			    +"FOR EACH ROW BEGIN "
			    +"REPLACE INTO sync (data_type,data_id,user_id) "
			    +"VALUES(4,old.attachment_id,"+Setting.USER_ID+");"
			    +"END;";
        db.execSQL(sql);
        
        // Closes the helper's cached database. The next getWritableDatabase or getReadableDatabase
        // call reopens it.
        db.close();
    }

	/**
	 * Counts rows in sqlite_master that have type 'table' and the given name, after trimming
	 * surrounding spaces. It returns false for a null name, for a count of 0, and for any
	 * exception thrown by the query.
	 */
	public synchronized boolean tabbleIsExist(String tableName){
		boolean result = false;
		if(tableName == null){
			return false;
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		try{
			String sql = "select count(*) as c from sqlite_master"
							+" where type ='table' and name =? ";
			Cursor cursor = db.rawQuery(sql,new String[]{tableName.trim()});
			if(cursor.moveToNext()){
				int count = cursor.getInt(0);
				if(count>0){
					result = true;
				}
			}
			cursor.close();
		}catch(Exception e){
		}
		
		return result;
	}
	
    /**
     * Matches on note_id alone, so soft-deleted notes (deleted != 0) also count as present. The
     * other record isExists overloads follow the same pattern against their own tables.
     */
    public synchronized boolean isExists(Note note) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;

        Cursor cursor = Db.query("note", new String[] {
                "note_id"
        },
                "note_id =? ",
                new String[] {
                    String.valueOf(note.note_id)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }

        cursor.close();
        return ret;
    }
    
    /**
     * Asks the native code whether fsearch already holds a document with this docid. It always
     * checks the default database file.
     */
    public synchronized boolean isExists(String docid) {
    	return isExists(DATABASE_NAME, docid, "fsearch");
    }
    
    public synchronized boolean isExists(Attachment attachment) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;
        Cursor cursor = Db.query("attachment", new String[] {
                "attachment_id"
        },
        		"attachment_id =? ",
                new String[] {
                    String.valueOf(attachment.attachment_id)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }
        
        cursor.close();
        return ret;
    }
    
    /**
     * Identifies a resource by server_path instead of by an id. Two resources with the same
     * server_path are treated as the same one.
     */
    public synchronized boolean isExists(Resource resource) {
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;

        Cursor cursor = Db.query("resource", new String[] {
                "note_id"
        },
                "server_path =? ",
                new String[] {
                    String.valueOf(resource.server_path)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }

        cursor.close();
        return ret;
    }

    /**
     * This overload and the next three are private and not synchronized. Their callers are
     * synchronized methods of this class, which already hold the lock.
     */
    private boolean isExists(Tag tag) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;

        Cursor cursor = Db.query("tag", new String[] {
                "name"
        },
                "tag_id =? ",
                new String[] {
                    String.valueOf(tag.tag_id)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }

        cursor.close();
        return ret;
    }

    private boolean isExists(Category cate) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;

        Cursor cursor = Db.query("category", new String[] {
                "name"
        },
                "cat_id =? ",
                new String[] {
                    String.valueOf(cate.cat_id)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }

        cursor.close();
        return ret;
    }

    private boolean isExists(Comment comment) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;

        Cursor cursor = Db.query("comment", new String[] {
                "comment_id"
        },
                "comment_id =? ",
                new String[] {
                    String.valueOf(comment.comment_id)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }

        cursor.close();
        return ret;
    }

    private boolean isExists(Message message) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;

        Cursor cursor = Db.query("message", new String[] {
                "message_id"
        },
                "message_id =? ",
                new String[] {
                    String.valueOf(message.message_id)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }

        cursor.close();
        return ret;
    }

    public synchronized boolean isExists(User user) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;

        Cursor cursor = Db.query("user", new String[] {
                "user_id"
        },
                "user_id =? ",
                new String[] {
                    String.valueOf(user.user_id)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }

        cursor.close();
        return ret;
    }

    /**
     * Looks up the sync entry keyed by the pair (data_type, data_id). deleteSync uses it, and both
     * arguments are bound as strings.
     */
    public synchronized boolean isExists(String data_type, String data_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        boolean ret = false;

        Cursor cursor = Db.query("sync", new String[] {
                "data_id"
        },
                " data_type=? and data_id=?",
                new String[] {
                		data_type,data_id
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            ret = true;
        }

        cursor.close();
        return ret;
    }
    
    /**
     * Returns -1 both when the note_id already exists and when the insert fails. On success it
     * returns the new rowid narrowed to int. Only after a successful insert is the note added to
     * or refreshed in fsearch. The insert fires insert_note_sync.
     */
    public synchronized int insertNote(Note note) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        if (isExists(note)) {
            Log.i(TAG, note.note_id + "is exists.");
        } else {
            ContentValues contentValue = NoteTable.makeContentValue(note);
            long res = Db.insert("note", null, contentValue);
            if (-1 != res) {
            	updateVirtualTable(note);
                return (int)res;
            }
        }
        return -1;
    }
    
    /**
     * Keeps the fsearch document for this note in step with its title, description and content. An
     * existing document gets updateContent with the array {title, description, content, note_id,
     * null}. Otherwise a new row is inserted with {note_id, user_id, title, description, content},
     * matching the column order of the positional VALUES list. The two arrays use different
     * layouts, so each native call must receive its own.
     */
    public synchronized void updateVirtualTable(Note note) {
    	if (isExists(String.valueOf(note.note_id))) {
            String[] param = new String[5];
            param[0] = note.title;
            param[1] = note.description;
            param[2] = note.content;
            param[3] = String.valueOf(note.note_id);
            updateContent(DATABASE_NAME, param);
        } else {
            String sql = "INSERT INTO fsearch VALUES(?,?,?,?,?);";
            String[] param = new String[5];
            param[0] = String.valueOf(note.note_id);
            param[1] = String.valueOf(note.user_id);
            param[2] = note.title;
            param[3] = note.description;
            param[4] = note.content;
            insertContent(DATABASE_NAME, sql, param);
        }
    }
    
    /**
     * The search itself runs in native code against fsearch. limit, offset and userid are passed
     * through as strings.
     */
    public synchronized String[] searchNotes(final String key,final String limit, final String offset, final String userid) {
    	return search(DATABASE_NAME, key, "fsearch", limit, offset, userid);
    }

    /**
     * Returns null when no row has this id or when the row is soft-deleted. Only the first row is
     * parsed.
     */
    public synchronized Note queryNote(String note_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "note_id=? " + "AND " + "deleted=0 ";
        Cursor cursor = Db.query("note", NoteTable.TABLE_COLUMNS, selection, new String[] {
                note_id
        },
                null, null, null);
        Note note = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount()>0)
            {
                note = NoteTable.parseCursor(cursor);
            }
        }

        cursor.close();
        return note;
    }
    
    /**
     * Like queryNote but without the deleted=0 filter, so soft-deleted notes are returned too.
     */
    public synchronized Note queryNoteDeleted(String note_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "note_id=?";
        Cursor cursor = Db.query("note", NoteTable.TABLE_COLUMNS, selection, new String[] {
                note_id
        },
                null, null, null);
        Note note = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount()>0)
            {
                note = NoteTable.parseCursor(cursor);
            }
        }

        cursor.close();
        return note;
    }
    
    /**
     * Returns null for a missing or soft-deleted attachment.
     */
    public synchronized Attachment queryAttachment(String attachment_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "attachment_id=? " + "AND " + "deleted=0 ";
        Cursor cursor = Db.query("attachment", AttachmentTable.TABLE_COLUMNS, selection,
        		new String[] {attachment_id},
                null, null, null);
        Attachment attachment = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount()>0)
            {
                attachment = AttachmentTable.parseCursor(cursor);
            }
        }

        cursor.close();
        return attachment;
    }
    
    /**
     * Includes soft-deleted attachments.
     */
    public synchronized Attachment queryAttachmentDeleted(String attachment_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "attachment_id=? ";
        Cursor cursor = Db.query("attachment", AttachmentTable.TABLE_COLUMNS, selection,
        		new String[] {attachment_id},
                null, null, null);
        Attachment attachment = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount()>0)
            {
                attachment = AttachmentTable.parseCursor(cursor);
            }
        }

        cursor.close();
        return attachment;
    }

    /**
     * Returns the number of rows updated, which is 0 when note_id is unknown; the fsearch step
     * runs either way. A note whose deleted flag is nonzero is removed from fsearch so searches
     * skip it. Any other note is written into fsearch again. The update fires update_note_sync.
     */
    public synchronized int updateNote(Note note) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        ContentValues contentValue = NoteTable.makeContentValue(note);

        int res = Db.update("note", contentValue, "note_id =? ",
                new String[] {
                    String.valueOf(note.note_id)
                });
        if(note.deleted!=0){
        	deleteContent(DATABASE_NAME,String.valueOf(note.note_id), "fsearch");
        }else{
        	updateVirtualTable(note);
        }
        return res;
    }
    
    /**
     * Rows with user_id 0 belong to no account yet, and this hands them to user_id. The category
     * update must run before note.user_id changes, because both filter on user_id = 0. The note
     * update also fires update_note_sync, which rewrites those notes' sync rows with the new user.
     * The full-text index follows, so the notes are found for their new user.
     */
    public int updateUser(int user_id,long cat_id){
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
    	
    	// cat_id is concatenated into the SQL, and being a long it cannot carry quotes.
    	String sql = "update note set category_id = "+cat_id+" where user_id = 0";
    	Db.execSQL(sql);
    	sql = "update note set user_id = "+String.valueOf(user_id)+" where user_id = 0";
    	// The sync rows still held by user 0 are reassigned first. Rewriting note.user_id next
    	// then fires update_note_sync for the same note ids, this time already under the new user.
    	Db.execSQL("update sync set user_id = "+String.valueOf(user_id)+" where user_id = 0");
    	Db.execSQL(sql);
    	// insertContent runs whatever statement it is given in the native database. Here it is an
    	// UPDATE that moves every fsearch document stored with user_id '0' to the new user.
    	insertContent(DATABASE_NAME, "UPDATE fsearch SET user_id=? WHERE user_id='0'", new String[] { String.valueOf(user_id) });
    	// Always returns 0, whatever the statements changed.
    	return 0;
    }

    /**
     * Uses SQLite REPLACE: any row that clashes with this note on a unique key is removed, then
     * the note is inserted. It returns the rowid, or -1 on failure. fsearch is updated in the same
     * way as in updateNote.
     */
    public synchronized long replace(Note note) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        long res = Db.replace("note", null, NoteTable.makeContentValue(note));

        if(note.deleted!=0){
        	deleteContent(DATABASE_NAME,String.valueOf(note.note_id), "fsearch");
        }else{
        	updateVirtualTable(note);
        }
        return res;
    }

    /**
     * Writes the whole user row through REPLACE; there is no separate update path.
     */
    public synchronized long replace(User user) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        
        long res = Db.replace("user", null, UserTable.makeContentValue(user));
        
        return res;
    }
    
    public synchronized long replace(Tag tag) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        
        return Db.replace("tag", null, TagTable.makeContentValue(tag));
    }
    
    public synchronized long replace(Category category) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        
        return Db.replace("category", null, CategoryTable.makeContentValue(category));
    }
    
    /**
     * Only a category whose name matches this literal exactly, including the surrounding spaces,
     * is changed, and it becomes user_id's. The changes fire update_category_sync with the new id.
     */
    public synchronized long changeCategory(long cat_id,int user_id){
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
    	
    	// The id is concatenated into the SQL; the following statement binds its values. The
    	// second statement then finds the category by the new id.
    	Db.execSQL("update category set cat_id = "+cat_id+" where name = ' 默认分类 '");
    	Db.execSQL("update category set user_id = ? where cat_id = ?", new Object[] { user_id, cat_id });
    	
    	return 0;
    }
    
    /**
     * Uses makeContentValueFull, as insertAttachment does. updateAttachment uses makeContentValue
     * instead.
     */
    public synchronized long replace(Attachment attachment){
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
    	
    	return Db.replace("attachment", null, AttachmentTable.makeContentValueFull(attachment)); 
    }

    /**
     * key goes to LIKE exactly as given, so the caller adds any % wildcards; without them only a
     * match of the whole title or description counts. Soft-deleted notes are not filtered out.
     */
    public synchronized Cursor searchNote(String key) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
        
        String selection = "title LIKE ? OR " +
                           "description LIKE ? ";
        return Db.query("note", NoteTable.TABLE_COLUMNS, selection,
                        new String[] {
                            key, key
                        },
                        null,null,null);
    }
    
    /**
     * Removes the note from fsearch before deleting its row. The row deletion fires delete_note,
     * which already removes the note's tags and attachments. The explicit attachment delete
     * afterwards finds only rows the trigger left. Always returns 0, including when the note was
     * missing.
     */
    public synchronized int deleteNote(Note note) {
    	
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        if (!isExists(note)) {
            Log.i(TAG, note.note_id + "is not exists.");
        } else {
            final String id = String.valueOf(note.note_id);
            
            deleteContent(DATABASE_NAME, id, "fsearch");
            
            String where = "note_id =? ";
            Db.delete("note", where, new String[] {
                id
            });
            
            // note_id is concatenated unquoted; identifiers in SQLite ignore case, so ATTACHMENT
            // names the attachment table.
            Db.execSQL("DELETE FROM ATTACHMENT WHERE note_id = "+id);
        }
        
        return 0;
    }
    
    /**
     * Goes on to the delete even when no row matches, which only logs. It returns the count
     * deleted, 0 when nothing matched. If the delete throws, the starting value 100 is returned.
     */
    public synchronized int delete(Attachment attachment){
    	
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        int res = 100;
        if (!isExists(attachment)) {
            Log.i(TAG, attachment.attachment_id + "is not exists.");
        }
        
        String where = "attachment_id =? ";
        try {
        	//下面是物理删除操作
            res =  Db.delete("attachment", where, new String[] {
            		String.valueOf(attachment.attachment_id)
            });
		} catch (Exception e) {
			System.out.println("删除失败");
		}
        
		return res;
    }
    
    /**
     * Returns -1 for an unknown tag_id, otherwise the count deleted. The deletion fires
     * update_note_count and delete_tag_sync.
     */
    public synchronized int delete(Tag tag){
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        int res = 0;
        if (!isExists(tag)) {
            Log.i(TAG, tag.tag_id + "is not exists.");
            return -1;
        }
        
        String where = "tag_id =? ";
        res = Db.delete("tag", where, new String[] {
            String.valueOf(tag.tag_id)
        });

        return res;
    }

    /**
     * Returns 0 for an unknown note and otherwise the count deleted. Unlike deleteNote, it skips
     * the explicit attachment delete and depends only on the delete_note trigger.
     */
    public synchronized int delete(Note note) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        int res = 0;
        if (!isExists(note)) {
            Log.i(TAG, note.note_id + "is not exists.");
            return 0;
        }
        String id = String.valueOf(note.note_id);
        deleteContent(DATABASE_NAME, id, "fsearch");
        String where = "note_id =? ";
        res = Db.delete("note", where, new String[] {
            id
        });

        return res;
    }
    
    /**
     * Returns 0 for an unknown cat_id. Notes that point at this category keep their category_id.
     */
    public synchronized int delete(Category category){
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        int res = 0;
        if (!isExists(category)) {
            Log.i(TAG, category.cat_id + "is not exists.");
            return 0;
        }
        String id = String.valueOf(category.cat_id);
        String where = "cat_id =? ";
        res = Db.delete("category", where, new String[] {
            id
        });

        return res;
    }
    
    /**
     * Returns the raw content BLOB of the note, or null if no row matches. The deleted flag is not
     * checked. Only SQLException is caught.
     */
    public synchronized byte[] getContent(Note note){
    	byte[] content = null;
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	String selection = "note_id=? ";
    	try {
    		Cursor cursor = Db.query("note", NoteTable.TABLE_COLUMNS, selection, new String[]{String.valueOf(note.note_id)}, null, null, null);
            if(cursor!=null)
            {
            	cursor.moveToFirst();
            	if(cursor.getCount()>0)
                {
                    content = cursor.getBlob(cursor.getColumnIndex("content"));
                }
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	return content;
    }

    /**
     * Uses the short column list and excludes soft-deleted notes.
     */
    public synchronized Cursor fetchAllNotes(String user_id) {
    	final SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        String selection = "user_id =? " +
                           "AND " + "deleted=0 ";
        return Db.query("note", NoteTable.TABLE_COLUMNS_SHORT, selection, new String[] {
                user_id
            }, null, null, null);
    }
    
    /**
     * The cursor holds one row, and its column 0 is the count of the user's live notes.
     */
    public synchronized Cursor fetchAllNoteCount(String user_id){
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
    	String sql = "select count(*) from note where user_id=? and deleted=0 ";
    	return Db.rawQuery(sql,new String[]{user_id});
    }
    /**
     * ORDER BY and LIMIT/OFFSET are carried inside the selection text, and the bind values fill
     * user_id, size and start in that order. With whichOrder 1 the newest create_time comes first;
     * with 2 the newest update_time comes first. Example: start "20", size "10" returns the 21st
     * to 30th notes.
     */
    public synchronized Cursor fetchAllNotes(String start, String size,String user_id) {
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
        String selection="";
    	switch (InfoConstants.whichOrder) {
		case 1:
			selection = "user_id=? AND deleted"
					+ "=0 Order By create_time"
					+ " Desc limit ? offset ?";
			System.out.println("按创建时间");
			break;
		case 2:
			selection = "user_id=? AND deleted"
					+ "=0 Order By update_time"
					+ " Desc limit ? offset ?";
			System.out.println("按更新时间");
			break;
		}
        Cursor c = Db.query("note", NoteTable.TABLE_COLUMNS_SHORT, selection, new String[] {
                user_id, size, start
            },
            null, null, null);
        return c;
    }

    public synchronized Cursor fetchNotesByTagName(String start, String size, String tag_name,String user_id) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        // A note qualifies if any tag row with this name points at it, whether or not that tag row
        // is soft-deleted. The results are sorted oldest update_time first.
        String sql = "select * from note where user_id=? and "
                     +"deleted=0 and " +
                     "note_id in ( select note_id" +
                     " from tag where name=?) " +
                     "order by update_time"
                     +  " limit ? offset ?";
        return Db.rawQuery(sql, new String[] {user_id, tag_name,size, start});
    }
    
    public synchronized Cursor fetchNotesByCategory(String start, String size, String category_id,String user_id){
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
        
    	// The bind order is category_id, user_id, size, start, matching the placeholders. Unlike
    	// fetchAllNotes, this returns the full column list.
    	String selection = "category_id=? AND "
    						+ "user_id=? AND "
    						+ "deleted=0 order by "
    						+ "update_time DESC limit ? offset ?" ;
        return Db.query("note", NoteTable.TABLE_COLUMNS, selection, new String[] {
            category_id, user_id, size, start
        },
            null, null, null);
    }
    /**
     * Sets flags on the given note from the extensions of its live attachment names and returns
     * the same object. An extension is the text after the last '.'; when there is no dot, the
     * whole name is used. Compared without case: jpg, png and gif set has_picture; amr, mp3 and
     * wav set has_voice; anything else sets has_attachment. Flags are only set to true and are
     * never cleared. Example: "a.PNG" and "b.doc" set has_picture and has_attachment.
     */
    public synchronized Note isHas(Note note){
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	// note_id is concatenated inside quotes rather than bound; SQLite's type affinity still
    	// lets the quoted value match a numeric column.
    	String sql = "select name from attachment"
    					+" where note_id = '"+note.note_id
    					+"' and deleted = 0";
    	Cursor c = Db.rawQuery(sql, null);
    	if(c.moveToFirst()){
    		for(int i=0;i<c.getCount();i++){
    			c.moveToPosition(i);
    			String name = c.getString(0);
    			String attachType = name.substring(name.lastIndexOf(".")+1, name.length());
    			System.out.println("name->"+name);
    			if(attachType.equalsIgnoreCase("jpg") || attachType.equalsIgnoreCase("png")
    					|| attachType.equalsIgnoreCase("gif")){
    				System.out.println("note.has_picture");
    				note.has_picture = true;
    			}else if(attachType.equalsIgnoreCase("amr") || attachType.equalsIgnoreCase("mp3")
    					|| attachType.equalsIgnoreCase("wav")){
    				System.out.println("note.has_voice");
    				note.has_voice = true;
    			}else{
    				note.has_attachment = true;
    			}
    		}
    	}
    	return note;
    }
    
    /**
     * Skips a tag_id that already exists. A new row fires insert_tag_sync.
     */
    public synchronized void insertTag(Tag tag){
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
    	
    	if (isExists(tag)) {
            Log.i(TAG, tag.tag_id + "is exists.");
        } else {
            ContentValues contentValue = TagTable.makeContentValue(tag);
            long res = Db.insert("tag", null, contentValue);
            if (-1 == res) {
                Log.e(TAG, "cann't insert the note : " + tag.toString());
            } else {
                Log.e(TAG, "Insert a note into datebase : " + tag.toString());
            }
        }
    }
    
    /**
     * Skips a cat_id that already exists. A new row fires insert_category_sync.
     */
    public synchronized void insertCategory(Category category){
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
    	
    	if (isExists(category)) {
            Log.i(TAG, category.cat_id + "is exists.");
        } else {
            ContentValues contentValue = CategoryTable.makeContentValue(category);
            long res = Db.insert("category", null, contentValue);
            if (-1 == res) {
                Log.e(TAG, "cann't insert the note : " + category.toString());
            } else {
                Log.e(TAG, "Insert a note into datebase : " + category.toString());
            }
        }
    }
    
    /**
     * Returns true when no resource row had this server_path before the call, even if the REPLACE
     * then returned -1. Returns false when one already existed, and in that case nothing is
     * written.
     */
    public synchronized boolean replaceResource(Resource resource){
    	boolean blnIsQueue = false;
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        
        if (isExists(resource)) {
        	blnIsQueue = false;
        } else {
            ContentValues contentValue = ResourceTable.makeContentValue(resource);
            long res = Db.replace("resource", null, contentValue);
            if (-1 == res) {
                Log.e(TAG, "cann't insert the note : " + resource.toString());
            }
            blnIsQueue = true;
        }
        
        return blnIsQueue;
    }
    
    /**
     * Stores the date as the text produced by Utils.formatter.
     */
    public synchronized void updateSyncTime(Date date, String user_id){
    	SQLiteDatabase database = mOpenHelper.getWritableDatabase();
    	
    	String sql = "UPDATE user SET last_sync_time=? WHERE user_id=?";
    	database.execSQL(sql, new Object[]{Utils.formatter(date), user_id});
    }

    /**
     * Returns an open cursor over the live tag rows with this id.
     */
    public synchronized Cursor queryTag(String tag_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "tag_id=? " + "AND " + "deleted=0";
        Cursor cursor = Db.query("tag", TagTable.TABLE_COLUMNS, selection, new String[] {
                tag_id
        },
                null, null, null);
        return cursor;
    }
    
    /**
     * Includes soft-deleted tags and parses only the first row. Returns null when nothing matches.
     */
    public synchronized Tag queryTagDeleted(String tag_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "tag_id=? ";
        Cursor cursor = Db.query("tag", TagTable.TABLE_COLUMNS, selection, new String[] {
                tag_id
        },
                null, null, null);
        Tag tag = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount()>0)
            {
            	tag = TagTable.parseCursor(cursor);
            }
        }

        cursor.close();
        return tag;
    }
    
    /**
     * Returns the count updated and fires update_tag_sync for each row changed.
     */
    public synchronized int updateTag(Tag tag) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        ContentValues contentValue = TagTable.makeContentValue(tag);

        int res = Db.update("tag", contentValue, "tag_id=?",
                new String[] {
                    String.valueOf(tag.tag_id)
                });

        return res;
    }
    
    public synchronized Cursor fetchAllTagsByNoteId(String note_id){
    	
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    	String sql = "SELECT * FROM tag WHERE note_id=? AND deleted=0";
    	return db.rawQuery(sql, new String[]{note_id});
    }
    
    /**
     * Every tag row of every user, soft-deleted ones included.
     */
    public synchronized Cursor fetchAllTags() {
    	
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
        return Db.query("tag", TagTable.TABLE_COLUMNS, null,
                        null, null, null, null);
    }
    
    /**
     * Sorted by name, live tags only.
     */
    public synchronized Cursor fetchTagsByUser(String user_id) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        String selection = "user_id=? " +
                           "AND " + "deleted=0 ";
        return Db.query("tag", TagTable.TABLE_COLUMNS, selection,
                        new String[] { user_id }, null, null, "name");
    }
    
    /**
     * Data type 1 marks note entries in sync. A non-empty cursor means the note still has a queued
     * change.
     */
    public synchronized Cursor fetchNotesByNoteIdFromeSycnTable(String note_id) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        String selection = "data_type=1" + " AND " +
					       "data_id=?";
        return db.query("sync", new String[]{ "data_id" }
        				, selection, new String[] {note_id}, null, null, null);
    }

    public synchronized Cursor fetchTagsByUserWithTagNumber(String user_id) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        // Rows are grouped by tag name, so number is the count of tag rows sharing that name.
        // Example: a name used on 3 notes gives number 3.
        String selection = "select name, count(*) as number from tag where user_id= ? AND deleted=0"
				+" group by name order by name";
        return Db.rawQuery(selection,new String[]{user_id});
    }

    public synchronized Cursor fetchTagNumberByUser(String user_id) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        // Counts each distinct live tag name once.
        String selection = "select count(distinct(name))from tag where user_id = ? and deleted=0"
        		+";";
        return Db.rawQuery(selection,new String[]{user_id});
    }

    /**
     * Soft-deletes every tag row with this name, for every user and every note. Each changed row
     * fires update_tag_sync.
     */
    public synchronized void deleteTag(String tag_name) {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	
    	String sql = "UPDATE tag"
    			+" SET deleted=1"
    			+" WHERE name=?";
    	db.execSQL(sql, new Object[]{tag_name});
    }

    /**
     * A hard delete. Every removed row fires update_note_count and delete_tag_sync.
     */
    public synchronized void deleteTagByNote(Note note) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String where = "note_id =? ";
        Db.delete("tag", where, new String[] {
            String.valueOf(note.note_id)
        });
    }
    
    /**
     * As in searchNote, the caller supplies any wildcards. Both name and description are matched,
     * and soft-deleted tags are included.
     */
    public synchronized Cursor searchTag(String key) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        String selection = "name LIKE ? OR " +
                           "description LIKE ? ";
        return Db.query("tag", TagTable.TABLE_COLUMNS, selection,
                        new String[] {
                            key, key
                        },
                        null, null, null);
    }

    /**
     * Skips a comment_id that already exists.
     */
    public synchronized void insertComment(Comment comment) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        if (isExists(comment)) {
            Log.i(TAG, comment.comment_id + "is exists.");
        } else {
            ContentValues contentValue = CommentTable.makeContentValue(comment);
            long res = Db.insert("comment", null, contentValue);
            if (-1 == res) {
                Log.e(TAG, "cann't insert the note : " + comment.toString());
            } else {
                Log.e(TAG, "Insert a note into datebase : " + comment.toString());
            }
        }
    }
    
    /**
     * The argument is matched against note_id, so the cursor holds every comment attached to that
     * note.
     */
    public synchronized Cursor queryComment(String comment_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "note_id=? ";
        Cursor cursor = Db.query("comment", CommentTable.TABLE_COLUMNS, selection, new String[] {
                comment_id
        },
                null, null, null);

        return cursor;
    }
    
    public synchronized int updateComment(Comment comment) {
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        ContentValues contentValue = CommentTable.makeContentValue(comment);

        int res = Db.update("comment", contentValue, "comment_id=?",
                            new String[] {
                                String.valueOf(comment.comment_id)
                            });
        return res;
    }
    
    /**
     * Deletes even when the row is missing, which only logs. Returns 0 in that case.
     */
    public synchronized int deleteComment(Comment comment) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        
        int res = 0;
        if (!isExists(comment)) {
            Log.i(TAG, comment.comment_id + "is not exists.");
        }

        String where = "comment_id =? ";
        res = Db.delete("comment", where, new String[] {
            String.valueOf(comment.comment_id)
        });

        return res;
    }

    /**
     * Skips a message_id that already exists.
     */
    public synchronized void insertMessage(Message message) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        if (isExists(message)) {
            Log.i(TAG, message.message_id + "is exists.");
        } else {
            ContentValues contentValue = MessageTable.makeContentValue(message);
            long res = Db.insert("message", null, contentValue);
            if (-1 == res) {
                Log.e(TAG, "cann't insert the note : " + message.toString());
            } else {
                Log.e(TAG, "Insert a note into datebase : " + message.toString());
            }
        }
    }
    
    public synchronized Cursor queryMessage(String message_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "message_id=? ";
        Cursor cursor = Db.query("message", MessageTable.TABLE_COLUMNS, selection, new String[] {
                message_id
        },
                null, null, null);

        return cursor;
    }
    
    public synchronized int updateMessage(Message message) {
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        ContentValues contentValue = MessageTable.makeContentValue(message);

        int res = Db.update("message", contentValue, "message_id=?",
                            new String[] {
                                String.valueOf(message.message_id)
                            });
        return res;
    }

    /**
     * Like deleteComment: logs a missing row and returns the count, which may be 0.
     */
    public synchronized int deleteMessage(Message message) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        int res = 0;
        if (!isExists(message)) {
            Log.i(TAG, message.message_id + "is not exists.");
        }
        
        String where = "message_id =? ";
        res = Db.delete("message", where, new String[] {
            String.valueOf(message.message_id)
        });

        return res;
    }
    
    /**
     * Returns -1 for an existing user_id or a failed insert. Otherwise it returns the new rowid
     * narrowed to int.
     */
    public synchronized int insertUser(User user) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        int res = 0;
        if (isExists(user)) {
            Log.i(TAG, user.user_id + "is exists.");
            return -1;
        } else {
            ContentValues contentValue = UserTable.makeContentValue(user);
            res = (int)Db.insert("user", null, contentValue);
            if (-1 == res) {
                Log.e(TAG, "cann't insert the user : " + user.toString());
            } else {
                Log.e(TAG, "Insert a user into datebase : " + user.toString());
            }
        }
        return res;
    }
    
    public synchronized Cursor queryUserByUid(String user_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "user_id=? ";
        Cursor cursor = Db.query("user", UserTable.TABLE_COLUMNS, selection, new String[] {
        		user_id
        },
                null, null, null);
        
        return cursor;
    }
    
    /**
     * Matches the login column exactly.
     */
    public synchronized Cursor queryUserByUname(String name) {
    	SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
    	
        String selection = "login=? ";
        Cursor cursor = Db.query("user", UserTable.TABLE_COLUMNS, selection, new String[] {
        		name
        },
        null, null, null);
    	
    	return cursor;
    }
    
    public synchronized int updateUser(User user) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        ContentValues contentValue = UserTable.makeContentValue(user);

        int res = Db.update("user", contentValue, "user_id=?",
                            new String[] {
                                String.valueOf(user.user_id)
                            });

        return res;
    }
    
    /**
     * Identical to updateUser(User) except that it builds its values with
     * makeContentValueWithNotLastSyncTime.
     */
    public synchronized int updateUserWithNotLastSyncTime(User user) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        ContentValues contentValue = UserTable.makeContentValueWithNotLastSyncTime(user);

        int res = Db.update("user", contentValue, "user_id=?",
                            new String[] {
                                String.valueOf(user.user_id)
                            });

        return res;
    }

    /**
     * Logs a missing user and returns 0 for it. Notes and other rows that carry this user_id are
     * left in place.
     */
    public synchronized int deleteUser(User user) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        int res = 0;
        if (!isExists(user)) {
            Log.i(TAG, user.user_id + "is not exists.");
        }

        String where = "user_id =? ";
        res = Db.delete("user", where, new String[] {
            String.valueOf(user.user_id)
        });

        return res;
    }

    public synchronized Cursor searchUser(String key) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        String selection = "nick_name LIKE ? ";
        return Db.query("user", UserTable.TABLE_COLUMNS, selection, new String[] {
            key
            }, null, null, null);
    }

    /**
     * ORDER BY name is carried inside the selection text.
     */
    public synchronized Cursor fetchAllCategories(String user_id) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        String selection = "user_id =? " +
                           "AND " + "deleted=0 " + "order by name ";
        return Db.query("category", CategoryTable.TABLE_COLUMNS,
                selection, new String[] { user_id },
                        null, null, null);
    }
    
    public synchronized Cursor fetchAllCategoriesWithNumber(String user_id) {
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
    	// Groups by name, so number counts category rows that share a name, not notes. cat_id
    	// comes from one row of each group. Example: two categories named the same give one row
    	// with number 2.
    	String selection = "select cat_id,"
    						+"name, count(*) as number "
    						+"from category "
    						+"where user_id= ? AND "
    						+"deleted = 0 "
    						+"group by name order by name ";
    	return Db.rawQuery(selection, new String[]{user_id});
    }
    
    public synchronized Cursor fetchAllCategoriesByuser(String user_id) {
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
    	String selection = "select name "
    						+"from category "
    						+"where user_id= ? AND "
    						+"deleted = 0 ";
    	return Db.rawQuery(selection, new String[]{user_id});
    }
    
    public synchronized Cursor fetchAllCategorieCountByuser(String user_id) {
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
    	String selection = "select count(*) from category "
    				+ "where user_id= ? AND "
					+"deleted = 0 ";
    	return Db.rawQuery(selection, new String[]{user_id});
    }
    
    public synchronized Cursor fetchAllCategoriesWithNumber(String start,String limit, String user_id) {
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
    	// The LEFT JOIN against live notes keeps categories that have no notes.
    	// count(note_t.note_id) skips the NULLs, so such a category gets 0. Example: 2 live notes
    	// and 1 deleted note in a category give 2. The bind order is user_id, limit, start.
    	String selection = "select category.cat_id,category.name, count(note_t.note_id) as number "
    				+"from category left join (select * from note where note.deleted=0) AS note_t on "
    				+"category.cat_id=note_t.category_id where "
    				+"category.user_id=? AND category.deleted=0 "
    				+"group by name order by category.name"
    				+" limit ? offset ?";
    	return Db.rawQuery(selection,new String[]{user_id, limit, start});
    }
    
    public synchronized Cursor searchAllCategoriesWithNumber(String key, String user_id) {
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
    	// The key is wrapped in % on both sides inside the SQL, so the caller passes plain text.
    	// Rows are grouped by cat_id, unlike the name grouping above, and sorted oldest first.
    	String sql = "select category.*, count(note_t.note_id) as number from category "
		+"left join (select * from note where note.deleted=0) AS note_t on "
		+"category.cat_id=note_t.category_id where category.user_id =? AND "
		+"category.deleted = 0 AND category.name LIKE '%' || ? || '%' "
		+"group by category.cat_id order by category.create_time asc";
    	return Db.rawQuery(sql, new String[]{String.valueOf(user_id), key});
    }
    
    public synchronized Cursor fetchAllTagsWithNumber(String start,String limit, String user_id) {
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
    	// The inner join keeps only tags on live notes, and the owner filter applies to the note's
    	// user_id, not the tag's. number counts such tag rows per name.
    	String selection = "select name,count(*) as number from tag join (select * from note where deleted=0) as note_t on "
					+"tag.note_id=note_t.note_id where"+
					" note_t.user_id=? AND tag.deleted=0 group by "+
    				"name order by tag.name limit ? offset ?";
    	return Db.rawQuery(selection,new String[]{user_id, limit, start});
    }
    
    /**
     * Includes soft-deleted categories and returns null when none matches.
     */
    public synchronized Category queryCategoryDeleted(String cat_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        String selection = "cat_id=? ";
        Cursor cursor = Db.query("category", CategoryTable.TABLE_COLUMNS,
        		selection,  new String[] { cat_id },null, null, null);
        Category cat = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount()>0)
            {
            	cat = CategoryTable.parseCursor(cursor);
            }
        }

        cursor.close();
        return cat;
    }
    
    public synchronized Cursor queryCategory(final String category_id) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        final String selection = "cat_id=? " +
                           "AND " + "deleted=0 ";
        return Db.query("category", CategoryTable.TABLE_COLUMNS,
        		selection,  new String[] { category_id },null, null, null);
    }
    
    
    /**
     * Live categories of the user whose name or description matches key. The caller adds any
     * wildcards.
     */
    public synchronized Cursor searchCategoryByUser(String user_id, String key) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        String selection = "user_id=? AND deleted=0 AND (name LIKE ? OR "
        +"description LIKE ? )";
        return Db.query("category", CategoryTable.TABLE_COLUMNS, selection, new String[] {
            user_id, key, key
        },
            null, null, null);
    }
    
    /**
     * Inserts with no existence check and fires insert_attachment_sync. Returns the rowid as int,
     * or -1 on failure.
     */
    public synchronized int insertAttachment(Attachment attachment) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        
        ContentValues contentValue = AttachmentTable.makeContentValueFull(attachment);
        int res = (int)Db.insert("attachment", null, contentValue);
        return res;
    }

    /**
     * Same as delete(Attachment) except that the result starts at 0 and exceptions are not caught.
     */
    public synchronized int deleteAttachment(Attachment attachment) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        
        int res = 0;
        if (!isExists(attachment)) {
            Log.i(TAG, attachment.attachment_id + "is not exists.");
        }

        String where = "attachment_id =? ";
        res = Db.delete("attachment", where, new String[] {
            String.valueOf(attachment.attachment_id)
        });

        return res;
    }
    
    public synchronized int updateAttachment(Attachment attachment) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        ContentValues contentValue = AttachmentTable.makeContentValue(attachment);
        int res = Db.update("attachment", contentValue, "attachment_id =? ", new String[] {
        			String.valueOf(attachment.attachment_id)
        });
        return res;
    }
    
    /**
     * Soft-deletes every attachment of the note. note_id is concatenated unquoted, and each
     * changed row fires update_attachment_sync.
     */
    public synchronized void updateDelAttachment(Note note){
    	final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	
    	db.execSQL("UPDATE ATTACHMENT SET deleted = 1 WHERE note_id = "+note.note_id);
    }
    
    public synchronized Cursor fetchAllAttachments(String note_id) {
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();

        String selection = "note_id =? " +
                           "AND " + "deleted" + "=0 ";
        return Db.query("attachment", AttachmentTable.TABLE_COLUMNS,
                        selection, new String[] {
                            note_id
                        },
                        null, null, null);
    }
    
    /**
     * Every attachment row, soft-deleted ones included.
     */
    public synchronized Cursor traceAllAttachments(){
    	SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
    	
    	String sql = "SELECT * FROM attachment ";
    	return Db.rawQuery(sql, null);
    }
    
    public synchronized Cursor fetchAllResource(String note_id){
        SQLiteDatabase Db = mOpenHelper.getReadableDatabase();
        
        String selection = "note_id =?";
        return Db.query("resource", ResourceTable.TABLE_COLUMNS ,selection,
        		new String[]{note_id},null,null,null);
    }
    
    public synchronized Cursor fetchAllResource(){
    	SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
    	
    	String sql = "SELECT * FROM resource ";
    	return mDb.rawQuery(sql, null);
    }
    
    /**
     * LIMIT 7 with OFFSET 0 always returns at most the first seven matching rows. Rows removed
     * with deleteSync let the next call reach the ones that follow.
     */
    public synchronized Cursor fetchAllSync(String user_id){
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    	
    	String sql="SELECT * FROM sync WHERE user_id = ?"
    			+" LIMIT ? OFFSET ?";
    	System.out.println("fetchAllSync_sql->"+sql);
    	return db.rawQuery(sql, new String[]{String.valueOf(user_id),"7","0"});
    }
    
    /**
     * Deletes only when isExists(data_type, data_id) finds the entry. The lock is already held, so
     * that nested call does not block.
     */
    public synchronized void deleteSync(String data_type, String data_id){
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	if(isExists(data_type, data_id)){
    		String where = "data_type=? and data_id=?";
    		db.delete("sync", where, new String[]{data_type,data_id});
    	}
    }

    /**
     * Despite its name, it returns the user row for userId with UserTable's columns.
     */
    public synchronized Cursor getCategoryCountByUid(String userId) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
        String selection = "user_id=? ";
        Cursor cursor = Db.query("user", UserTable.TABLE_COLUMNS, selection, new String[] {
                userId
        }, null, null, null);
        return cursor;
    }
    
    // 收藏
    public synchronized void collect(Note note) {
    	final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	ContentValues contentValue = new ContentValues();
    	contentValue.put("note_id_new",
    			Utils.generateID(Setting.USER_ID));
    	contentValue.put("user_id", Setting.USER_ID);
    	contentValue.put("note_id_from",
    			note.note_id);
    	contentValue.put("create_time",
    			Utils.formatter(new Date()));
    	contentValue.put("gps_x", note.gps_x);
    	contentValue.put("gps_y", note.gps_y);
    	db.insert("collect", null, contentValue);
    }
    
    /**
     * If selecting from dbinfo throws, for example because the table is absent, the sharenote and
     * dbinfo tables are created. dbinfo then gets one seed row and the select is tried again.
     * Returns null if the second select also fails. The caller closes the cursor.
     */
    public synchronized Cursor getDbInfo(){
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	Cursor cursor = null;
    	try {
    		cursor = db.rawQuery("select * from dbinfo", null);
		} catch (Exception e) {
			System.out.println("getDbInfo() error");
			db.execSQL(createShareNoteTableSql);
	    	db.execSQL(createDbInfoSql);
	    	db.execSQL("INSERT INTO dbinfo(ver, info) values('1.0.1', 'test')");
	    	try {
	    		cursor = db.rawQuery("select * from dbinfo", null);
			} catch (Exception e2) {
			}
		}
    	return cursor;
    }
    
    /**
     * Existence is checked against the note table, not sharenote, so a note already stored as a
     * regular note is not copied here. A successful insert also adds the note to fsearch.
     */
    public synchronized int insertShareNote(Note note) {
        SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

        if (isExists(note)) {
            Log.i(TAG, note.note_id + "is exists.");
        } else {
            ContentValues contentValue = NoteTable.makeContentValue(note);
            long res = Db.insert("sharenote", null, contentValue);
            if (-1 != res) {
            	updateVirtualTable(note);
                return (int)res;
            }
        }
        return -1;
    }
    
    public synchronized Cursor queryShareNote(){
    	final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	// Live shared notes, most recently updated first.
    	final String sql = "select * from sharenote where deleted=0 order by update_time desc";
    	Cursor cursor = db.rawQuery(sql, null);
    	return cursor;
    }
    
    /**
     * Returns the newest update_time of a live shared note in epoch milliseconds, parsed with the
     * pattern shown. It returns 0 when MyUtils.dateFormat gives null. With no rows, time stays
     * null and is passed to that parser as is.
     */
    public synchronized long queryLastTime(){
    	final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	final String sql = "select update_time from sharenote where deleted=0 order by update_time desc";
    	Cursor cursor = db.rawQuery(sql, null);
    	String time = null;
    	if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount()>0)
            {
            	time = cursor.getString(cursor.getColumnIndex("update_time"));
            }
            cursor.close();
        } 
    	Date d = MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss", time);
    	return d == null ? 0 : d.getTime();
    }
    
    public synchronized void updateShareNote(String note_id, String content){
    	final SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
    	// Before binding, each apostrophe is replaced with the literal text char(39), so readers
    	// get that text back instead of an apostrophe. Example: "it's" is stored as "itchar(39)s".
    	String content_new = content.replace("'", "char(39)");
    	try {
    		Db.execSQL("update sharenote set content = ? where deleted=0 and note_id = ?",
    				new Object[]{content_new, note_id});
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
    }
    
    public synchronized Cursor queryShareNoteContent(String note_id){
    	final SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
    	final Cursor cursor = Db.rawQuery("select * from sharenote where deleted=0 and note_id = ?",
    			new String[]{String.valueOf(note_id)});
        return cursor;
    }
    
    /**
     * Creates the fsearch table through native code in the default database file, with the
     * tokenizer named custoken. The native fsearch calls in this class work on that table.
     */
    public synchronized void create(){
    	createVirtualTable(DATABASE_NAME, "custoken", "fsearch");
    }
    
    /**
     * These six native methods operate on the database file at dbpath. Every caller in this class
     * passes DATABASE_NAME.
     */
    private native String[] search(String dbpath, String keyword, String tblName, String limit, String offset, String userid);
    private native int createVirtualTable(String dbpath, String tokenizer, String tblName);
    private native int insertContent(String dbpath, String sql, String[] param);
    private native int updateContent(String dbpath, String[] param);
    private native int deleteContent(String dbpath, String docid, String tblName);
    private native boolean isExists(String dbpath, String docid, String tblName);
    
    static {
        // Runs when the class is initialized. If the fts library cannot be loaded, the class fails
        // to initialize and none of its methods can be used.
        System.loadLibrary("fts");
    }
}
