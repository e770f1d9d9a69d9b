package com.yahoo.uda.yi13n;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads prefix + number. They are daemon threads: nothing shuts their executors down.
 */
public class YI13NNamedThreadFactory implements ThreadFactory {

	private final String prefix;
	/**
	 * Starts at zero, so the first thread is named prefix + "1".
	 */
	private final AtomicInteger count = new AtomicInteger();

	public YI13NNamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The counter is atomic because an executor may ask for threads from several threads at
		// once.
		Thread t = new Thread(r, prefix + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
