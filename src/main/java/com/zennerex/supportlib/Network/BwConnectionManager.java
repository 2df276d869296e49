/*
 * Keeps a FIFO queue and a list of started runnables, both guarded by the instance lock. push
 * starts the head of the queue while fewer than MAX_CONNECTIONS are running, and didComplete frees
 * a slot and starts the next one. A runnable that never reports back keeps its slot for good.
 */
package com.zennerex.supportlib.Network;

import java.util.ArrayList;

/**
 * Runs the queued BwHttpConnections, each on a thread of its own, with at most MAX_CONNECTIONS
 * active at once. Called from the main thread and from the request threads.
 */
public class BwConnectionManager {

	private static final int MAX_CONNECTIONS = 5;

	private static BwConnectionManager instance = null;

	private ArrayList<Runnable> active = new ArrayList<Runnable>();
	private ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized BwConnectionManager getInstance() {
		if (instance == null)
			instance = new BwConnectionManager();
		return instance;
	}

	private BwConnectionManager() {
	}

	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS)
			startNext();
	}

	private void startNext() {
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}

	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}

	/**
	 * Threads already started keep running; their later didComplete calls remove nothing but still
	 * start any newly queued runnable.
	 */
	public synchronized void clearAllQueues() {
		queue.clear();
		active.clear();
	}
}
