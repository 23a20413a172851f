package com.bribera.nadadering.arenaofvalor;

import android.content.Context;

/** The app's name, as shared texts give it. */
final class AppInfo {
    private AppInfo() {
    }

    static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
