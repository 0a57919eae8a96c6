/*
 * Main screen. On first creation it initializes the DataRepository and, when Google Play Services
 * are usable, starts listening for the push token. Without an auth token it shows a non-cancelable
 * login dialog and waits for onLoginSuccess. With one it builds five action bar tabs mirrored by a
 * ViewPager of fragments. Tab selection drives the pager and logs a screen view, and page swipes
 * select the matching tab. A push tap's in_purchases extra chooses the purchases or messages page,
 * at creation and through onNewIntent; onRefresh, on logout, clears the tabs and shows login
 * again.
 */
package com.talritor.sm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.api.NamedItem;
import app.api.RefreshListener;

import java.util.ArrayList;
import java.util.List;

public class SMMainActivity extends androidx.appcompat.app.AppCompatActivity
        implements androidx.appcompat.app.ActionBar.TabListener, LoginFragment.LoginListener, RefreshListener {

    /**
     * Returns true only when Play Services are available. A resolvable problem shows the platform
     * error dialog with request code 9000 as long as the repository's push dialog flag is unset,
     * and dismissing it sets that flag; an unresolvable one is only logged.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // 0 means Google Play Services are available
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                if (!DataRepository.getInstance().getPushDialog()) {
                    Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
                            resultCode, 9000);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            DataRepository.getInstance().setPushDialog(true);
                        }
                    });
                    dialog.show();
                }
            } else {
                Log.i("com.talritor.sm", "Push messaging is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Adds the tabs, then gives the pager an adapter over the same fragment list and moves it to
     * pagerPosition. It runs again after each login, creating fresh fragment instances each time.
     */
    private void setupTabs(int pagerPosition) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // tab navigation mode
        actionBar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // Tab order is fixed: 0 purchases, 1 messages, 2 code, 3 finances, 4 settings. The switch
        // in onTabSelected() and the pages chosen in onCreate and onNewIntent rely on these indices.
        List<NamedItem> tabs = new ArrayList<>(5);
        NamedItem purchases = MessagesFragment.newInstance(true);
        purchases.setName(getString(R.string.title_purchases));
        tabs.add(purchases);
        NamedItem messages = MessagesFragment.newInstance(false);
        messages.setName(getString(R.string.title_messages));
        tabs.add(messages);
        NamedItem getAuthCode = GetCodeFragment.newInstance();
        getAuthCode.setName(getString(R.string.title_get_code));
        tabs.add(getAuthCode);
        NamedItem finances = FinancesFragment.newInstance();
        finances.setName(getString(R.string.title_finance));
        tabs.add(finances);
        NamedItem settings = SettingsFragment.newInstance();
        settings.setName(getString(R.string.title_settings));
        tabs.add(settings);

        // The first tab added becomes selected and calls onTabSelected; on the first run pager is
        // still null then, so that call neither logs nor pages.
        for (int i = 0; i < tabs.size(); ++i) {
            actionBar.addTab(actionBar.newTab().setText(tabs.get(i).getName()).setTabListener(this));
        }

        pager = findViewById(R.id.pager);
        // Without a pager in the layout the tabs exist but do nothing, since onTabSelected and
        // onNewIntent skip work while pager is null.
        if (pager == null) return;
        adapter = new TabsAdapter(getSupportFragmentManager(), tabs);
        pager.setAdapter(adapter);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The tab is selected only when position is below getNavigationItemCount().
                if (actionBar.getNavigationItemCount() > position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        });

        // Positions follow the tab order, e.g. 1 opens messages.
        pager.setCurrentItem(pagerPosition);
    }

    /**
     * Both are set by setupTabs; pager stays null until tabs are first built, which the callbacks
     * check.
     */
    TabsAdapter adapter;
    ViewPager pager;

    @Override
    public void onTabUnselected(androidx.appcompat.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabSelected(androidx.appcompat.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        if (pager != null) {
            String tabName;
            // tab.getPosition() picks both the logged screen name and the pager page, so the cases must
            // follow the tab order in setupTabs.
            switch (tab.getPosition()) {
                case 1:
                    tabName = "Сообщения";
                    break;
                case 2:
                    tabName = "Запрос кода";
                    break;
                case 3:
                    tabName = "Финансы";
                    break;
                case 4:
                    tabName = "Настройки";
                    break;
                case 0:
                    tabName = "Закупки";
                    break;
                // Any position outside 0..4 is logged as "default".
                default:
                    tabName = "default";
            }
            DataRepository.getInstance().logScreenView(tabName);
            pager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabReselected(androidx.appcompat.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Every NamedItem passed in must be a Fragment, because getItem() casts it.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter {

        private List<NamedItem> tabs;

        public TabsAdapter(FragmentManager fm, List<NamedItem> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            // The list order is the page order, so position n is the fragment behind tab n.
            return (Fragment) tabs.get(position);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        // POSITION_NONE: pages are always recreated
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Page 0 is purchases unless a push extra asks for messages.
        int page = 0;

        // Runs only while the repository is uninitialized: init, and push registration when Play
        // Services pass.
        if (!DataRepository.getInstance().isInitialized()) {
            DataRepository.getInstance().init(getApplicationContext(), (SMApplication) getApplication());

            if (checkPlayServices()) {
                DataRepository.getInstance().listenPushToken();
            } else {
                Log.i("com.talritor.sm", "No valid Google Play Services APK found.");
            }
        }
        // Without an auth token the login dialog is shown, unless a recreated activity already
        // holds it, and the tabs are not built; onLoginSuccess builds them later.
        if (DataRepository.getInstance().authToken_() == null) {
            if (getSupportFragmentManager().findFragmentByTag("login") == null) {
                LoginFragment diag = new LoginFragment();
                diag.setCancelable(false);
                diag.show(getSupportFragmentManager(), "login");
            }
            // Returning here leaves the tabs unbuilt and pager null until login succeeds.
            return;
        }
        setTitle(DataRepository.getInstance().getAccountId());

        Bundle bundle = getIntent().getExtras();
        // The extra only comes from a notification tap; true keeps page 0, false moves to page 1,
        // after logging which section the push opened.
        if (bundle != null && bundle.containsKey("in_purchases")) {
            boolean inPurchases = bundle.getBoolean("in_purchases");
            DataRepository.getInstance().logSelectContent("запустить из push", inPurchases?"Закупки":"Сообщения");

            if (inPurchases) Log.i("com.talritor.sm", "open purchases");
            else {
                Log.i("com.talritor.sm", "open messages");
                page = 1;
            }
        }

        setupTabs(page);
    }

    @Override
    public void onLoginSuccess() {
        Log.i("com.talritor.sm", "login completed");
        setTitle(DataRepository.getInstance().getAccountId());
        setupTabs(0);
    }

    @Override
    public void onRefresh() {
        Log.i("com.talritor.sm", "logout completed");
        setTitle("");
        getSupportActionBar().removeAllTabs();
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setCancelable(false);
        loginFragment.show(getSupportFragmentManager(), "login");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        // Handles a notification tap while the activity already exists; extras lacking
        // in_purchases read as false and open messages, page 1. Nothing happens before tabs are
        // built.
        if (bundle != null && pager != null) {
            if (bundle.getBoolean("in_purchases")) {
                Log.i("com.talritor.sm", "open purchases");
                pager.setCurrentItem(0);
            }
            else {
                Log.i("com.talritor.sm", "open messages");
                pager.setCurrentItem(1);
            }
        }
    }

    @Override
    protected void onResume() {
        Log.i("com.talritor.sm", "activity resumed");
        super.onResume();
        // Re-checks on every resume once logged in, so the Play Services dialog can reappear while
        // the push dialog flag is unset.
        if (DataRepository.getInstance().authToken_() != null) {
            checkPlayServices();
        }
    }
}
