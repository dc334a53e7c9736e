/*
 * Builds the settings screen from the signed-in user read once in onCreate, and every listener
 * acts on that same User object. A region change goes through AccountRegionsActivity and comes
 * back in onActivityResult, which only updates the label. The private switch writes to the user
 * and saves at once. Deleting first asks for confirmation, then deletes on the server, signs out
 * and closes with a result code.
 */
package com.draberel.antiradar.ui.main.more.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;
import com.draberel.antiradar.ui.main.more.account.regions.AccountRegionsActivity;

/**
 * Settings of the signed-in account: the rating region (chosen in AccountRegionsActivity), a
 * private account switch, and deleting the account, which signs out and answers RESULT_ACCOUNT_DELETED.
 */
public class AccountSettingsActivity extends BaseAppCompatActivity {

    /**
     * AccountActivity rebuilds its pages on this result.
     */
    public static final int RESULT_ACCOUNT_DELETED = 101;
    /**
     * Tags the region picker's request so onActivityResult can tell its answer apart from any
     * other result.
     */
    private static final int REGION_REQUEST_CODE = 1;

    /**
     * Kept as a field so onActivityResult can replace the label with the newly chosen region name.
     */
    private TextView regionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        initActionBar();

        // The user is used right away with no null check, so this screen expects someone to be
        // signed in.
        User user = Account.getInstance().getUser();

        regionView = findViewById(R.id.accountSettingsRegionValue);
        regionView.setText(user.getRegionTitle());
        findViewById(R.id.accountSettingsRegion).setOnClickListener(v ->
                startActivityForResult(new Intent(this, AccountRegionsActivity.class), REGION_REQUEST_CODE));

        CompoundButton privateSwitch = findViewById(R.id.accountSettingsPrivateSwitch);
        privateSwitch.setChecked(user.isPrivateAccount());
        // Each flip is saved on its own, so flipping on and then off saves twice.
        privateSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            user.setIsPrivateAccount(isChecked);
            user.save();
        });

        // deleteAccount runs only from the confirm dialog's positive button.
        findViewById(R.id.accountSettingsDeleteButton).setOnClickListener(v ->
                Dialogs.showConfirmDialog(this, getString(R.string.AccountDeleteWarning),
                        (dialog, which) -> deleteAccount(user), null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries data changes the label, so a cancel keeps the old
        // region title.
        if (requestCode == REGION_REQUEST_CODE && resultCode == AccountRegionsActivity.RESULT_SUCCESS && data != null) {
            regionView.setText(data.getStringExtra("regionName"));
        }
    }

    private void deleteAccount(User user) {
        user.getParseUser().deleteInBackground(e -> {
            // On failure the error is shown, the screen stays open and the user stays signed in.
            if (e != null) {
                Dialogs.showErrorDialog(this, e.getLocalizedMessage());
                return;
            }
            // Signs out before reporting the result, so the caller is already signed out when it
            // rebuilds its pages.
            AntiRadarSystem.getAuthorizer().logout();
            setResult(RESULT_ACCOUNT_DELETED);
            finish();
        });
    }
}
