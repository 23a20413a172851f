package com.bribera.nadadering.arenaofvalor;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the screens: it sets the screen's content, sets up the toolbar and hands the
 * toolbar's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether any parent screen that a screen names exists in the app. */
    public static class ParentChecker {
        public boolean isReachable(Context context, String style) {
            if (context instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not in this app.
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = isToolbarEnabled() ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(color, -1);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /** The toolbar's colour and a second colour for the screen's controls; -1 where there is none. */
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
