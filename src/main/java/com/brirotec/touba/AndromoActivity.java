package com.brirotec.touba;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Base of every screen: sets its content, title and theme colours, offers navigation to every
 * screen of activity_000_classes and runs its ad hooks when its AdGate allows.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final int NAVIGATION_GROUP = 1000;

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract String getActivityType();

    protected abstract void setContentLayout();

    protected abstract boolean shouldShowAds();

    /** Colours the screen's controls; -1 asks the screen for the colour of its toolbar theme. */
    protected void applyColors(int backgroundColor, int foregroundColor) {
    }

    /** Runs after onCreate, once the screen's views stand, when shouldShowAds allows. */
    public void reloadAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        if (shouldShowAds()) {
            reloadAds();
        }
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds the navigation to the other screens; screens call it after inflating their own menu. */
    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        SubMenu screens = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, R.string.navigation_menu);
        for (int i = 0; i < classes.length; i++) {
            screens.add(NAVIGATION_GROUP, i, i, StationNames.getName(this, i));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decides whether a screen shows ads for the ad network it names; "none" shows none. */
    public static class AdGate {
        public boolean isAllowed(Context context, String network) {
            return !"none".equals(network);
        }
    }
}
