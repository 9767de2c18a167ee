package alrarix.common.util;

import java.util.LinkedList;

/**
 * FIFO queue whose dequeue waits until an object is there (the work queue of ThreadPool).
 */
public class BlockingQueue {
	private final LinkedList list = new LinkedList();

	public synchronized void enqueue(Object o) {
		list.addLast(o);
		notify();
	}

	public synchronized Object dequeue() throws InterruptedException {
		while (list.isEmpty()) {
			wait();
		}
		return list.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}
}
