/*
 * Shows three notification pages in a ViewPager and keeps them in step with three action bar tabs.
 * Swiping a page selects the matching tab, and selecting a tab moves the pager, so tab order must
 * match the adapter's page order. onResume marks drawer item 600 active and hides drawer items 1
 * to 4 while this screen is shown.
 */
package eu.melrito.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.fragments.NotificationChatFragment;
import eu.melrito.fragments.NotificationMessageFragment;
import eu.melrito.fragments.NotificationUserFragment;

import seven.solution.R;

public class ChatActivity extends BaseFragmentActivity {

    public ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.chat);
        setContentView(R.layout.activity_chat);
        setShowUnitTitle(false);

        // actionbar
        ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode lets the three tabs added below appear in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        final NotificationPagerAdapter pagerAdapter = new NotificationPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager)findViewById(R.id.pager);

        mViewPager.setAdapter(pagerAdapter);

        // Keeps the tab bar in step with swiping: when page 2 is selected, tab 2 becomes the
        // selected tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // A tab's position follows the order of the addTab calls below, so it equals the
                // page index it opens.
                mViewPager.setCurrentItem(tab.getPosition());
            }

            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }

            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }
        };

        {
            // Tabs are added in adapter order (message page, chat, users); reordering these blocks
            // would make tabs open the wrong pages.
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText("Historie");
            tab.setTabListener(tabListener);
            actionBar.addTab(tab);
        }
        {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText("Chat");
            tab.setTabListener(tabListener);
            actionBar.addTab(tab);
        }
        {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText("Users");
            tab.setTabListener(tabListener);
            actionBar.addTab(tab);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // navigation
        setNavigationDrawerItemActive(600);
        setNavigationDrawerItemVisible(1, false);
        setNavigationDrawerItemVisible(2, false);
        setNavigationDrawerItemVisible(3, false);
        setNavigationDrawerItemVisible(4, false);

    }

    /**
     * Moves the pager directly; the page-change listener then selects the matching tab, and
     * ViewPager clamps positions outside 0 to 2.
     */
    public void changeTab(int position) {
        mViewPager.setCurrentItem(position);
    }

    public class NotificationPagerAdapter extends FragmentStatePagerAdapter {

        public NotificationPagerAdapter(FragmentManager fm) {
            // Only the shown page is resumed, so a page's onResume runs when its tab is selected.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int i) {
            // Builds a new fragment on each request: index 0 gives the message page, 1 the chat
            // page, and any other index the user page.
            return (i == 0) ? new NotificationMessageFragment(): (i == 1) ? new NotificationChatFragment() : new NotificationUserFragment();
        }

        @Override
        public int getCount() {
            // Must match the three tabs added in onCreate.
            return 3;
        }
    }

}
