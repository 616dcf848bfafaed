package com.norbelix.Houceine_Eljassmi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the player screens: it sets the screen's layout, title and action bar, hands the
 * toolbar colours to the screen, shows Up when a parent screen is reachable, and asks the screen
 * to load its ad again when the ad stand-in wants that.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds out whether a screen can go Up to one of the classes it names as parents: a parent
     * must be an activity of this app other than the screen itself. The answer for a screen class
     * and navigation style is worked out once.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public synchronized boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String key = activity.getClass().getName() + "/" + navigationStyle;
            Boolean answer = answers.get(key);
            if (answer == null) {
                answer = findParent(activity) != null;
                answers.put(key, answer);
            }
            return answer;
        }
    }

    static ComponentName findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            if (!name.equals(activity.getClass().getName())) {
                ComponentName parent = new ComponentName(activity, name);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
        }
        return null;
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; onCreate calls it before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * The name and kind of the screen for analytics; the app reports to no analytics service.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    /**
     * A detail screen always offers Up, back to where it was opened from.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the status bar takes the theme's dark primary colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Receives the toolbar's colour and a highlight for controls drawn on it; -1 as the highlight
     * lets the screen take it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int highlightColor);

    /**
     * Called when the ad stand-in wants the screen's ad loaded again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * The colours go to the screen once its onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AdHelper.isReloadDue()) {
            onDelayedAdLoad();
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screens inflate their items with the inflater first. This base has no items of its own,
     * so the flag that would add them changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
