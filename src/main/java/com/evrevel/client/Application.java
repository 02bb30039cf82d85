/*
 * Keeps the application context and a bit set of platform features for the whole process. onCreate
 * stores the context, enables Immersive, and starts Facebook app-event logging. getAppContext
 * returns null until onCreate has run.
 */
package com.evrevel.client;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Application extends android.app.Application {
    static private Context appContext = null;
    static private @Feature int platformFeatures = 0;
    
    protected void setPlatformFeatures(@Feature int features) {
        // Flags only accumulate through OR and are never cleared; enabling Shortcuts after
        // Immersive leaves 1 | 2 = 3.
        platformFeatures = platformFeatures | features;
    }
    public static boolean isFeatureEnabled(@Feature int feature) {
        // True if any bit of the argument is set; with only Immersive on, asking for Immersive |
        // Shortcuts (3) gives 3 & 1 = 1, so true.
        return (feature & platformFeatures) != 0;
    }
    
    @Retention(RetentionPolicy.SOURCE)
    public @interface Feature {
        int Immersive = 1;
        int Shortcuts = 2;
    }
    
    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        
        setPlatformFeatures(
            Feature.Immersive
        );
        
        super.onCreate();
        
        AppEventsLogger.activateApp(this);
    }
    
    public static Context getAppContext() {
        return Application.appContext;
    }
}
