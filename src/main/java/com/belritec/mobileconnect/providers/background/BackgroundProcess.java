package com.belritec.mobileconnect.providers.background;

/**
 * A task to be run by a <code>BackgroundProvider</code>.
 * <p>
 * This is an example of how to use this class.
 <blockquote><pre>
 AndroidBackgroundProvider.getInstance().runInBackground(new BackgroundProcess() {
     public void execute() {
         // work to run in the background
     }
 });
 * </pre></blockquote>
 */
public abstract class BackgroundProcess {
	/**
	 * Runs on a background thread, so it must not touch UI views. UI updates belong on the main
	 * thread.
	 */
	public abstract void execute();
}
