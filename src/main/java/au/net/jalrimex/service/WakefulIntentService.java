package au.net.jalrimex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake while it works: the receiver that starts it takes
 * the static wake lock first, and onHandleIntent releases it once the work is done.
 */
public class WakefulIntentService extends IntentService {

	private static final String LOCK_NAME = "au.net.jalrimex.service.WakefulIntentService";

	private static PowerManager.WakeLock lockStatic = null;

	/**
	 * Takes the process-wide wake lock, to be called before the service is started.
	 *
	 * @param context any context
	 */
	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public WakefulIntentService(String name) {
		super(name);
	}

	/**
	 * Releases the wake lock; subclasses call it last, once their work is done.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		PowerManager.WakeLock lock = getLock(this);
		if (lock.isHeld()) {
			lock.release();
		}
	}
}
