/*
 * Hosts an AppListFragment as the activity's single pane. The fragment gets the launching intent's
 * extras as its arguments, so it can read the list type, URL or id.
 */
package com.ralreria.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralreria.android.ui.fragment.AppListFragment;

public class AppListActivity extends BaseSinglePaneActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment onCreatePane() {
        final AppListFragment appList = new AppListFragment();
        appList.setArguments(intentToFragmentArguments(getIntent()));
        return appList;
    }
}
