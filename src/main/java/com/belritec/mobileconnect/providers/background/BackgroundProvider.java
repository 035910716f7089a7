package com.belritec.mobileconnect.providers.background;

import com.belritec.mobileconnect.types.exceptions.MobileConnectException;

/**
 * MobileConnectClient takes one implementation through setBackgroundProvider, as
 * MobileConnectClientForAndroid does with AndroidBackgroundProvider.
 */
public interface BackgroundProvider {
	/**
	 * Run the passed task in an asynchronous background thread.
	 * 
	 * @param backgroundProcess The task to execute in the background.
	 * @throws MobileConnectException if the task cannot be started
	 */
	public void runInBackground(BackgroundProcess backgroundProcess) throws MobileConnectException;

    /**
     * Is the current thread the main thread?
     *
     * @return true if the current thread is the main thread
     */
	public boolean isOnMainThread();
}
