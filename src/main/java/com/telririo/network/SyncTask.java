/*
 * Runs a full download sync in the background with a new Agent and SyncAgent for each run over the
 * constructor's database. Any exception from downloadSync is caught and only printed, and the
 * result is always null.
 */
package com.telririo.network;

import com.telririo.database.DatabaseRobot;
import com.telririo.task.GenericTask;
import com.telririo.task.TaskParams;
import com.telririo.task.TaskResult;

public class SyncTask extends GenericTask {

	private SyncAgent syncAgent = null;
	private Agent agent = null;
	private DatabaseRobot idb;

	public SyncTask(DatabaseRobot db) {
		this.idb = db;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		agent = new Agent();
		syncAgent = new SyncAgent(agent, idb);
		try {
			syncAgent.downloadSync();
		} catch (Exception e) {
			System.out.println("切换错误->下载");
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}

}
