/*
 * Shows the saved account user names as a list and logs in with the tapped one, for the app widget
 * whose id came in the launching intent. Names come from MeterUtil's master preferences and
 * passwords from the passwords preferences file keyed by user name. The rows are rebuilt from
 * these after a confirmed edit or removal, and whenever the window regains focus while no login is
 * running. Tapping a row starts LoginTask, which fetches the service list and usage data off the
 * UI thread, with startProgress and stopProgress locking the screen around it. On success the
 * result is set, widget data is posted, the timer service is started or re-triggered and the tab
 * activity opens; subclasses change these end points through toConfigActivity,
 * runAfterLoginSuccessful and autoLogin.
 */
package au.net.jalrimex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import au.net.jalrimex.data.DataPoster;
import au.net.jalrimex.data.tapi.MapServiceDataToSP;
import au.net.jalrimex.data.tapi.TokenManager;
import au.net.jalrimex.data.tapi.datasource.DataSource;
import au.net.jalrimex.data.tapi.parse.ParseServiceDetail;
import au.net.jalrimex.data.tapi.parse.ParseServiceList;
import au.net.jalrimex.data.tapi.parse.ServiceItem;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.outage.OutageManager;
import au.net.jalrimex.render.util.TextEntryDialogUserPassword;
import au.net.jalrimex.util.Alert;
import au.net.jalrimex.util.CustomListItem;
import au.net.jalrimex.util.Font;
import au.net.jalrimex.util.Omniture;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A list view of all of the available Accounts
 * 
 */
public class AccountsList extends ListActivity {

    private static final Logger log = LoggerFactory.getLogger(AccountsList.class);

    /**
     * Rows shown by the adapter, one per saved user name in master-preference order. The click,
     * context-menu and progress handlers index it by list position, so it must stay the same list
     * the adapter holds.
     */
    protected List<CustomListItem> customItems = null;
    public AccountsListAdapter adapter = null;
    /**
     * Widget being configured, read from the launching intent in onCreate. It stays
     * INVALID_APPWIDGET_ID when the intent carries none, and is passed on to every intent, result
     * and per-widget preference file this activity builds.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Only set where a subclass starts a login from autoLogin; onListItemClick starts its own task
     * without keeping it here.
     */
    protected LoginTask task = null;
    /**
     * Set only from bindService's return value in runAfterLoginSuccessful; onServiceConnected and
     * onDestroy unbind only when it is true.
     */
    protected boolean serviceBound = false;
    /**
     * Row whose login is running, or -1 when none. startProgress and stopProgress touch a row only
     * when it is set, and onWindowFocusChanged skips the rebuild while it is set, so the row with
     * the spinner is not replaced mid-login.
     */
    public int selectedPosition = -1;
    /**
     * Set by startProgress and cleared by stopProgress; onBackPressed refuses to leave while it is
     * true.
     */
    public boolean isRetrieving = false;
    /**
     * On connect this posts DisconnectCallback to unbind at once, so the binding does not outlive
     * the connection; the startService call in runAfterLoginSuccessful is what keeps the service
     * running afterwards.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        // Created with the activity on the UI thread, so the posted unbind runs there after
        // onServiceConnected has returned rather than inside it.
        Handler disconnectHandler = new Handler();

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bindService returns before this callback is delivered, so serviceBound is already
            // true for a connection started in runAfterLoginSuccessful.
            if (serviceBound) {
                disconnectHandler.post(new DisconnectCallback());
                log.debug("onServiceConnected: Service disconnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.debug("onServiceDisconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);
        log.debug("AccountsList::onCreate()");
        // Loads the logger configuration before the rest of the activity logs anything.
        PropertyConfigurator.getConfigurator(this).configure();

        setContentView(R.layout.accountslistview);

        Intent intent = getIntent();
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        TextView title = (TextView) findViewById(R.id.accountListTitle);
        title.setTypeface(Font.getFont(getApplicationContext(), Font.BOLD));

        // Each saved name becomes one row with its spinner hidden; later handlers map positions
        // back to names in this same order.
        List<String> listOfNames = MeterUtil.getUserNamesFromMasterSharedPreferences(getApplicationContext());

        customItems = new ArrayList<CustomListItem>();
        for (int i = 0; i < listOfNames.size(); i++) {
            customItems.add(new CustomListItem(listOfNames.get(i), false));
        }

        adapter = new AccountsListAdapter(this, R.layout.contentlistview, R.id.accountListTitle,
                customItems);
        setListAdapter(adapter);

        // With no saved accounts there is nothing to choose, so the user goes straight to the
        // config screen; the base toConfigActivity also finishes this activity.
        if (listOfNames.isEmpty()) {
            toConfigActivity();
        } else {
            getListView().setTextFilterEnabled(true);
        }

        Button loginButton = (Button) findViewById(R.id.accountListNewLoginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                toConfigActivity();
            }
        });

        // Long-pressing a row opens the edit and remove menu handled in onContextItemSelected.
        registerForContextMenu(getListView());

        // Reports the accounts page, tagged with the widget id, through the application's tracking
        // call.
        final MeterApplication application = (MeterApplication) getApplication();
        final Omniture omnObj = new Omniture(this, Omniture.PAGE_ACCOUNTS, appWidgetId);
        application.trackOmniture(omnObj);

        // Called last, so overrides see customItems already filled.
        autoLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume: appWidgetId " + appWidgetId);

    }

    /**
     * Overrides the device's back button to restore the activity to a previous
     * state, if necessary.
     */
    @Override
    public void onBackPressed() {
        // When no login is running, the activity closes with RESULT_CANCELED and an intent
        // carrying the widget id.
        if (isRetrieving) {
            // Cannot go back while retrieving data
            Toast.makeText(this, getString(R.string.progress), Toast.LENGTH_LONG).show();
        } else {
            try {
                super.onBackPressed();
                log.debug("AccountsList::onBackPressed()");
                Intent cancelResultValue = new Intent();
                cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_CANCELED, cancelResultValue);
            } catch (Exception e) {
                log.error("Exception AccountsList::onBackPressed() - ", e);
            }
        }
    }

    /**
     * Runs at the end of onCreate; AccountsListWidgetless uses it to log in straight away when
     * only one account is saved.
     */
    protected void autoLogin() {
        // Nothing special is done here. It exists to be overridden
        log.debug("AccountsList::autoLogin()");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The menu holds the edit and remove entries matched by id in onContextItemSelected.
        getMenuInflater().inflate(R.menu.account_list_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Casts the incoming data object into the type for AppWidgets
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException clsCastExc) {
            // If the menu object can't be cast, logs an error.
            log.error("bad menuInfo", clsCastExc);
            return false;
        }

        // Gets the user name of the item being edited or removed
        String userName = customItems.get(info.position).getText();

        // Gets the ID of the item.
        int menuItemId = item.getItemId();
        // Any other item id falls through and still returns true, marking the selection as
        // handled.
        switch (menuItemId) {
        case R.id.accountListCtxEdit:
            editUserNameAndPassword(userName);
            break;
        case R.id.accountListCtxRemove:
            removeUserName(userName);
            break;
        }

        return true;
    }

    /**
     * Opens the edit dialog preloaded with the name and its stored password, empty if none is
     * saved. Request code 1 routes the dialog's result to the update branch of onActivityResult.
     */
    private void editUserNameAndPassword(String userName) {
        Intent i = new Intent(this, TextEntryDialogUserPassword.class);

        i.putExtra("username", userName);
        String password = getSharedPreferences("jalrimex-meterwidget-passwords", MODE_PRIVATE)
                .getString(userName, "");
        i.putExtra("password", password);

        startActivityForResult(i, 1);
    }

    /**
     * Asks for confirmation first. On yes, the name leaves the master list and its password entry
     * is removed, then the rows are rebuilt, which sends the user to the config screen if that was
     * the last account.
     */
    private void removeUserName(final String userName) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.forget);
        alertDialog.setMessage(getText(R.string.confirm_forget_user_name));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MeterUtil.removeUserNameFromMasterSharedPreferences(
                                getApplicationContext(), userName);
                        SharedPreferences prefs = getSharedPreferences(
                                "jalrimex-meterwidget-passwords", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(userName);
                        editor.commit();

                        refreshUserNamesList();
                        alertDialog.dismiss();
                    }

                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Only request code 1, from the edit dialog, is handled. A rename carries user_old: the old
     * password key is removed, the new name is stored with the new password, and the name is
     * swapped in the master list. A password-only change carries password_old and overwrites the
     * entry. A result with neither extra writes nothing but still rebuilds the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        log.trace("onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode
                + ", Intent data)");

        switch (requestCode) {
        case 1:

            // A cancelled dialog leaves both preference files untouched.
            if (resultCode == RESULT_OK) {
                SharedPreferences prefs = getSharedPreferences("jalrimex-meterwidget-passwords",
                        MODE_PRIVATE);
                SharedPreferences.Editor prefsEd = prefs.edit();

                String newUserName = data.getStringExtra("username");
                String newPassword = data.getStringExtra("password");
                log.debug("newUserName: " + newUserName);

                // Replace old values with new values
                if (data.hasExtra("user_old")) {
                    log.debug("Found old user data");
                    String oldUserName = data.getStringExtra("user_old");
                    log.debug("oldUserName: " + oldUserName);

                    prefsEd.remove(oldUserName);
                    prefsEd.putString(newUserName, newPassword);

                    // Swapping keeps the renamed account at the old name's position in the list. A
                    // false return raises an alert, but the password changes queued above are
                    // still committed below.
                    if (!MeterUtil.swapUserNamesInMasterSharedPreferences(getApplicationContext(),
                            oldUserName, newUserName)) {
                        Alert.alert(this, getText(R.string.error),
                                "Fatal Error! Please notify tech support.");
                    }
                }
                // Change password and commit. Old username is the same.
                else if (data.hasExtra("password_old")) {
                    prefsEd.putString(newUserName, newPassword);
                }

                // A single commit applies the removal and the new password together.
                prefsEd.commit();

                refreshUserNamesList();

            }

            break;
        }
    }

    /**
     * Rebuilds every row from the master preferences, so any visible spinner is lost; that is why
     * onWindowFocusChanged calls it only when no row is selected. An empty result leaves for the
     * config screen, as in onCreate.
     */
    private void refreshUserNamesList() {
        log.trace("Refreshing list");
        List<String> listOfNames = MeterUtil.getUserNamesFromMasterSharedPreferences(getApplicationContext());

        List<CustomListItem> customList = new ArrayList<CustomListItem>();
        for (int i = 0; i < listOfNames.size(); i++) {
            customList.add(new CustomListItem(listOfNames.get(i), false));
        }

        // The field and the adapter must point at the same new list, because the click and menu
        // handlers index customItems by the adapter's positions.
        customItems = customList;
        adapter.setData(customItems);
        adapter.notifyDataSetChanged();

        if (listOfNames.isEmpty()) {
            toConfigActivity();
        } else {
            getListView().refreshDrawableState();
        }
        log.trace("Refresh complete");
    }

    /**
     * The base version starts the config screen and finishes this activity; AccountsListWidgetless
     * overrides it without finishing.
     */
    protected void toConfigActivity() {
        log.trace("AccountsList::toConfigActivity()");
        Intent configIntent = MeterUtil.createIntentFromTargetClass(this, appWidgetId,
                MeterConfig.class);
        startActivity(configIntent);
        this.finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Records the row so startProgress can show its spinner, then logs in with the stored
        // password, which is empty when none is saved.
        selectedPosition = position;

        String userName = customItems.get(position).getText();
        String password = getSharedPreferences("jalrimex-meterwidget-passwords", MODE_PRIVATE)
                .getString(userName, "");

        Log.i("jalriMex", "AccountsList: onListItemClick()");

        new LoginTask().execute(userName, password);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.trace("AccountsList::onDestroy()");
        // Unbinds only if runAfterLoginSuccessful bound the service.
        if (serviceBound) {
            new DisconnectCallback().run();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Focus comes back when the edit dialog or another screen closes, and the rebuild then
        // picks up names changed elsewhere; it is skipped while a login owns a row.
        if (hasFocus && selectedPosition == -1) {

            refreshUserNamesList();
        }

    }

    /**
     * Locks orientation and disables the list and the new-login button so neither a rotation nor a
     * second tap starts another login while LoginTask runs. It acts only when a row is selected,
     * which both callers shown here set before starting the task.
     */
    protected void startProgress() {
        if (selectedPosition != -1) {
            MeterUtil.setOrientationLock(this, true);
            isRetrieving = true;
            getListView().setEnabled(false);
            getListView().setClickable(false);
            customItems.get(selectedPosition).setSpinnerVisible(true);
            adapter.setData(customItems);

            adapter.notifyDataSetChanged();
            Button loginButton = (Button) findViewById(R.id.accountListNewLoginButton);
            loginButton.setEnabled(false);
        }

    }

    /**
     * Re-enables the list, the button and orientation whether or not a row is selected; the
     * spinner is hidden only while selectedPosition still points at its row.
     */
    protected void stopProgress() {
        if (selectedPosition != -1) {

            customItems.get(selectedPosition).setSpinnerVisible(false);
            adapter.setData(customItems);
            adapter.notifyDataSetChanged();
        }
        getListView().setEnabled(true);
        getListView().setClickable(true);
        Button loginButton = (Button) findViewById(R.id.accountListNewLoginButton);
        loginButton.setEnabled(true);

        isRetrieving = false;
        MeterUtil.setOrientationLock(this, false);
    }

    /**
     * Sets RESULT_OK with the widget id, then posts a DataPoster with the widget's RemoteViews and
     * id. It stops the widget's timer, starts or re-triggers MeterService for this widget, opens
     * the tab activity and finishes.
     */
    protected void runAfterLoginSuccessful() {
        log.trace("AccountsList::runAfterLoginSuccessful()");

        // Create a return intent and set the result, and finish this activity
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.widget);
        Runnable dataPoster = new DataPoster(AppWidgetManager.getInstance(getApplicationContext()),
                views, getApplicationContext(), appWidgetId);
        // Posting rather than calling run() directly means the DataPoster runs only after this
        // method, including finish(), has returned.
        Handler dataCallbackHandler = new Handler();
        dataCallbackHandler.post(dataPoster);

        // Send stop timer intent.
        Intent broadcastStopTimer = new Intent("au.net.jalrimex.STOP_TIMER");
        broadcastStopTimer.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // De-dupes timer intents.
        broadcastStopTimer.setData(Uri.withAppendedPath(Uri
                .parse("meterwidget://widget/id/"),
                String.valueOf(appWidgetId)));
        sendBroadcast(broadcastStopTimer);

        // Look up the pending intent of the MeterService timer.
        PendingIntent updatePendingService = MeterWidget.makeControlPendingIntentService(this,
                appWidgetId);
        // Check if this pending intent exists or not.
        if (updatePendingService == null) {
            // If not, then create a new service intent of
            // MeterService.class and pass it this
            // appWidgedId. Then bind this service to this account list.
            Intent serviceIntent = MeterUtil.createIntentFromTargetClass(this, appWidgetId,
                    MeterService.class);
            // bindService's return value records whether binding began, so that onServiceConnected
            // and onDestroy know an unbind is due.
            serviceBound = bindService(serviceIntent, conn, BIND_AUTO_CREATE);
            // After start it. This ensures the timer service is running for
            // this appWidgedId.
            startService(serviceIntent);

            log.debug("Starting new MeterService for appWidgetId " + appWidgetId + " to host timer.");
        } else {
            // If it exists, send its pending intent.
            try {
                // Re-sends the existing pending intent, so the service call it already holds runs
                // again instead of a new service intent being built.
                updatePendingService.send();
                log.debug("Restarting MeterService for appWidgetId " + appWidgetId
                        + " to host timer");
            } catch (PendingIntent.CanceledException ce) {
                log.error("CancelledException occured: " + ce.getMessage(), ce);
            }
        }

        Intent detailViewIntent = MeterUtil.createIntentFromTargetClass(this, appWidgetId,
                JalriMexTabActivity.class);
        startActivity(detailViewIntent);

        log.trace("AccountsList::runAfterLoginSuccessful() completed");
        System.gc();
        this.finish();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Unbinds the service from this activity.
     */
    private class DisconnectCallback implements Runnable {
        /**
         * This can run twice, once from the posted connect callback and again from onDestroy,
         * because serviceBound is only ever set and never cleared. The second unbindService throws
         * IllegalArgumentException, which is caught here and logged.
         */
        public void run() {
            log.debug("Unbinding service");
            try {
                unbindService(conn);
                log.debug("Service has been unbound from AccountsList");
            } catch (IllegalArgumentException illegArgExc) {
                log.debug("Service already unbound");
            }
        }
    }

    /**
     * Takes the user name and password and returns a status string: complete, Connection error,
     * Authentication failure, Parse error, Failed parsing data, or the usage parser's own message.
     * onPostExecute stores the credentials only on complete, and shows alerts only for the
     * connection, authentication and parse statuses.
     */
    class LoginTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in doInBackground and read in onPostExecute, which runs after it, to save the
         * credentials that worked for this widget.
         */
        private String userName = null;
        private String password = null;

        @Override
        protected void onPreExecute() {
            log.trace("AccountsList::LoginTask::onPreExecute()");
            // Check first whether there is an internet connection.
            if (!MeterUtil.isOnline(AccountsList.this)) {
                // If there is no connection, alert the user
                Alert.alert(AccountsList.this, "Connection Error",
                        "Error connecting to server. Please check your internet connection.");
                // Cancelling here sends the task to onCancelled instead of onPostExecute, and
                // onCancelled calls stopProgress even though startProgress never ran.
                Log.e("jalriMex", "Is offline");
                // Cancel the process
                this.cancel(true);
            } else {
                startProgress();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            log.trace("AccountsList::LoginTask::onPostExecute(" + result + ")");
            // Cleared first so that later focus changes, such as after an alert closes, may
            // rebuild the list again.
            selectedPosition = -1;
            // This widget's own preference file gets the user and pass only when the result is
            // complete.
            SharedPreferences prefs = MeterUtil.getPreferencesForAppWidgetId(AccountsList.this,
                    appWidgetId);
            if (result.equals("complete")) {
                prefs.edit().putString("user", userName).putString("pass", password).commit();

                runAfterLoginSuccessful();

            } else if (result.equals("Connection error")) {
                Alert.alert(AccountsList.this, "Connection Error",
                        "Error connecting to server. Please check your internet connection.");
            } else {
                if (result.equals("Authentication failure")) {
                    Alert.alert(AccountsList.this, "Login Error",
                            "Invalid Username or Password.");
                }
                if (result.equals("Parse error")) {
                    Alert.alert(AccountsList.this, "Parse Error",
                            "There was an error processing your usage data. Please try again later.");
                }
            }

            stopProgress();

        }

        @Override
        protected void onCancelled() {
            // Covers the offline cancel from onPreExecute and restores the screen.
            stopProgress();
        }

        // Only get JSON data to store in Shared Preferences
        @Override
        protected String doInBackground(String... params) {
            // Tries the whole login at most twice. An IOException or JSONException keeps its
            // status and lets the loop go round again; success or a failed service list breaks
            // out; a missing token or a usage error returns at once. The service used is the one
            // saved as pk_v for this widget, else the last service whose connectionHistory is 1,
            // else the first one. With no services at all the result is Parse error.
            Log.i("jalriMex", "start do in background");
            String returnString = "complete";
            userName = params[0];
            password = params[1];
            // Repeat process twice if necessary
            for (int i = 0; i < 2; i++) {
                // Reset on each pass so the status from a failed first try does not outlive a
                // successful second one.
                returnString = "complete";
                DataSource ds = new DataSource(AccountsList.this);
                TokenManager tm = new TokenManager(AccountsList.this);
                try {
                    // Get stored token
                    String token = tm.retrieveToken(userName);
                    Log.i("jalriMex", "token retrieved");
                    String dataString = "";

                    // If token exists, then login to server with token
                    if (token.equals("")) {
                        // Otherwise use user name and password
                        dataString = ds.getJSONData(userName, password);
                    } else {
                        dataString = ds.getJSONData(token);

                    }

                    try {
                        Log.i("jalriMex", "parse service list");

                        ParseServiceList psl = new ParseServiceList(dataString);
                        if (psl.isSuccessful()) {
                            ArrayList<ServiceItem> serviceList = psl.getListOfServices();

                            // If there was no token to which we could
                            // authenticate
                            if (token.equals("")) {
                                // A password login yields a new token, which is stored for this
                                // user so that a later login can skip the password.
                                token = psl.getToken();
                                if (!token.equals("")) {
                                    tm.addOrUpdateToken(userName, token);
                                } else {
                                    // This is a critical error case.
                                    return "Failed parsing data";
                                }
                            }
                            ServiceItem defaultService = null;
                            // Per-widget preference file named from the widget id; for example, id
                            // 42 gives jalrimex-meterwidget-preferences-42.
                            SharedPreferences pref = getSharedPreferences(String.format(
                                    "jalrimex-meterwidget-preferences-%d",
                                    appWidgetId), MODE_PRIVATE);

                            // Look up the previously used service
                            String _pk_v = null;
                            if (pref.contains("pk_v")) {
                                _pk_v = pref.getString("pk_v", "");
                            }

                            // Detect previous services
                            if (_pk_v != null && _pk_v.length() > 0) {
                                // There is no break and the match ignores case, so if several
                                // services match the saved pk_v the last one wins.
                                for (int j = 0; j < serviceList.size(); j++) {
                                    if (serviceList.get(j).pk_v.equalsIgnoreCase(_pk_v)) {
                                        defaultService = serviceList.get(j);
                                        log.debug("Previous service detected. Assigning to default service.");
                                    }
                                }
                            }

                            // Detect services with a connection history if no previous services
                            // exist
                            if (defaultService == null) {
                                // Again the last match is kept: with services A and B both at
                                // history 1, B becomes the default.
                                for (int j = 0; j < serviceList.size(); j++) {
                                    if (serviceList.get(j).connectionHistory.equals("1")) {
                                        defaultService = serviceList.get(j);
                                        log.debug("Connection history detected. Assigning to default service.");
                                    }
                                }

                                // If no services with a connection history exist.
                                if (defaultService == null) {
                                    // An account without a usage service has no usage to show.
                                    if (serviceList.isEmpty()) {
                                        return "Parse error";
                                    }
                                    // Assign the first item as the default.
                                    defaultService = serviceList.get(0);
                                    log.debug("No default service detected. Assigning first known service.");
                                }
                            }
                            log.debug("Using default service " + defaultService);

                            // Store current service token
                            String serviceToken = defaultService.serviceToken;
                            Log.i("jalriMex", "service pk_v: " + defaultService.pk_v);
                            Log.i("jalriMex", "service token retrieved");
                            Log.i("jalriMex", "services dataString received");
                            // The usage request needs both the account token and the chosen
                            // service's own token.
                            dataString = ds.getJSONData("Usage", token, serviceToken);
                            ParseServiceDetail psd = new ParseServiceDetail(dataString);
                            if (psd.isSuccessful()) {
                                // Nothing is written for the widget until the usage parses, so a
                                // failed fetch leaves its previous data and chosen service in
                                // place.
                                MeterUtil.refreshDataUpdateTime(AccountsList.this, appWidgetId);
                                // Map data to Shared Preferences
                                MapServiceDataToSP.mapToSharedPreferences(getApplicationContext(),
                                        appWidgetId, psd);

                                // Store the default service to Shared Preferences
                                log.debug(defaultService.toString());
                                // Saving pk_v makes the next login choose this same service first.
                                pref.edit().putString("pk_v", defaultService.pk_v)
                                        .commit();

                                pref.edit()
                                        .putString("current_service_token",
                                                defaultService.serviceToken).commit();

                                // Refresh outage data
                                OutageManager.refreshOutageData(getApplicationContext(),
                                        appWidgetId, "Outage", token, null);

                                // Break out of the for loop to prevent repeat if
                                // successful
                                break;
                            } else {
                                // Returned without a retry; onPostExecute shows an alert for it
                                // only if the message equals one of the statuses it handles.
                                returnString = psd.getErrorMessage();
                                return returnString;
                            }
                        } else {
                            // If authentication has failed, don't
                            // try it twice.
                            returnString = "Authentication failure";
                            // A failed service list ends the loop with no second try.
                            break;
                        }

                    } catch (JSONException jsonExc) {
                        jsonExc.printStackTrace();
                        Log.i("jalriMex", "dataString: " + dataString);
                        // Leaves Parse error and lets the loop try once more.
                        returnString = "Parse error";
                    }
                } catch (IOException ioExc) {
                    log.error(ioExc.getMessage(), ioExc);
                    Log.e("jalriMex", "BACKGROUND LOGIN EXCEPTION MESSAGE: "
                            + ioExc.getMessage() + " error: " + ioExc);
                    // Leaves Connection error and lets the loop try once more.
                    returnString = "Connection error";
                }
                // Don't break out of the loop if exception thrown.
            }
            // After two failed passes, this is the status from the second one.
            return returnString;
        }
    }

}
