/*
 * Runs the account screen: a toolbar, a tab strip and a ViewPager whose pages depend on whether
 * the shared authorizer reports a signed-in user. reloadData rebuilds the tabs and pages, three
 * for a signed-in user and a single login page otherwise, and needsUpdate skips the rebuild when
 * the tab count already matches the login state. Login, logout, results from the create-account
 * and settings screens, and the fragment callbacks all lead to reloadData. reloadData then
 * invalidates the options menu so that onCreateOptionsMenu switches between the login and account
 * menus.
 */
package com.draberel.antiradar.ui.main.more.account.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.ParseAuthorizer;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;
import com.draberel.antiradar.ui.main.more.account.AccountActivityPagerAdapter;
import com.draberel.antiradar.ui.main.more.account.achievments.AchievementsFragment;
import com.draberel.antiradar.ui.main.more.account.rating.RatingFragment;
import com.draberel.antiradar.ui.main.more.account.settings.AccountSettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class AccountActivity extends BaseAppCompatActivity
    implements LoginFragment.OnFragmentInteractionListener, AccountFragment.OnFragmentInteractionListener {

    /**
     * Intent extra key; when the launching intent carries this string, it is copied into the login
     * page's arguments under the same key.
     */
    public static final String AUTH_TOKEN_KEY = "auth_token";

    /**
     * Null until the first reloadData; needsUpdate treats null as "must build", so the first call
     * always builds the pages.
     */
    private AccountActivityPagerAdapter adapter;

    // MARK: - Base Class

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        AntiRadarSystem.setStatusBarColor(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TabLayout tabLayout = findViewById(R.id.account_tab_layout);
        ViewPager viewPager = findViewById(R.id.account_pager);
        // Links both ways: swiping the pager moves the tab indicator, and the listener below moves
        // the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        initActionBar();
        reloadData(false);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Runs on first creation and again after each invalidateOptionsMenu in reloadData, so the
        // menu follows the current login state.
        if (!getAuthorizer().isAuthorized()) {
            getMenuInflater().inflate(R.menu.login_menu, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.account_menu, menu);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_create){
            createAccountClicked();
            return true;
        }
        else if (id == R.id.action_logout) {
            logoutClicked();
            return true;
        }

        // Any other item, including the home/up arrow enabled in onCreate, is left to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWriter.log("AccountActivity: onActivityResult (requestCode=" + requestCode + ")");
        // The authorizer gets the first chance to consume the result; only results it does not
        // claim reach the superclass, and the reload below runs in both cases.
        if (!getAuthorizer().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // 101: the account was deleted in the settings screen
        reloadData(resultCode == 101);
    }

    // MARK: - LoginFragment.OnFragmentInteractionListener

    @Override public void onLoginFragmentDidLogin() {
        // After a login the tab count is still 1, but an authorized user needs 3, so needsUpdate
        // makes this call rebuild.
        reloadData(false);
    }

    @Override public void onLoginFragmentForgetPasswordClicked() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    // MARK: - AccountFragment.OnFragmentInteractionListener

    @Override public void onShowAccountSettingClicked() {
        Intent intent = new Intent(this, AccountSettingsActivity.class);
        // The result comes back through onActivityResult; result code 101 forces a rebuild even
        // when the tab count already matches.
        startActivityForResult(intent, 0);
    }

    // MARK: - For private actions

    private ParseAuthorizer getAuthorizer() {
        return AntiRadarSystem.getAuthorizer();
    }

    private void createAccountClicked() {
        Intent intent = new Intent(this, CreateAccountActivity.class);
        // Uses the same request code 0 as settings; onActivityResult does not tell the two apart,
        // it only checks the result code.
        startActivityForResult(intent, 0);
    }

    private void logoutClicked() {
        // Logout runs on a background thread. reloadData touches views, so it is posted back with
        // runOnUiThread.
        AsyncTask.execute(() -> {
            getAuthorizer().logout();
            AntiRadarSystem.getInstance().setNotRequestAgainOnThisSession(false);
            runOnUiThread(() -> reloadData(false));
        });
    }

    // MARK: - Some internal methods

    private void reloadData(boolean sourceAccountDeletedInSettingsScreen) {
        // Returns early only when the tabs already match the login state and no forced rebuild was
        // requested.
        if (!needsUpdate() && !sourceAccountDeletedInSettingsScreen) {
            return;
        }

        TabLayout tabLayout = findViewById(R.id.account_tab_layout);
        tabLayout.removeAllTabs();
        // The first tab is always added. For a signed-out user it is the only tab and the strip is
        // hidden.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_account));

        List<Fragment> fragments = new ArrayList<>();
        if (getAuthorizer().isAuthorized()) {
            fragments.add(new AccountFragment());
            fragments.add(new AchievementsFragment());
            fragments.add(new RatingFragment());

            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.account_tab_achievements));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.account_tab_rating));
            // Tab order must match fragment order, because the tab listener passes the tab
            // position straight to setCurrentItem.
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
        else {
            Fragment fragment = new LoginFragment();
            setLoginFragmentArguments(fragment);
            fragments.add(fragment);

            tabLayout.setVisibility(View.GONE);
        }

        ViewPager viewPager = findViewById(R.id.account_pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        adapter = new AccountActivityPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Makes onCreateOptionsMenu run again, so the menu switches to the login or account
        // variant.
        invalidateOptionsMenu();
    }

    private boolean needsUpdate() {
        if (adapter == null) {
            return true;
        }
        TabLayout tabLayout = findViewById(R.id.account_tab_layout);

        int tabsCount;
        if (getAuthorizer().isAuthorized()) {
            // Must equal the number of tabs reloadData adds for each state (3 or 1); if they
            // drift, every call rebuilds, or a needed rebuild is skipped.
            tabsCount = 3;
        }
        else {
            tabsCount = 1;
        }
        return tabLayout.getTabCount() != tabsCount;
    }

    private void setLoginFragmentArguments(Fragment fragment) {
        Intent intent = getIntent();
        if (intent != null) {
            String authTokenKey = intent.getStringExtra(AUTH_TOKEN_KEY);
            // Without this extra, the login fragment gets no arguments bundle at all.
            if (authTokenKey != null) {
                Bundle bundle = new Bundle();
                bundle.putString(AUTH_TOKEN_KEY, authTokenKey);
                fragment.setArguments(bundle);
            }
        }
    }
}
