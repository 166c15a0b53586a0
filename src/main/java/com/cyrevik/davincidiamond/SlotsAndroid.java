package com.cyrevik.davincidiamond;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class SlotsAndroid extends Activity
{
    // The app's licence key from the Play Console. None is configured, so no purchase passes
    // HanaGoogleStore's signature check.
    static final String BASE64_PUBLIC_KEY = "";

    public static SlotsAndroid activityInst;

    public AppEventsLogger fbLogger;
    public HanaGoogleStore googleStore;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activityInst = this;
        fbLogger = AppEventsLogger.newLogger(this);
        // The store opens as soon as the activity is created and is closed in onDestroy before the
        // activity itself is torn down.
        googleStore = new HanaGoogleStore(this, BASE64_PUBLIC_KEY);
        googleStore.openStore();
    }

    @Override
    protected void onDestroy()
    {
        googleStore.closeStore();
        super.onDestroy();
    }
}
