package com.mivorio.dev137436.app228491;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass gives its layout through the setContentView() hook, the
 * layout's Toolbar becomes the action bar, up goes to the parent the subclass names, and the
 * options menu gets the shared Preferences entry.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The toolbar's colour is the swatch (-1 when it has none); the theme colour is left to the
     * subclass (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            Drawable background = toolbar != null ? toolbar.getBackground() : null;
            int swatch = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            if (swatch != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(swatch);
            }
            onToolbarSwatchReady(swatch, -1);
        }
    }

    /**
     * The subclass sets its layout here; onCreate calls it before the subclass looks up views.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Class names of the screens up may return to, in order of preference.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * A detail screen goes up by finishing, back to the screen that opened it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * True to paint the status bar with the toolbar's swatch.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int swatchRgb, int themeRgb) {
    }

    /**
     * Adds the shared Preferences entry, shown as an action when preferencesAsAction, else in the
     * overflow.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean preferencesAsAction) {
        MenuItem preferences = menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        preferences.setShowAsAction(preferencesAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        } else if (itemId == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
            } else {
                Intent parent = ParentHelper.parentIntent(this, getParentClassNamesArray());
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the parent screen of a MivorioActivity among the activities of the app.
     */
    public static class ParentHelper {

        /**
         * True when the activity names a parent that the app declares. The flavour names the
         * screen's look; this build has one, so every flavour reaches the same parents.
         */
        public boolean isReachable(Activity activity, String flavour) {
            return activity instanceof MivorioActivity
                    && parentIntent(activity, ((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }

        /**
         * An intent for the first of the class names that the app declares, or null.
         */
        static Intent parentIntent(Activity activity, String[] classNames) {
            for (String className : classNames) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }
}
