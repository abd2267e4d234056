/*
 * Keeps the automatic-login flag in memory; it is read from the default shared preferences on
 * construction and written back only by savePreferences.
 */
package com.peltelin.GinasioRM.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {

    public Boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    /**
     * This changes only the in-memory value until savePreferences runs.
     */
    public void setBoolAutomaticLogin(Boolean boolAutomaticLogin) {
        this.boolAutomaticLogin = boolAutomaticLogin;
    }

    int currentPlan;
    public static final String PREF_AUTOMATIC_LOGIN = "automatic_login";

    SharedPreferences settings;
    Boolean boolAutomaticLogin;
    public PreferencesHelper(Context context){
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key has never been stored.
        boolAutomaticLogin = settings.getBoolean(PREF_AUTOMATIC_LOGIN, true);
    }


    public void savePreferences(){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_AUTOMATIC_LOGIN, boolAutomaticLogin);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
