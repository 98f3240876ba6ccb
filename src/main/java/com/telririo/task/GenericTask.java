/*
 * Adapts AsyncTask for subclasses that put their work in _doInBackground on the worker thread.
 * Each framework callback on the UI thread runs the base behaviour first, then forwards to an
 * optional TaskListener.
 */
package com.telririo.task;

import android.os.AsyncTask;

/**
 * Background task whose work is _doInBackground; each lifecycle step is reported to the
 * TaskListener, when one is set.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	/**
	 * Null means nothing is forwarded. It must be set before execute for onPreExecute to reach the
	 * listener.
	 */
	private TaskListener listener = null;

	protected abstract TaskResult _doInBackground(TaskParams... params);

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute(this);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onPostExecute(this, result);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		// Only the first published value is forwarded; a publishProgress call with no values is
		// dropped.
		if (listener != null && values != null && values.length > 0) {
			listener.onProgressUpdate(this, values[0]);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (listener != null) {
			listener.onCancelled(this);
		}
	}
}
