/*
 * Runs file downloads on the shared AsyncTask thread pool and reports each finish through one
 * optional callback. addTaskInGet and addTaskInPost take an id from HttpDownloader.getSequence,
 * keep the task in mTasks under that id and start it with the URL and save name; the returned id
 * is what cancelTask and DownloadFinished refer to. onPostExecute removes the task and turns the
 * downloader's integer result into the callback.
 */
package com.elvalin.custom.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;

public class DownloadHelper {
	private final String TAG = "DownloadHelper";
	
	public interface DownloadHelperCallback {
		public void DownloadFinished(int taskid, boolean success);
	}
	
	private final int GET = 0;
	private final int POST = 1;
	
	/**
	 * Holds tasks still running, keyed by their sequence id; an entry leaves on cancel or on
	 * finish.
	 */
	private SparseArray<DownloadTask> mTasks = null;
	private DownloadHelperCallback mCallback = null;
	
	public DownloadHelper() {
		mTasks = new SparseArray<DownloadTask>();
		mTasks.clear();
		mCallback = null;
	}

	public DownloadHelper(DownloadHelperCallback cb) {
		mTasks = new SparseArray<DownloadTask>();
		mTasks.clear();
		mCallback = cb;
	}
	
	public void setCallback(DownloadHelperCallback cb) {
		mCallback = cb;
	}
	
	@SuppressLint("InlinedApi") 
	public int addTaskInGet(String url, String savename) {
		int id = HttpDownloader.getSequence();
		DownloadTask task = new DownloadTask(GET, id, null);
		mTasks.put(id, task);
		// The URL and save name arrive as param[0] and param[1] in doInBackground.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, savename);
		return id;
	}
	
	@SuppressLint("InlinedApi") 
	public int addTaskInPost(String url, String savename, HashMap<String, String> head) {
		int id = HttpDownloader.getSequence();
		DownloadTask task = new DownloadTask(POST, id, head);
		mTasks.put(id, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, savename);
		return id;
	}

	/**
	 * Returns false for an unknown or already finished id; a cancelled task never reaches
	 * onPostExecute, so no DownloadFinished is sent for it.
	 */
	public boolean cancelTask(int id) {
		DownloadTask task = mTasks.get(id);
		if (task != null) {
			mTasks.remove(id);
			return task.cancel(true);
		}
		return false;
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, Integer> {
		private int mProtocol;
		private int mTaskId;
		private HashMap<String, String> mHeader;
		
		public DownloadTask(int protocol, int id, HashMap<String, String> head) {
			mProtocol = protocol;
			mTaskId = id;
			mHeader = head;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "start download task id " + mTaskId);
		}
		
		@Override
		protected Integer doInBackground(String... param) {
			// A protocol other than GET or POST yields -1, which onPostExecute reports to no one.
			if (mProtocol == GET) {
				return new HttpDownloader().downloadGet(param[0], param[1]);
			} else if (mProtocol == POST) {
				return new HttpDownloader().downloadPost(param[0], param[1], mHeader);			
			} else {
				return -1;
			} 
	    }
	    
		@Override
		protected void onProgressUpdate(Integer... progress) {	
			super.onProgressUpdate(progress);
	    } 
	    
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Log.d(TAG, "download task finished id " + mTaskId + ", ret " + result);
			mTasks.remove(mTaskId);
			// A result of -1 sends no callback; 0 is reported as success and any other value as
			// failure, so 2 gives DownloadFinished(id, false).
			if ((result != -1) && (mCallback != null)) {
				mCallback.DownloadFinished(mTaskId, result == 0);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
