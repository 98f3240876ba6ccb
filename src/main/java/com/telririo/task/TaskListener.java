/*
 * Receives a GenericTask's lifecycle events (start, result, progress and cancellation) and gives
 * its own name.
 */
package com.telririo.task;

public interface TaskListener {

	void onPreExecute(GenericTask task);

	void onPostExecute(GenericTask task, TaskResult result);

	void onProgressUpdate(GenericTask task, Object param);

	void onCancelled(GenericTask task);

	/**
	 * 任务名字
	 */
	public String getName();
}
