package au.net.jalrimex.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * Sits in background and performs the jobs required to authorize the user
 * logins.
 * 
 */
public class AuthenticatorService extends Service
{

	private static Logger log = LoggerFactory.getLogger(AuthenticatorService.class);
	private Authenticator authenticator = null;

	@Override
	public void onCreate()
	{
		log.trace("jalriMex Authentication Service started.");
		// There is one Authenticator per service instance. onBind hands out its binder, so it has
		// to exist before any bind.
		authenticator = new Authenticator(this);
	}

	@Override
	public void onDestroy()
	{
		log.trace("jalriMex Authentication Service stopped.");
		authenticator = null;
		System.gc();
	}

	/**
	 * When binding to the service, return an interface to our authenticator
	 * stub, allowing the framework to capture incoming requests to log in
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		log.trace("getBinder()...  returning the authenticator binder for intent "+ intent);
		return authenticator.getIBinder();
	}
}
