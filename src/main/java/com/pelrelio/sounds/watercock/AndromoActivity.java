package com.pelrelio.sounds.watercock;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the layout, the toolbar as action bar and the up arrow, and
 * hands the toolbar's colour to the subclass once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Compares theme names with the theme the app runs, the string app_theme.
     */
    public static class ThemeHelper {
        public boolean matchesTheme(Context context, String themeName) {
            return context.getString(R.string.app_theme).equals(themeName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stands for a colour the toolbar does not tell, and for the text colour, which the
        // subclass then takes from the toolbar theme.
        int backgroundColor = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(backgroundColor, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by subclasses once they have filled the menu; this base adds no items of its own.
     *
     * @return true, so the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return true;
    }

    /**
     * Loads the ads once the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The toolbar's background and text colours, -1 where unknown. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract boolean isToolbarEnabled();

    /** @return true if the parent shows as reachable (the up arrow). */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();
}
