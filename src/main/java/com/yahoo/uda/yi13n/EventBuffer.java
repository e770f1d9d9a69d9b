package com.yahoo.uda.yi13n;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public abstract class EventBuffer {

	protected final static TimeUnit QUEUE_TIMEOUT_UNITS = TimeUnit.MILLISECONDS;

	/**
	 * All events in the framework are placed onto this queue to have their
	 * session information fulfilled and placed onto disk
	 */
	public BlockingQueue<Event> eventQueue = null;

	public Thread queueThread = null;

	/**
	 * Triggered at startup of the SDK, this thread will continuously pull
	 * events from the eventQueue and sessionize, until queueThreadShouldRun
	 * is set to false.
	 */
	public void startQueueThread() {

		// One consumer thread drains eventQueue until queueThreadShouldRun turns false.
		queueThread = new Thread(new Runnable() {

			YI13N yi13n = YI13N.getInstance();
			// The sleep time is taken as seconds: multiplied by 1000 for the poll, compared
			// directly against seconds in flushTimedOut.
			final long timeout = yi13n.getUploadThreadSleepTime();

			@Override
			public void run() {

				Event next = null;
				while (queueThreadShouldRun) {
					threadIsRunning = true;
					try {
						// Poll rather than take so the loop wakes each timeout to recheck the run
						// flag.
						next = eventQueue.poll(timeout * 1000, QUEUE_TIMEOUT_UNITS);

					} catch (Exception e) {
						e.printStackTrace();
					}

					// A timed-out poll or a DUMMY event skips persisting and flushing entirely.
					if (next == null || next.type == Event.EventType.DUMMY)
						continue;

					// sessionizing and persisting the events
					sessionizeAndPersist(next);
					
					//force a flush for the first event ever after install, or when the flush interval has elapsed
					if (next != null && yi13n.hasConnectivity() &&
							(next.firstEventEver || flushTimedOut(timeout)))
					{
						if(yi13n.getConsoleLoggingEnabled())
							InternalLogger.log("YI13N: flush first event post-install.");
						yi13n.flush();
					}
					

					// Buffer trimming happens before the forced flush so the upload works on the
					// pruned set.
					if (needsToFlush() || next == null) {
						trim();
						// next flush is preempted. do it now!
						if (yi13n.hasConnectivity())
							yi13n.flush();
					}
				} // end while
				
				threadIsRunning = false;
			}
			
			
		});

		queueThread.start();
	}
	
	private boolean flushTimedOut(long timeout)
	{
		// Last flush time is compared in seconds.
		long nowInSeconds = System.currentTimeMillis()/1000;
		YI13N yi13n = YI13N.getInstance();
		//check if flushTimedOut
		if (nowInSeconds - yi13n.getLastFlushTime() > timeout)
			return true;
		else
			return false;

	}
	
	/**
	 * Checked by the queue thread on every loop iteration; set it to false to
	 * stop the thread.
	 */
	protected volatile boolean queueThreadShouldRun = true;
	/**
	 * Lets others see whether run() is still inside its loop.
	 */
	protected volatile boolean threadIsRunning = false;

	/**
	 * Called during the creation of the event buffer
	 */
	public abstract void startup(int defaultSessionTimeoutSeconds);

	/**
	 * Called during shutdown of the library
	 */
	public abstract void cleanup();

	/**
	 * Populate a JSONArray
	 */
	public abstract void prepareToFlush(JSONArray evetnsArrayToFlush, ArrayList<Integer> flushGUIDs, int maxEvents);

	public EventBuffer() {
		eventQueue = new LinkedBlockingQueue<Event>();
	}

	/**
	 * Handle the incoming events, letting the implementing class decide what to
	 * do with it
	 * 
	 * @param next
	 */
	public abstract void sessionizeAndPersist(Event next);

	public abstract void addEvent(Event transition);

	public abstract void trim();

	protected abstract void commitDelete(ArrayList<Integer> flushed);

	/**
	 * @return need to flush except when its time
	 */
	public abstract boolean needsToFlush();

}
