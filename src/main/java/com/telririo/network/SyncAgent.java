/*
 * Synchronises the user's categories, notes, attachments and note resources between the local
 * database and a server, using webAgent for the sync XML exchange and FTP connections for
 * attachment files. downloadSync drives one full pass: it loads the user's per-table sync times
 * into Setting, uploads pending rows and queued attachment files, then pages through the category,
 * note and attachment tables before fetching the note resources collected on the way. Methods hand
 * work to each other through fields: loadSyncData fills the upload lists that refreshSyncTable
 * empties, refreshSyncTable queues attachments for uploadAttachment, and downloadNoteTable fills
 * resourceList for downloadResource. Sync times advance page by page in Setting and on user, and
 * reach the database only through the updateUser call at the end of downloadSync. Network errors
 * are printed and end only the step in which they occur.
 */
package com.telririo.network;

import android.database.Cursor;
import android.util.Log;

import com.telririo.data.Attachment;
import com.telririo.data.Category;
import com.telririo.data.NoteWithResource;
import com.telririo.data.Resource;
import com.telririo.data.Setting;
import com.telririo.data.SyncDTO;
import com.telririo.data.Tag;
import com.telririo.data.User;
import com.telririo.database.DatabaseRobot;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MyUtils;
import com.telririo.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SyncAgent {
	private final String TAG = "SyncAgent";
	// constructor must have
	private DatabaseRobot db;
	private Agent webAgent = null;
	/**
	 * Used only by uploadAttachment; the two download methods open their own connection in a
	 * try-with-resources block.
	 */
	private ContinueFTP ftpAgent = null;

	/**
	 * Number of pending items still to post; uploadSync loops while it is above zero and
	 * recomputes it from the three upload lists after each successful post.
	 */
	private int uploadSize = 0;
	public User user = null;
	public Date lastSyncTimeDate, lastNoteSyncTimeDate, lastCateSyncTimeDate,
			lastTagSyncTimeDate, lastAttaSyncTimeDate;
	/**
	 * Filled by loadSyncData from pending sync rows and emptied by refreshSyncTable once the
	 * server has confirmed the upload.
	 */
	public ArrayList<Category> cateList = new ArrayList<Category>();
	public ArrayList<NoteWithResource> noteList = new ArrayList<NoteWithResource>();
	public ArrayList<Tag> tagList = new ArrayList<Tag>();
	public ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();

	/**
	 * Only the second constructor fills this queue; downloadAttachments drains it.
	 */
	private Queue<Attachment> attachToDownload = new LinkedList<Attachment>();
	/**
	 * Filled by refreshSyncTable with attachments whose rows were confirmed, then drained by
	 * uploadAttachment, which sends the files themselves.
	 */
	private Queue<Attachment> attachToUpload = new LinkedList<Attachment>();

	/**
	 * Resources whose database row replaceResource accepted during downloadNoteTable;
	 * downloadResource fetches their files and then clears the list.
	 */
	private ArrayList<Resource> resourceList = new ArrayList<Resource>();

	public ArrayList<String> syncInfos = new ArrayList<String>();
	public String synclastInfos = null;

	public SyncAgent(Agent wAgent, DatabaseRobot dAgent) {
		this.db = dAgent;
		webAgent = wAgent;
		ftpAgent = new ContinueFTP();
	}

	public SyncAgent(Queue<Attachment> attachments, Agent wAgent,
			DatabaseRobot dAgent) {
		this.db = dAgent;
		this.webAgent = wAgent;
		this.attachToDownload = attachments;
		ftpAgent = new ContinueFTP();
	}

	/**
	 * 下载同步数据
	 */
	public void downloadSync() {
		 // The counters are reset here and raised by the upload and download steps, so they
		 // describe only this pass.
		 InfoConstants.syncDownloadNoteCount=0;
		 InfoConstants.syncDownloadFileCount=0;
		 InfoConstants.syncUploadNoteCount=0;
		 InfoConstants.syncUploadFileCount=0;
		 InfoConstants.syncStartTime=MyUtils.getSystemTime();
		// The user row supplies each table's last sync time; the download methods send these times
		// as the lower bound of what the server returns.
		user = db.queryUser(String.valueOf(Setting.USER_ID));
		lastSyncTimeDate = user.last_sync_time;
		lastNoteSyncTimeDate = user.last_note_sync_time;
		lastCateSyncTimeDate = user.last_cate_sync_time;
		lastTagSyncTimeDate = user.last_tag_sync_time;
		lastAttaSyncTimeDate = user.last_atta_sync_time;
		Setting.LAST_NOTE_SNYC_TIME = lastNoteSyncTimeDate;
		Setting.LAST_CATE_SNYC_TIME = lastCateSyncTimeDate;
		Setting.LAST_TAG_SNYC_TIME = lastTagSyncTimeDate;
		Setting.LAST_ATTA_SNYC_TIME = lastAttaSyncTimeDate;

		// Local changes go up first: the download that follows would otherwise put the server's
		// older copy over a note changed since its last upload and drop its pending row.
		uploadSync();
		Log.e(TAG, "<============上传 note信息 过程完毕 ==============>");
		uploadAttachment();
		Log.e(TAG, "<============上传所有附件完毕==============>");
		InfoConstants.syncUploadTime=MyUtils.getSystemTime();

		// Categories are stored before notes and attachments, and downloadResource must follow
		// downloadNoteTable because only that method fills resourceList.
		downloadCategoryTable();
		Log.e(TAG, "<===========所有下载分类表过程完毕 ============>");
		downloadNoteTable();
		Log.e(TAG, "<=========所有下载note表过程完毕 ==============>");
		downloadAttachmentTable();
		Log.e(TAG, "<============所有下载附件表过程完毕 ==============>");
		downloadResource();
		Log.e(TAG, "<============下载所有note表里面的 图片资源==============>");
		InfoConstants.syncDownloadTime=MyUtils.getSystemTime();

		 System.out.println("下载note数量"+InfoConstants.syncDownloadNoteCount);
		 System.out.println("下载文件数量"+InfoConstants.syncDownloadFileCount);
		 System.out.println("上传note数量"+InfoConstants.syncUploadNoteCount);
		 System.out.println("上传文件数量"+InfoConstants.syncUploadFileCount);
		// Persists the sync times that the download methods wrote onto user, so the next pass
		// resumes from the last page received.
		db.getDB().updateUser(user);
		Setting.ON_SYNC = true;

	}

	/**
	 * download category table from server
	 * 
	 */
	public void downloadCategoryTable() {
		// Pages through changed categories: each request sends the current time bound in
		// milliseconds, and the loop repeats while the server reports more data.
		Response res = null;
		// parse SyncData
		SyncDTO syncData;
		try {
			do {
				res = webAgent.requestSync("category", String
						.valueOf(Setting.LAST_CATE_SNYC_TIME.getTime()),
						webAgent.getSkey());
				System.out.println("下载cate 上次请求时间 ==================->"
						+ Utils.formatter(Setting.LAST_CATE_SNYC_TIME));
				if (null == res) {
					return;
				}
				syncData = new SyncDTO(res.asStream());
				if (syncData == null) {
					return;
				}

				// update last sync time
				if (null != syncData.lastTime) {
					// Moving the bound before the rows are handled means the next page request,
					// even after a later failure, asks only for newer changes.
					Setting.LAST_CATE_SNYC_TIME = syncData.lastTime;
				}

				// update Local Database
				for (Category cate : syncData.cateList) {
					// A deleted value of 2 removes the local category; other rows replace the
					// local one, except the category named 默认分类, which goes through changeCategory
					// with its id and user id.
					if (cate.deleted == 2) {
						db.getDB().delete(cate);
					} else if (cate.name.equals("默认分类")) {
						db.getDB().changeCategory(cate.cat_id, cate.user_id);
					} else {
						db.getDB().replace(cate);
					}
					// Dropping the local pending row of type 3 lets the server's copy stand, so
					// the next upload does not send the category back.
					db.getDB().deleteSync("3", String.valueOf(cate.cat_id));
				}
				if (null != syncData.lastTime) {
					// update time
					Setting.LAST_CATE_SNYC_TIME = syncData.lastTime;
					// Copying the bound onto user is what lets downloadSync persist it; Setting
					// alone is not saved here.
					user.last_cate_sync_time = Setting.LAST_CATE_SNYC_TIME;
					System.out.println("下载cate 返回时间 ==================->"
							+ Utils.formatter(Setting.LAST_CATE_SNYC_TIME));
				}
			} while (syncData.hasMore);

		} catch (HttpException e) {
			e.printStackTrace();
		}

	}

	/**
	 * download note table from server
	 * 
	 */

	public void downloadNoteTable() {
		// Same paging scheme as downloadCategoryTable, but this SyncDTO is built with the database
		// handle and only live notes pass their resources on.
		Response res = null;
		// parse SyncData
		SyncDTO syncData;

		try {
			do {
				res = webAgent.requestSync("note", String
						.valueOf(Setting.LAST_NOTE_SNYC_TIME.getTime()),
						webAgent.getSkey());
				System.out.println("下载note 上次请求时间 ==================->"
						+ Utils.formatter(Setting.LAST_NOTE_SNYC_TIME));
				Utils.debug("start to parse " + System.currentTimeMillis());
				if (null == res) {
					return;
				}
				syncData = new SyncDTO(res.asStream(), db.getDB());
				if (syncData == null) {
					return;
				}
				Utils.debug("end parse" + System.currentTimeMillis());

				// update Local Database
				for (NoteWithResource noteRes : syncData.noteList) {
					// Notes with any nonzero deleted value add nothing to resourceList and are not
					// counted.
					if (noteRes.note.deleted == 0) {
						for (Resource resource : noteRes.resourceList) {
							// Anything after a question mark is cut from the name, so
							// "img.png?v=3" is stored and saved as "img.png".
							int position = resource.name.indexOf("?");
							if (-1 != position) {
								resource.name = resource.name.substring(0, position);
							}
							// Only resources that replaceResource reports true for are queued, so
							// downloadResource fetches files just for those rows.
							if (db.getDB().replaceResource(resource)) {
								resourceList.add(resource);
							}
						}
						System.out.println("下载note表过程 ==================->"
								+ noteRes.note.title + " -- noteId ===>"
								+ noteRes.note.note_id);
						Log.v("syncDownloadNoteCount","syncDownloadNoteCount->"+String.valueOf(++InfoConstants.syncDownloadNoteCount));
					}
				}
				if (null != syncData.lastTime) {
					// update time
					Setting.LAST_NOTE_SNYC_TIME = syncData.lastTime;
					System.out.println("下载note 返回时间 ==================->"
							+ Utils.formatter(Setting.LAST_NOTE_SNYC_TIME));
					user.last_note_sync_time = Setting.LAST_NOTE_SNYC_TIME;
				}
			} while (syncData.hasMore);

		} catch (HttpException e) {
			e.printStackTrace();
		}

	}

	/**
	 * download resource
	 */
	public void downloadResource() {
		// Files are saved as RESOURCE_DIR_PATH/<note_id>/<name>; mkdir creates only that last
		// folder, so RESOURCE_DIR_PATH must already exist.
		if (null != resourceList && resourceList.size() > 0) {
			for (Resource res : resourceList) {
				int position = res.name.indexOf("?");
				if (-1 != position) {
					res.name = res.name.substring(0, position);
				}
				String downloadFilePath = res.server_path;
				String savePath = Setting.RESOURCE_DIR_PATH + "/"
						+ String.valueOf(res.note_id);
				// if the path not exist then create a new path
				File dirFile = new File(savePath);
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}
				savePath = savePath + "/" + res.name;
				// Skips a name such as "../x" whose path would resolve outside the note's folder.
				if (!isInsideDir(dirFile, new File(savePath))) {
					continue;
				}
				System.out
						.println("============-下载资源文件过程 名称==================->"
								+ res.name + " --");
				
				// The counter rises before the existence check, so resources already on disk are
				// counted too.
				Log.v("syncDownloadFileCount","syncDownloadFileCount->"+String.valueOf(++InfoConstants.syncDownloadFileCount));
				// resource exist file
				File resourceFile = new File(savePath);
				// An existing file is kept as is and not downloaded again.
				if (resourceFile.exists()) {
					Log.e("telririo",savePath+" file exist");
					continue;
				}

				// download file
				try {
					Response downloadRes = null;
					downloadRes = webAgent.requestResource(downloadFilePath);
					if (null != downloadRes) {
						downloadRes.saveFile(savePath);
					}

				} catch (HttpException e) {
					e.printStackTrace();
				}
			}
		}
		// Clearing the list keeps the next pass from fetching these resources again.
		if (!resourceList.isEmpty()) {
			resourceList.clear();
		}

	}

	/**
	 * Pages through changed attachment rows with LAST_ATTA_SNYC_TIME as the bound; only rows are
	 * stored here, files come through downloadAttachment or downloadAttachments.
	 */
	public void downloadAttachmentTable() {
		Response res = null;
		// parse SyncData
		SyncDTO syncData;
		try {
			do {
				res = webAgent.requestSync("attachment", String
						.valueOf(Setting.LAST_ATTA_SNYC_TIME.getTime()),
						webAgent.getSkey());
				System.out.println("下载attach 上次请求时间 ==================->"
						+ Utils.formatter(Setting.LAST_ATTA_SNYC_TIME));
				if (null == res) {
					return;
				}
				syncData = new SyncDTO(res.asStream());
				// parse SyncData
				if (syncData == null) {
					return;
				}

				// update database
				for (Attachment attach : syncData.attachmentList) {
					// A deleted value of 2 removes the row; any other value replaces it and drops
					// the pending row of type 4 for that attachment.
					if (attach.deleted == 2) {
						db.getDB().delete(attach);
					} else {
						db.getDB().replace(attach);
						db.getDB().deleteSync("4",
								String.valueOf(attach.attachment_id));
					}
					System.out.println("下载附件表过程附件名 ==================->"
							+ attach.name);
				}
				if (null != syncData.lastTime) {
					// update time
					Setting.LAST_ATTA_SNYC_TIME = syncData.lastTime;
					user.last_atta_sync_time = Setting.LAST_ATTA_SNYC_TIME;
					System.out.println("下载attach 返回时间 ==================->"
							+ Utils.formatter(Setting.LAST_ATTA_SNYC_TIME));
				}
			} while (syncData.hasMore);
		} catch (HttpException e) {
			e.printStackTrace();
		}

	}

	/**
	 * download Tag table from server
	 * 
	 */
	public void downloadTagTable() {
		// Same paging scheme for tags, which also adds a "标签：" line per tag to syncInfos.
		Response res = null;
		// parse SyncData
		SyncDTO syncData;
		try {
			do {
				res = webAgent.requestSync("tag", String
						.valueOf(Setting.LAST_TAG_SNYC_TIME.getTime()),
						webAgent.getSkey());
				if (null == res) {
					return;
				}
				syncData = new SyncDTO(res.asStream());
				if (syncData == null) {
					return;
				}
				if (null != syncData.lastTime) {
					Setting.LAST_TAG_SNYC_TIME = syncData.lastTime;
				}

				for (Tag tag : syncData.tagList) {
					if (tag.deleted == 2) {
						db.getDB().delete(tag);
					} else {
						db.getDB().replace(tag);
					}
					// Type 2 is the tag type in the sync table, matching case 2 in loadSyncData.
					db.getDB().deleteSync("2", String.valueOf(tag.tag_id));
					syncInfos.add("标签：" + tag.name);
					System.out.println("下载tag 表过程 ==================->"
							+ tag.name);
				}
				if (null != syncData.lastTime) {

					Setting.LAST_TAG_SNYC_TIME = syncData.lastTime;
					user.last_tag_sync_time = Setting.LAST_TAG_SNYC_TIME;
				}
			} while (syncData.hasMore);
		} catch (HttpException e) {
			e.printStackTrace();
		}

	}

	/**
	 * load pending Sync Data from database; categories, notes and
	 * attachments are put into the upload XML
	 * 
	 * @return the result String which in XML Format
	 */
	public String loadSyncData() {
		// get sync data
		uploadSize = 0;
		// Each pending row holds a data_type and data_id; types 1 to 4 select notes, tags,
		// categories and attachments, and rows whose item no longer loads are skipped.
		String userId = String.valueOf(Setting.USER_ID);
		Cursor cursor = db.getDB().fetchAllSync(userId);
		if ((null != cursor) && (cursor.moveToFirst())) {
			do {
				int data_type = cursor.getInt(cursor
						.getColumnIndex("data_type"));
				switch (data_type) {
				case 1:
					NoteWithResource noteWithResource = new NoteWithResource();
					noteWithResource.note = db.getDB().queryNoteDeleted(
							String.valueOf(cursor.getLong(cursor
									.getColumnIndex("data_id"))));
					if (noteWithResource.note != null) {
						noteList.add(noteWithResource);
					}
					break;
				case 3:
					Category cate = db.getDB().queryCategoryDeleted(
							String.valueOf(cursor.getLong(cursor
									.getColumnIndex("data_id"))));
					if (cate != null) {
						cateList.add(cate);
					}
					break;
				case 4:
					Attachment atta = db.getDB().queryAttachmentDeleted(
							String.valueOf(cursor.getLong(cursor
									.getColumnIndex("data_id"))));
					if (atta != null) {
						attachmentList.add(atta);
					}
					break;
				case 2:
					Tag tag = db.getDB().queryTagDeleted(
							String.valueOf(cursor.getLong(cursor
									.getColumnIndex("data_id"))));
					if (tag != null) {
						tagList.add(tag);
					}
					break;
				default:
					break;
				}
				// Counts every pending row, including unknown types and rows whose item was not
				// found; uploadSync recomputes the size from the lists.
				uploadSize++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Only the category, note and attachment lists go into the XML; tagList is filled above
		// but not sent.
		SyncDTO syncDTO = new SyncDTO(cateList, noteList, attachmentList);
		return SyncDTO.createXMLString(syncDTO);
	}

	/**
	 * remove the uploaded data from the sync table in database, remove the
	 * deleted notes locally and queue the attachments for uploading
	 */
	private void refreshSyncTable() {
		// Runs only after the server has confirmed the post, so each pending row of type 1 is
		// dropped just once its note reached the server.
		for (NoteWithResource noteWithResource : noteList) {
			db.getDB().deleteSync("1",
					String.valueOf(noteWithResource.note.note_id));
			// A note marked deleted is removed locally together with its attachment folder and
			// thumbnail, both named by plain concatenation of the directory setting and the note
			// id.
			if (noteWithResource.note.deleted != 0) {
				db.delete(noteWithResource.note);
				StringBuilder deleteFile = new StringBuilder();
				deleteFile.append(Setting.ATTACHMENT_DIR_PATH).append(
						noteWithResource.note.note_id);
				File targetFile = new File(deleteFile.toString());
				if (targetFile.exists()) {
					MyUtils.deleteFile(targetFile);
				}
				targetFile = new File(Setting.THUMBNAIL_DIR_PATH
						+ noteWithResource.note.note_id);
				if (targetFile.exists()) {
					MyUtils.deleteFile(targetFile);
				}
			}

		}

		// Confirmed attachment rows are queued so uploadAttachment can send the file content
		// afterwards.
		for (Attachment attachment : attachmentList) {
			db.getDB().deleteSync("4",
					String.valueOf(attachment.attachment_id));
			attachToUpload.offer(attachment);
		}

		for (Category category : cateList) {
			db.getDB().deleteSync("3",
					String.valueOf(category.cat_id));
		}

		// clear queue & list
		noteList.clear();
		attachmentList.clear();
		cateList.clear();
	}

	/**
	 * upload the local data to the server (category,note,attachment info)
	 */
	public void uploadSync() {
		try {
			// get sync data
			String syncXML = loadSyncData();
			// The count comes from the notes read by loadSyncData, before they are posted.
			InfoConstants.syncUploadNoteCount=noteList.size();
			Log.v("syncUploadNoteCount","syncUploadNoteCount->"+String.valueOf(InfoConstants.syncUploadNoteCount));
			uploadSize = cateList.size() + noteList.size()
					+ attachmentList.size();
			Response res;
			// After a confirmed post refreshSyncTable empties the lists, so uploadSize drops to
			// zero and the loop ends after one successful post.
			while (uploadSize > 0) {
				Utils.debug(syncXML);
				try {
					// The decoded copy is only logged; syncXML itself is posted unchanged.
					String temp = new String(syncXML.getBytes("UTF-8"), "UTF-8");
					Utils.debug(temp);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				int retry_time = 0;

				// upload sync data
				Confirm confirm = null;
				try {
					do {
						// With retry_time counting to 1, the loop ends after the first post
						// whatever code comes back.
						res = webAgent.postSync(webAgent.getSkey(), syncXML);
						// A null response or unreadable reply throws here, and the catch below
						// leaves confirm as it was, null on the first post, which leads to the
						// break.
						confirm = new Confirm(res.asStream());
						// update time
						if (1 == confirm.code) {

							// Only a code of 1 counts as success and moves LAST_SNYC_TIME.
							Setting.LAST_SNYC_TIME = confirm.lastUpdataTime;
						}
						retry_time++;
					} while ((1 != confirm.code)
							&& (retry_time < 1));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A failed upload keeps the pending sync rows for the next sync.
				if (confirm == null || 1 != confirm.code) {
					break;
				}
				refreshSyncTable();
				uploadSize = cateList.size() + noteList.size()
						+ attachmentList.size();
			}
			if (!attachToUpload.isEmpty()) {
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	public void uploadAttachment() {
		try {
			// No connection is opened when nothing is queued.
			if (1 <= attachToUpload.size()) {
				ftpAgent.connect("ftp.sync.example", 21,
						"FTP_USER", "FTP_PASSWORD");
				String localPath = null;
				String serverPath = null;
				Attachment attachment;
				File target;
				while (attachToUpload.size() > 0) {

					// Each item is taken off the queue before its file is checked, so an
					// attachment whose local file is missing is dropped without retry.
					attachment = attachToUpload.poll();
					localPath = attachment.client_path;

					StringBuilder server = new StringBuilder();
					// The remote path is built as generatePath(user id) / generatePath(note id) /
					// name.
					server.append(
							Utils.generatePath(Setting.USER_ID,
									"/")).append(
							"/").append(
							Utils.generatePath(attachment.note_id,
									"/")).append(
							"/").append(attachment.name);
					serverPath = server.toString();
					target = new File(localPath);
					if (!target.exists()) {
						continue;
					}
					ftpAgent.upload(localPath, serverPath);
					System.out
							.println("============-附件上传过程 附件名称==================->"
									+ attachment.name + "--");
					Log.v("syncUploadFileCount","syncUploadFileCount->"+String.valueOf(++InfoConstants.syncUploadFileCount));
					// Returning to the home folder after each upload makes the next path start
					// from the same base.
					ftpAgent.backToHomeDir();
				}
				ftpAgent.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * download attachment from server
	 */
	public void downloadAttachment(Attachment attachment) {
		// A separate FTP connection is opened for this call and closed when it ends, also when
		// the download fails; the ftpAgent field is not used.
		try (ContinueFTP ftpAgent = new ContinueFTP()) {
			ftpAgent.connect("ftp.sync.example", 21,
					"FTP_USER", "FTP_PASSWORD");

			// Only attachments with deleted equal to 0 are fetched; others return after
			// connecting.
			if (0 == attachment.deleted) {

				// create attachment path
				StringBuilder downloadFile = new StringBuilder();
				downloadFile.append(Setting.ATTACHMENT_DIR_PATH).append(
						attachment.note_id);
				File attachFile = new File(downloadFile.toString());

				if (!attachFile.exists()) {
					attachFile.mkdir();

				}

				// build attachments file name
				File attachDir = attachFile;
				downloadFile.append("/").append(attachment.name);
				attachFile = new File(downloadFile.toString());
				// A name that resolves outside the note's attachment folder is not downloaded.
				if (!isInsideDir(attachDir, attachFile)) {
					return;
				}
				// Any existing local copy is deleted first so the server's file replaces it.
				if (attachFile.exists()) {
					attachFile.delete();
				}
				ftpAgent.download(attachment.server_path, downloadFile
						.toString());

				System.out
						.println("============-附件下载过程 附件名称==================->"
								+ attachment.name + "--");
				System.out.println("localPath.toString()->"
						+ downloadFile.toString());
				System.out.println("attachment->" + attachment.server_path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * download Attachment from server
	 * 
	 */

	public void downloadAttachments() {
		// download attachments from the server
		try (ContinueFTP ftpAgent = new ContinueFTP()) {
			ftpAgent.connect("ftp.sync.example", 21,
					"FTP_USER", "FTP_PASSWORD");
			Attachment attachment;
			// Drains the queue from the second constructor; an exception ends the loop and leaves
			// the rest queued.
			while (!attachToDownload.isEmpty()) {
				attachment = attachToDownload.poll();
				if (0 == attachment.deleted) {

					// create attachment path
					StringBuilder downloadFile = new StringBuilder();
					downloadFile.append(Setting.ATTACHMENT_DIR_PATH).append(
							attachment.note_id);
					File attachFile = new File(downloadFile.toString());

					if (!attachFile.exists()) {
						attachFile.mkdir();

					}

					// build attachments file name
					File attachDir = attachFile;
					downloadFile.append("/").append(attachment.name);
					attachFile = new File(downloadFile.toString());
					if (!isInsideDir(attachDir, attachFile)) {
						continue;
					}

					if (attachFile.exists()) {
						attachFile.delete();
					}
					ftpAgent.download(attachment.server_path, downloadFile
							.toString());
					System.out
							.println("============-附件下载过程 附件名称==================->"
									+ attachment.name + "--");

					System.out.println("localPath.toString()->"
							+ downloadFile.toString());
					System.out.println("attachment->"
							+ attachment.server_path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, with ".." and links resolved, and needs the directory path plus a
	 * separator as prefix: for base /res/12, /res/12/a.png passes while /res/12x/a.png and /res/12
	 * itself fail; an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * <category> <code>0</code> <msg></msg>
	 * <lastUpdateTime>2011-2-15 14:57:12</lastUpdateTime> </category>
	 */
	@SuppressWarnings("unused")
	private class Confirm {
		/**
		 * Stays 0 unless the reply carries a code element, so an empty or failed parse counts as
		 * failure in uploadSync.
		 */
		public int code = 0;
		public String msg = "";
		public Date lastUpdataTime = null;

		public Confirm() {
			super();
		}

		private class SyncDTOHand extends DefaultHandler {

			public void startDocumnet() throws SAXException {

			}

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// Records the local name of the element just opened; characters uses it to decide
				// which field the text belongs to.
				startContent = true;
				tag = localName;
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				startContent = false;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if (startContent == true) {
					String data = new String(ch, start, length);
					if ("code".equals(tag)) {
						// Non-numeric text throws NumberFormatException, which is not caught in
						// Confirm and reaches the catch in uploadSync.
						code = Integer.parseInt(data);
					}
					if ("msg".equals(tag)) {
						msg = data;
					}
					if ("lastUpdateTime".equals(tag)) {
						lastUpdataTime = Utils.parseDate(data);
					}
				}
			}
		}

		private boolean startContent = false;
		private String tag = "";

		public Confirm(InputStream is) {
			SAXParserFactory saxfac = SAXParserFactory.newInstance();
			// Namespace awareness is needed for the parser to pass a filled localName to
			// startElement, which the handler matches on.
			saxfac.setNamespaceAware(true);
			// keep external entities out of the server response
			try {
				// Each feature is switched off where the parser supports it; a parser that rejects
				// them is still used with its defaults.
				saxfac.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				saxfac.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (Exception e) {
				// feature not supported by this parser
			}
			try {
				SAXParser saxparser = saxfac.newSAXParser();
				// Parse errors are only printed, leaving code, msg and lastUpdataTime at whatever
				// was read before the error.
				saxparser.parse(is, new SyncDTOHand());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
