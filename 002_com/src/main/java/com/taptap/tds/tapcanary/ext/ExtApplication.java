/*
 * Starts the sandbox through Starter in two steps: startUp with the base context in
 * attachBaseContext, then init in onCreate, which the platform calls afterwards.
 */
package com.taptap.tds.tapcanary.ext;

import android.app.Application;
import android.content.Context;

public class ExtApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Starter.startUp(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Starter.init(this);
    }
}
