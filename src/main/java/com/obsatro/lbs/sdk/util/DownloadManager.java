package com.obsatro.lbs.sdk.util;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.TTMapView;

import java.util.LinkedList;

/**
 * Runs each LBSOperation on a worker thread: all at once when the map view allows parallel
 * downloads, else one after the other in the order they were added.
 */
public final class DownloadManager {

	private static DownloadManager instance;

	private final LinkedList<LBSOperation> queue = new LinkedList<LBSOperation>();
	private LBSOperation running;

	private DownloadManager() {
	}

	public static synchronized DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	public synchronized void add(LBSOperation operation) {
		if (TTMapView.isMultiThreadDownloader()) {
			new Thread(operation).start();
		} else {
			queue.add(operation);
			startNext();
		}
	}

	/**
	 * Called by each operation when it ends; lets the next queued one run.
	 */
	public synchronized void didComplete(LBSOperation operation) {
		if (operation == running) {
			running = null;
			startNext();
		}
	}

	private void startNext() {
		if (running == null && !queue.isEmpty()) {
			running = queue.poll();
			new Thread(running).start();
		}
	}
}
