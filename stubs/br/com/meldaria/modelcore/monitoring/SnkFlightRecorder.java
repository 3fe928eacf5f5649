/*
 * Stand-in for the platform's SnkFlightRecorder: a registry of monitored job threads. A thread
 * registers itself under an id when its job starts and unregisters when it ends.
 */
package br.com.meldaria.modelcore.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SnkFlightRecorder {

	private static final SnkFlightRecorder SINGLETON = new SnkFlightRecorder();

	private final Map<String, Thread> threads = new ConcurrentHashMap<String, Thread>();

	/** Id under which the current thread is registered. */
	private final ThreadLocal<String> currentId = new ThreadLocal<String>();

	private SnkFlightRecorder() {
	}

	public static SnkFlightRecorder getSingleton() {
		return SINGLETON;
	}

	/** Registers the current thread under id (a new id replaces the thread's previous one). */
	public void registryThread(String id) {
		if (id == null) {
			throw new IllegalArgumentException("Identificador da thread n\u00e3o informado.");
		}
		unregistryThread();
		threads.put(id, Thread.currentThread());
		currentId.set(id);
	}

	/** Removes the current thread from the registry; does nothing if it is not registered. */
	public void unregistryThread() {
		String id = currentId.get();
		if (id != null) {
			threads.remove(id);
			currentId.remove();
		}
	}
}
