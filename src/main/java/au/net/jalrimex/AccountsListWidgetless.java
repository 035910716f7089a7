/*
 * Reuses the account list where no widget is involved. The config screen is MeterConfigWidgetless,
 * and this activity is not finished when it opens; after a login only the tab activity opens, with
 * no result, widget update or timer service. When exactly one account is saved, it logs in
 * straight away unless the launching intent sets acct_list_do_not_login to false.
 */
package au.net.jalrimex;

import android.content.Intent;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * Like the accounts list, but for use in places where Widgets don't make
 * sense.
 */
public class AccountsListWidgetless extends AccountsList {

    private static final Logger log = LoggerFactory.getLogger(AccountsListWidgetless.class);

    @Override
    protected void onResume() {
        log.debug("AccountListWidgetless::onResume()");
        super.onResume();
    }

    /**
     * Unlike the base version, this does not finish, so the account list stays beneath the config
     * screen.
     */
    @Override
    protected void toConfigActivity() {
        final Intent info = MeterUtil.createIntentFromTargetClass(this, appWidgetId,
                MeterConfigWidgetless.class);
        startActivity(info);
    }

    @Override
    protected void runAfterLoginSuccessful() {
        Intent info;
        info = MeterUtil.createIntentFromTargetClass(this, appWidgetId, JalriMexTabActivity.class);
        startActivity(info);
    }

    @Override
    protected void autoLogin() {
        // A missing extra defaults to true, so the login goes ahead; only an explicit false stops
        // it.
        boolean proceedLogin = getIntent().getBooleanExtra("acct_list_do_not_login", true);

        if (customItems.size() == 1 && proceedLogin) {
            selectedPosition = 0;

            String userName = customItems.get(selectedPosition).getText();
            String password = getSharedPreferences(
                    "jalrimex-meterwidget-passwords", MODE_PRIVATE).getString(
                    userName, "");

            task = new LoginTask();
            task.execute(userName, password);
        }

    }


}
