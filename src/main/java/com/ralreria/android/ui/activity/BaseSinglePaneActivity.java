/*
 * Base for activities that show a single fragment. Subclasses only supply the fragment. The static
 * helper turns the launching intent's extras into that fragment's arguments, so a pane can read
 * what the activity was started with.
 */
package com.ralreria.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lorrovan.mobi.R;

/**
 * Shows the title bar and one fragment, the one onCreatePane returns, in root_container.
 */
public abstract class BaseSinglePaneActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must contain the view R.id.root_container, or the fragment transaction below
        // has nowhere to put the fragment.
        setContentView(R.layout.activity_singlepane_empty);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // commit only schedules the transaction, so the fragment is attached after onCreate
            // returns, not during this call.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, onCreatePane()).commit();
        }
    }

    /**
     * Called once, from onCreate, for the fragment to show.
     */
    protected abstract Fragment onCreatePane();

    /**
     * The intent's extras as fragment arguments; an empty bundle when there are none.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        // A new bundle is returned every time, never null, so callers can pass it straight to
        // setArguments.
        Bundle arguments = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        return arguments;
    }
}
