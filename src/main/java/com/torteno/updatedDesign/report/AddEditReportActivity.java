/*
 * Hosts two tabs, report at position 0 and action at position 1, in a ViewPager driven by the
 * inner FragmentPagerAdapter. Both fragments are kept in fields, filled by the lazy loaders the
 * adapter calls or by the attach listener for restored ones. On each page switch, the selected
 * ReportHeaderData is copied from the other fragment into the one now shown. The report fragment
 * passes title text back, which is written to the centre title view. onCreate must set the layout
 * before building the pager, and build the pager before the tabs.
 */
package com.torteno.updatedDesign.report;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torteno.R;
import com.torteno.updatedDesign.BaseActivity;

public class AddEditReportActivity extends BaseActivity {

    private ViewPager mViewPager;
    private AddActionFragment addActionFragment;
    private AddReportFragment addReportFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which attaches the fragments restored after a
        // recreation. The pager reuses those without getItem, so every fragment is cached and
        // given the title callback here, as it attaches.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof AddActionFragment) {
                addActionFragment = (AddActionFragment) fragment;
            } else if (fragment instanceof AddReportFragment) {
                addReportFragment = (AddReportFragment) fragment;
                addReportFragment.setListner(centerText -> {
                    TextView tvTitleCenter = findViewById(R.id.tvTitleCenter);
                    tvTitleCenter.setText(centerText);
                });
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_report);
        // settingSectionPager must run before setTabs, because setupWithViewPager reads tab titles
        // from the pager's adapter.
        settingSectionPager();
        setTabs();
    }

    private void settingSectionPager() {
        SectionPagerAdapter mSectionsPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Both fragments must exist before data can pass between them. A switch before
                // either exists does nothing.
                if (addReportFragment != null && addActionFragment != null){
                    if (position == 0) {
                        // report fragment
                        addReportFragment.updateScreenData(addActionFragment.getSelectedReportHeaderData());
                    } else
                        if (position == 1) {
                            // action fragment
                            addActionFragment.updateScreenData(addReportFragment.getSelectedReportHeaderData());
                        }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setTabs() {
        try {
            TabLayout tabLayout = findViewById(R.id.tabLayout);
            tabLayout.setupWithViewPager(mViewPager);
            tabLayout.setVisibility(View.VISIBLE);
        } catch (Exception e){
            // Any failure while setting up the tabs is only logged, and the activity carries on.
            logd(e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        // Both back views just close this screen, and other view ids are ignored.
        switch (view.getId()) {
            case R.id.backLayout:
            case R.id.backImg :
                justFinishThisActivity();
                break;
            default:

        }
    }

    /**
     * Created once and cached, so the pager and the tab-switch sync use the same instance. A
     * fragment restored by the fragment manager is cached by the attach listener in onCreate.
     */
    private Fragment loadActionFragment() {
        if (addActionFragment == null)
            addActionFragment = new AddActionFragment();
        return addActionFragment;
    }

    private Fragment loadReportFragment(){
        if (addReportFragment == null)
            addReportFragment = new AddReportFragment();
        return addReportFragment;
    }

    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            // Only the page on screen is moved to the resumed state, while the other page stays
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount returns 2, so only positions 0 and 1 are requested here.
            switch (position) {
                case 0:
                    return loadReportFragment();
                case 1:
                    return loadActionFragment();
                default:
                    loge("controll should not come here");

            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same positions as getItem: report first, then action.
            switch (position) {
                case 0:
                    return getString(R.string.id_report);
                case 1:
                    return getString(R.string.id_action);
                default:
                    return "";
            }
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
