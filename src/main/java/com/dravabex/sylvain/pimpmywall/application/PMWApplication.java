/*
 * Sets up the DataManager singleton with the application context when the process starts, before
 * any activity is created.
 */
package com.dravabex.sylvain.pimpmywall.application;

import androidx.multidex.MultiDexApplication;

import com.dravabex.sylvain.pimpmywall.manager.DataManager;

public class PMWApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        DataManager.getInstance().initialize(getApplicationContext());
    }
}
