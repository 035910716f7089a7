/*
 * Collects a username and password, checks them off the UI thread, and on success stores them as
 * an account of type "au.net.jalrimex.meter" and returns the result to the account framework.
 * onCreate reads the intent extras that set the mode: a missing username means a new account, and
 * confirmCredentials chooses between finishing a login and confirming existing credentials. The
 * login button starts an Authenticate task. Its background step calls
 * AuthenticateUtil.authenticate and posts the outcome to onAuthenticationResult on the UI thread,
 * while onPostExecute shows a network error alert only when that call threw. Dialog id 0 is the
 * progress dialog shown during the task; cancelling it cancels the task and closes the activity.
 */
package au.net.jalrimex.accounts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.net.jalrimex.R;
import au.net.jalrimex.data.AuthenticateUtil;
import au.net.jalrimex.util.Alert;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

public class AuthenticatorActivity extends AccountAuthenticatorActivity{

	private static final Logger log = LoggerFactory.getLogger(AuthenticatorActivity.class);
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	private AccountManager accountManager = null;

	private String username;
	private String password;
	private String authToken = null;
	private String authTokenType = null;
	private Boolean confirmCredentials = false;
	protected boolean isRequestNewAccount = false;
	
	
	private Authenticate authenticate = null;

	private EditText usernameEdit;
	private EditText passwordEdit;
	private TextView message;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedStateInstance) {
		log.info("onCreate(" + savedStateInstance + ")");
		super.onCreate(savedStateInstance);
		
		//And load the user credentials from the given intent
		log.info("loading data from Intent");
		final Intent intent = getIntent();
		accountManager = AccountManager.get(this);
		username = intent.getStringExtra(PARAM_USERNAME);
		authTokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
		// A null username extra marks a new account: the username is then read from the edit box
		// on each click, and finishLogin adds the account instead of updating its password.
		isRequestNewAccount = username == null;
		confirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);
		log.info(" request new: " + isRequestNewAccount);
		
		
		// requestWindowFeature must run before setContentView, because the framework throws if a
		// feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.login_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		message = (TextView) findViewById(R.id.message);
		usernameEdit = (EditText) findViewById(R.id.username_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		usernameEdit.setText(username);
		
		message.setText(getMessage());
		
		Button loginButton = (Button) findViewById(R.id.loginActivity_ok_button);
		loginButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For an existing account the username stays as given by the intent, and edits to
				// the field are ignored.
				if(isRequestNewAccount){
					username = usernameEdit.getText().toString();
				}
				password = passwordEdit.getText().toString();
				if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
					//Log in button has been clicked, but the user credentials are not there:
					message.setText(getMessage());
				}else{
					// Show a progress dialog, and kick off the background task to perform the user login
					// attempt.

					authenticate =  new Authenticate();
					authenticate.execute();
				}
			}
		});
		
	}
	
	/**
	 * Checks the username first, then the password, and returns null when both are present, which
	 * clears the message view. Before the first click the password is still null, so an existing
	 * account opens with the missing-password prompt.
	 */
	private CharSequence getMessage()
	{
		if(TextUtils.isEmpty(username))
		{
			//If no username, we're asking for a new one :D
			return getText(R.string.login_activity_newaccount_text);
		}
		if(TextUtils.isEmpty(password))
		{
			return getText(R.string.login_activity_loginfail_text_pwmissing);
		}
		return null;
	}

	/**
	 * Runs on the UI thread. A failed check keeps the activity open and asks for both fields for a
	 * new account, or only the password otherwise.
	 */
	public void onAuthenticationResult(boolean result) {
		log.info("onAuthenticationResult(" + result + ")");
		
		if(result)
		{
			if(!confirmCredentials)
			{
				finishLogin();
			}else{
				finishConfirmCredentials(true);
			}
		} else {
			log.error("onAuthenticationResult: failed to authenticate");
			
			if(isRequestNewAccount)
			{
				message.setText(getText(R.string.login_activity_loginfail_text_both));
			}else{
				message.setText(getText(R.string.login_activity_loginfail_text_pwonly));
			}
			
		}

	}
	
	
	
	public class Authenticate extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			showDialog(0);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;
			try
			{
				final boolean authResult = AuthenticateUtil.authenticate(username, password);
				// true here means the server call completed, not that the credentials were
				// accepted; onPostExecute uses it only to detect a network failure.
				result = true;
				// The result handler updates views, so it has to run on the UI thread
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onAuthenticationResult(authResult);
					}
				});
			} catch (IOException e)
			{
				log.error(e.getMessage(),e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			dismissDialog(0);
			if(!result)
			{
				Alert.alert(AuthenticatorActivity.this,getText(R.string.error).toString(), getText(R.string.login_activity_loginfail_network_error).toString());
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.progress));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				log.info("dialog cancel has been invoked");
				if(authenticate != null)
				{
					authenticate.cancel(true);
					finish();
				}
			}
		});
		return dialog;
	}
	
	protected void finishConfirmCredentials(boolean result)
	{
		log.info("finishConfirmCredentials()");
		// Stores the new password on the existing account and reports KEY_BOOLEAN_RESULT both to
		// the account framework and as the activity result.
		final Account account = new Account(username, "au.net.jalrimex.meter");
		accountManager.setPassword(account, password);
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK,intent);
		finish();
	}
	
	protected void finishLogin()
	{
		log.info("finishLogin()");
		final Account account = new Account(username, "au.net.jalrimex.meter");
		
		if(isRequestNewAccount)
		{
			accountManager.addAccountExplicitly(account, password, null);
		} else
		{
			accountManager.setPassword(account, password);
		}
		final Intent intent = new Intent();
		authToken = password;//Auth token is not relevant to this job
		
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "au.net.jalrimex.meter");
		// The password is passed back as the token only when the requested type matches:
		// "au.net.jalrimex.meter" adds KEY_AUTHTOKEN, while null or any other type leaves it out.
		if (authTokenType != null	&& authTokenType.equals("au.net.jalrimex.meter"))
		{
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
		}
		// The bundle must be set before finish; otherwise the account framework reports the
		// request as cancelled to the caller.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

}
