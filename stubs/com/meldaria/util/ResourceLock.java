/* Stand-in for the platform's ResourceLock: named mutual-exclusion locks inside this JVM. */
package com.meldaria.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLock {

	private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	/**
	 * Waits until the lock of the given name is held by the calling thread and returns its handle.
	 * The same thread may take a lock it already holds (each handle is released once).
	 */
	public static LockHandle getLock(String name) {
		String key = name == null ? "" : name;
		ReentrantLock lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock(true));
		lock.lock();
		return new LockHandle(lock);
	}

	/** Handle of an acquired lock. */
	public static class LockHandle {

		private final ReentrantLock lock;

		private boolean released;

		private LockHandle(ReentrantLock lock) {
			this.lock = lock;
		}

		/** Frees the lock; releasing the same handle again does nothing. */
		public synchronized void release() {
			if (!released) {
				released = true;
				lock.unlock();
			}
		}
	}
}
