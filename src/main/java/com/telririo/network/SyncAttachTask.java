/*
 * Downloads attachments in the background. Each run builds a new Agent, then a SyncAgent over the
 * queue and database given to the constructor, and calls downloadAttachments. The result is always
 * null, so success and failure are not reported through TaskResult.
 */
package com.telririo.network;

import com.telririo.data.Attachment;
import com.telririo.database.DatabaseRobot;
import com.telririo.task.GenericTask;
import com.telririo.task.TaskParams;
import com.telririo.task.TaskResult;

import java.util.Queue;

public class SyncAttachTask extends GenericTask {

	private SyncAgent syncAgent = null;
	private Agent agent = null;
	private Attachment attachment = null;
	private DatabaseRobot idb;
	private Queue<Attachment> attachToDownload = null;

	public SyncAttachTask(DatabaseRobot db, Queue<Attachment> attachToDownload) {
		this.idb = db;
		this.attachToDownload = attachToDownload;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		// Agent and SyncAgent are rebuilt on every run, so the fields only ever hold the most
		// recent pair.
		agent = new Agent();
		syncAgent = new SyncAgent(this.attachToDownload, this.agent, idb);
		syncAgent.downloadAttachments();
		return null;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}

}
