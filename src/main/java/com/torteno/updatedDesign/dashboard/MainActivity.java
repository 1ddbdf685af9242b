/*
 * Runs the dashboard screen: a navigation drawer, a tab bar and a view pager whose two pages are
 * list fragments (reports first, actions second). onCreate wires everything in a fixed order, and
 * initViews must run before setDrawerLayout, setViewPagerAdapter and setToolbarBehaviour, because
 * those read drawer and mViewPager. Search text, the add button and sync-complete broadcasts are
 * all routed to the page at the pager's current position. A sync is scheduled on creation and
 * again from the menu. The receiver registered at the end of onCreate is unregistered in
 * onDestroy.
 */
package com.torteno.updatedDesign.dashboard;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.torteno.CommonMethods;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;
import com.torteno.updatedDesign.setting.PrefSettingActivity;
import com.torteno.updatedDesign.sync.SyncAll;
import com.torteno.updatedDesign.views.WebViewActivity;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private ViewPager mViewPager;
    private MyFragmentPagerAdapter mPageAdapter;

    /**
     * Kept so updateData can refresh a page directly, without going through the adapter.
     */
    private ReportsFragment reportsFragment;
    private ActionFragment actionFragment;
    /**
     * Used only after the settings screen returns, to reapply sync settings.
     */
    private SyncAll syncAll;
    /**
     * Held so that onDestroy can unregister the same instance that onCreate registered.
     */
    private SyncCompleteBroadCastReceiver broadCastReceiver;
    private Toolbar toolBar;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views and the
        // toolbar use the no-action-bar theme.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_v2);
        toolBar = findViewById(R.id.toolbar);
        // Making the toolbar the action bar is what lets onCreateOptionsMenu put the search and
        // sync items in it and lets the drawer toggle attach to it.
        setSupportActionBar(toolBar);
        initViews();
        setListners();
        setDrawerLayout();
        setViewPagerAdapter();
        setToolbarBehaviour();
        syncAll = new SyncAll(MainActivity.this);
        // Runs on every creation, including when the activity is recreated, so a sync starts each
        // time the dashboard is built.
        Utils.scheduleSyncNow(MainActivity.this);
        // Any broadcast whose action is "SYNC_PROCESS_COMPLETE" from now on reloads the page
        // currently on screen.
        registerSyncSuccessBroadCastReceiver();
    }

    /**
     * Fragments are added in tab order. Position 0 is reportsFragment and every other position is
     * actionFragment, which updateData relies on. When the activity is recreated, the fragments
     * the fragment manager restored are the pages the pager shows, so those are the ones kept.
     */
    private void setViewPagerAdapter() {
        mPageAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        reportsFragment = new ReportsFragment();
        actionFragment = new ActionFragment();
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof ReportsFragment) reportsFragment = (ReportsFragment) restored;
            if (restored instanceof ActionFragment) actionFragment = (ActionFragment) restored;
        }
        mPageAdapter.addFragment(reportsFragment);
        mPageAdapter.addFragment(actionFragment);
        // Each swipe or tab tap that settles on a new page reloads that page's data.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                updateData(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The adapter is set only after both fragments are added, so the pager and the tab layout
        // see both pages from the start.
        mViewPager.setAdapter(mPageAdapter);

    }

    private void registerSyncSuccessBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter("SYNC_PROCESS_COMPLETE");
        broadCastReceiver = new SyncCompleteBroadCastReceiver();
        registerReceiver(broadCastReceiver, intentFilter);
    }

    /**
     * Position 0 reloads the reports; every other position reloads the actions, matching the order
     * in which setViewPagerAdapter adds the pages.
     */
    private synchronized void updateData(int position) {
        Logger.errorLog("updateData  position = " + position, true);
        if (position == 0) {
            reportsFragment.refrestData();
        } else {
            actionFragment.refrestData();
        }
    }

    private void setDrawerLayout() {
        // The toggle ties the toolbar's navigation icon to the drawer, and syncState draws the
        // icon to match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolBar, R.string.open_navigation_drawer, R.string.close_navigation_drawer
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        setTextInNavigationView();
    }

    private void initViews() {
        drawer = findViewById(R.id.drawer_layout);
        mViewPager = findViewById(R.id.viewpager);
    }

    private void setListners() {
        findViewById(R.id.fabAddButton).setOnClickListener(this);
        findViewById(R.id.privacyPolicy).setOnClickListener(this);
        findViewById(R.id.termsConditions).setOnClickListener(this);
        // Returning false leaves long presses unconsumed, so they are not handled as clicks here.
        findViewById(R.id.fabAddButton).setOnLongClickListener(view -> false);
    }

    @Override
    public void onClick(View view) {
        // Dispatches the three clicks registered in setListners; any other view id is ignored.
        switch (view.getId()) {
            case R.id.fabAddButton:
                onAddButtonClicked();
                break;
            case R.id.privacyPolicy:
                // The privacy and terms items each open a fixed web page inside WebViewActivity.
                startActivity(WebViewActivity.createIntent(this, "https://www.vendor.example/privacy-policy"));
                break;
            case R.id.termsConditions:
                startActivity(WebViewActivity.createIntent(this, "https://www.vendor.example/terms-conditions"));
                break;
            default:
                break;
        }
    }

    private void onAddButtonClicked() {
        // Taps that arrive while the activity is finishing are dropped.
        if (isFinishing()) {
            return;
        }
        // getItem returns the fragment at the visible position; the cast requires every page to
        // implement RoSDataListFragment, and that page then decides what adding means.
        RoSDataListFragment currentFragment = (RoSDataListFragment) mPageAdapter.getItem(mViewPager.getCurrentItem());
        currentFragment.onFabClicked();
    }


    private void setToolbarBehaviour() {
        // If the tab layout is missing or fails to attach, the error is only logged, and the pager
        // still works without tabs.
        try {
            TabLayout tabLayout = findViewById(R.id.tabLayout);
            tabLayout.setupWithViewPager(mViewPager);
        } catch (Exception ex) {
            loge("setToolbarBehaviour exception is" + ex.getMessage());
        }
    }

    private void setTextInNavigationView() {
        NavigationView navigationView = findViewById(R.id.navView);
        navigationView.setNavigationItemSelectedListener(this);
        // Header index 0 is the navigation view's first header, which holds the name and email
        // fields.
        View navHeader = navigationView.getHeaderView(0);

        setTextView(navHeader, R.id.navName, getString(R.string.app_name));
        // The surname and position fields are cleared, so only the app name and the stored email
        // show.
        setTextView(navHeader, R.id.navSurname, "");
        setTextView(navHeader, R.id.navPosition, "");
        setTextView(navHeader, R.id.navEmail, new MyPreferences(this).getEmailID());
    }

    private void setTextView(View parent, int textViewId, String string) {
        TextView textViewTemp = parent.findViewById(textViewId);
        // A header layout without one of these views is skipped instead of failing.
        if (textViewTemp != null) {
            textViewTemp.setText(string);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise moveTaskToBack sends the task to the
        // background without finishing the activity.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.actionSearch);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Connects the search view to the searchable configuration declared for this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String str) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String str) {
                // Each change of the query, including clearing it, is passed straight to the page
                // on screen.
                RoSDataListFragment currentFragment = (RoSDataListFragment) mPageAdapter.getItem(mViewPager.getCurrentItem());
                if (currentFragment != null) {
                    currentFragment.setFilter(str);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A sync is started on Wi-Fi, or on mobile data when the restrict-mobile-data preference
        // is off. For example, with no Wi-Fi, mobile data on and the restriction on, shouldUpdate
        // stays false and the no-connection toast shows.
        if (id == R.id.actionSync) {

            boolean shouldUpdate = false;
            boolean wifiAlert = CommonMethods.checkWifiService(this);
            Boolean isRestricted;
            if (!wifiAlert) {
                boolean using3G = CommonMethods.check3GService(this);
                isRestricted = new MyPreferences(this).getRESTRICT_MOBILEDATA();
                if (using3G && !isRestricted) {
                    shouldUpdate = true;
                }
            } else {
                shouldUpdate = true;
            }

            Logger.errorLog(TAG + "doWork method called shouldUpdate = " + shouldUpdate, true);

            if (shouldUpdate) {
                Log.d(TAG, "SendReceiveService: starting service");
                toast(getString(R.string.id_sync_progress_started));
                // Schedules the same sync that onCreate starts; completion arrives later through
                // SyncCompleteBroadCastReceiver.
                Utils.scheduleSyncNow(myContext);
            } else {
                toast(getString(R.string.id_no_connection_internet));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        if (id == R.id.navSettings) {
            Intent intent = new Intent(this, PrefSettingActivity.class);
            // Uses the BaseActivity overload that takes a callback; on any return from settings,
            // whatever the result code, sync settings are reapplied.
            startActivityForResult(intent, 3, (requestCode, resultCode, data) -> {
                logd("testing log");
                syncAll.updateSync(MainActivity.this);
            });
        } else if (id == R.id.navLogout) {
            Utils.confirmLogoutDialog(this);
        }
        // The drawer closes after every item, including ids not handled above.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(broadCastReceiver);
    }

    /**
     * An inner class, so it can read mViewPager and call updateData on the owning activity.
     */
    public class SyncCompleteBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.errorLog(TAG + " SyncCompleteBroadCastReceiver onReceive method called", true);
            String action = intent.getAction();
            Logger.errorLog(TAG + " SyncCompleteBroadCastReceiver onReceive method called action = " + action, true);
            // The filter already restricts the action; the check compares it again ignoring case
            // before reloading the visible page.
            if (action.equalsIgnoreCase("SYNC_PROCESS_COMPLETE")) {
                Logger.exceptionLog(TAG + " SyncCompleteBroadCastReceiver onReceive method called and update list");
                int position = mViewPager.getCurrentItem();
                updateData(position);


            }
        }
    }

}
