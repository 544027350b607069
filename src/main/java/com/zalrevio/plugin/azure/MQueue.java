/*
 * Bounded work queue shared by a producer thread and worker callbacks. Poll hands out items while
 * fewer than runningLimit are outstanding, and next marks one finished and wakes waiters. Quit
 * either waits until every item is counted or clears the rest at once.
 */
package com.zalrevio.plugin.azure;

import java.util.LinkedList;
import java.util.List;

public class MQueue<T> {

	private static final int RUNNING_LIMIT = 4;
	private LinkedList<T> beans = new LinkedList<>();
	private int current;
	/**
	 * Fixed at construction to the initial item count; current is compared against it to decide
	 * when everything is done.
	 */
	private volatile int size = 0;
	private boolean quit = false;
	private int runningLimit = RUNNING_LIMIT;
	private int runningCount;

	public MQueue(List<T> beans, int runningLimit) {
		this.beans.addAll(beans);
		this.size = beans.size();
		this.runningLimit = runningLimit;
	}

	public MQueue(List<T> beans) {
		this(beans, RUNNING_LIMIT);
	}

	public int size() {
		return this.size;
	}

	public synchronized int current() {
		return this.current;
	}

	public synchronized T poll() {
		while (!quit && runningCount >= runningLimit) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		T bean = beans.pollFirst();
		if (bean != null) {
			runningCount++;
		}
		return bean;
	}

	public synchronized void next() {
		current++;
		runningCount--;
		notifyAll();
	}

	public synchronized void quit(boolean forceQuit) {
		if (quit) {
			return;
		}
		if (!forceQuit) {
			// 等待所有任务处理完毕, or until another thread forces the quit
			while (!quit && current < size) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		beans.clear();
		quit = true;
		notifyAll();
	}

	public synchronized boolean isQuited() {
		return quit;
	}
}
