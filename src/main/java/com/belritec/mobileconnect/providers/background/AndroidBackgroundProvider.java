package com.belritec.mobileconnect.providers.background;

import android.os.AsyncTask;
import android.os.Looper;

import com.belritec.mobileconnect.types.exceptions.MobileConnectException;

/**
 * Implementation of <code>BackgroundProvider</code> that uses AsyncTasks for Android
 * to run asynchronous, non-blocking background tasks.
 * <p>
 * This class simply returns the singleton <code>AndroidBackgroundProvider</code> object using the <code>getInstance()</code>
 * method and then uses the <code>runInBackground(BackgroundProcess process)</code> method to execute the task.
 * <p>
 * See the <code>BackgroundProcess</code> for an example of how to use this provider.
 *
 * @see BackgroundProcess
 * @see BackgroundProvider
 */
public class AndroidBackgroundProvider implements BackgroundProvider {
	protected static AndroidBackgroundProvider instance = null;

	private AndroidBackgroundProvider() { }

    /**
     * Get the implementation of <code>BackgroundProvider</code> to use with <code>MobileConnectClient</code>.
     * The object returned implements <code>BackgroundProvider</code> and uses Android AsyncTasks to handle
     * asynchronous non-blocking tasks.
     *
     * @return The singleton <code>BackgroundProvider</code>.
     */
	public static BackgroundProvider getInstance() {
		// Created on first request and reused afterwards. The constructor is private, so this is
		// the only way to get an instance.
		if (instance == null) {
			instance = new AndroidBackgroundProvider();
		}
		return instance;
	}

    /**
     *  Run the passed task in an asynchronous background thread. The BackgroundProcess task MUST NOT interact
     *  with the UI as the updates must be performed on the main thread.
     *
     * @param backgroundProcess The task to perform in the background
     * @throws MobileConnectException if not called on the main thread
     */
	@Override
	public void runInBackground(BackgroundProcess backgroundProcess) throws MobileConnectException {
		// AsyncTask must be started from the main thread. Checking first turns a wrong-thread call
		// into a MobileConnectException before any task is created.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
		    throw new MobileConnectException(new Exception("updateStatus must be run on main thread"));
        }

        // One task is created per call and wraps exactly one process. An AsyncTask instance can
        // only be executed once.
        new BackgroundTask().execute(new BackgroundProcess[] { backgroundProcess } );
	}

    @Override
    public boolean isOnMainThread() {
        // The main thread is identified as the thread that owns the main Looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    protected class BackgroundTask extends AsyncTask<BackgroundProcess, Void, Void> {

		@Override
		protected Void doInBackground(BackgroundProcess... backgroundProcess) {
			// Only the first element is run, which matches the single-element array built in
			// runInBackground. Exceptions from execute() are not caught here.
			backgroundProcess[0].execute();
			return null;
		}

	}
}
