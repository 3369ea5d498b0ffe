package com.ixlelix.lagunellakharismaoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the subclass's hook, shows Up in the
 * action bar when a parent screen is reachable, and hands the toolbar colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the action bar is looked up; a screen without an action bar
        // gets no Up button.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The colours go out after the subclass's onCreate, once its views (the player bar) exist.
        // The toolbar takes the theme's colorPrimary; the primary text colour is not known here.
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen and returns to the one beneath it; it does not start the parent
        // screen anew.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ends a subclass's onCreateOptionsMenu; the menu shows when showMenu is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The base result is dropped; only showMenu decides whether the menu shows.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called when an ad may load late; the ad stand-in shows none, so the base does nothing. */
    protected void onDelayedAdLoad() {
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Its result turns the Up button on or off in onCreate.
     */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The screen class names (without package) that this screen's parent list names. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Colours of the toolbar; -1 where a colour is unknown. */
    protected abstract void onToolbarSwatchReady(int actionBarColor, int primaryColor);
}
