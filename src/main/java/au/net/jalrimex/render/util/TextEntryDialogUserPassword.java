/*
 * Edits a user name and password prefilled from the launching intent and returns both as the
 * activity result. OK always returns the current "username" and "password" values. It also adds
 * "user_old" or "password_old", holding the prior value, only for a field that changed, so the
 * caller can tell what was edited. Cancel returns RESULT_CANCELED with an empty intent.
 */
package au.net.jalrimex.render.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.R;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class TextEntryDialogUserPassword extends Activity {
	
	private static final Logger log = LoggerFactory.getLogger(TextEntryDialogUserPassword.class);
	
	@Override
	protected void onCreate(Bundle savedStateInstance) {
		super.onCreate(savedStateInstance);
		setContentView(R.layout.user_password_text_entry);
		
		Intent sourceIntent = getIntent();
		final EditText userTV = ((EditText)this.findViewById(R.id.textEntryUserName));
		final EditText passTV = ((EditText)this.findViewById(R.id.textEntryPassword));
		// Either value is null when the caller leaves that extra out of the intent.
		final String oldUserName=sourceIntent.getStringExtra("username");
		final String oldPassword=sourceIntent.getStringExtra("password");
		userTV.setText(oldUserName);
		passTV.setText(oldPassword);
		Button ok = (Button)this.findViewById(R.id.textEntryButtonOK);
		ok.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				String userName = userTV.getText().toString();
				String password = passTV.getText().toString();
				log.trace("TextEntryDialogUserPassword::ok::onClick()");
				Intent i = new Intent();
				i.putExtra("username", userName);
				log.debug("User name: " + userName + " - Old: " + oldUserName);
				// The typed value is compared against the prefilled one. If the username extra was
				// absent, oldUserName is null, equals returns false, and user_old is added with a
				// null value.
				if (!userName.equals(oldUserName)) {
					i.putExtra("user_old", oldUserName);
				}
				i.putExtra("password", password);
				log.debug("Password: [hidden]");
				if (!password.equals(oldPassword)) {
					i.putExtra("password_old", oldPassword);
				}
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		Button cancel = (Button)this.findViewById(R.id.textEntryButtonCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});
		
		formatTexts();
	}
	
	
	/**
	 * Groups the view ids by font weight for MeterUtil.formatTexts. The password field is in none
	 * of the three arrays, and the light list is empty.
	 */
	private void formatTexts() {
		int[] idsBold = new int[] {
				R.id.textViewUserName,
				R.id.textViewPassword,
				R.id.textEntryButtonOK,
				R.id.textEntryButtonCancel
		};
		int[] idsMedium = new int[] {
				R.id.textEntryUserName
		};
		int[] idsLight = new int[] {
				
		};
		MeterUtil.formatTexts(this, idsBold, idsMedium, idsLight);
	}
	
}
