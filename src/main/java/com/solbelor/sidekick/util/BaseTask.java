package com.solbelor.sidekick.util;

import android.os.AsyncTask;

/**
 * Runs a listener's work off the UI thread: onTaskPrepare, onTaskProgress, onTaskResult and
 * onTaskCancelled run on the UI thread, onTaskRunning on a worker thread. Each run gets its own
 * task id; run passes no data, so the data argument is null.
 */
public class BaseTask extends AsyncTask<Object, Object, Object> {

	public interface TaskListener {
		void onTaskPrepare(int taskId, Object data);

		Object onTaskRunning(int taskId, Object data);

		void onTaskProgress(int taskId, Object... values);

		void onTaskResult(int taskId, Object result);

		void onTaskCancelled(int taskId);
	}

	private static int mLastTaskId = 0;

	private final int mTaskId;
	private final TaskListener mListener;

	private BaseTask(int taskId, TaskListener listener) {
		mTaskId = taskId;
		mListener = listener;
	}

	/** Must be called on the UI thread. */
	public static void run(TaskListener listener) {
		new BaseTask(++mLastTaskId, listener).execute();
	}

	@Override
	protected void onPreExecute() {
		mListener.onTaskPrepare(mTaskId, null);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return mListener.onTaskRunning(mTaskId, null);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		mListener.onTaskProgress(mTaskId, values);
	}

	@Override
	protected void onPostExecute(Object result) {
		mListener.onTaskResult(mTaskId, result);
	}

	@Override
	protected void onCancelled() {
		mListener.onTaskCancelled(mTaskId);
	}
}
