/*
 * Holds app settings shared by the platform apps, read once from capabilities; subclasses supply
 * getName and extend out to log their own fields.
 */
package com.torlelin.appium;

import com.google.common.collect.ImmutableMap;

import org.openqa.selenium.Capabilities;

abstract class STApp {
    final String appPath;
    final boolean toInstrument;
    final boolean noReset;
    final boolean fullReset;
    boolean stopOnReset;

    protected static final ImmutableMap<Object, Object> mapSuppoertedBrowsers = ImmutableMap.builder()
            .put("Chrome", "com.android.chrome")
            .put("Chromium", "com.android.chrome")
            .put("Browser", "com.android.chrome")
            .put("Safari", "com.apple.mobilesafari")
            .build();

    public STApp(Capabilities caps) {
        appPath       = STCapUtils.getString( caps, "app");
        toInstrument  = STCapUtils.getBoolean( caps, "instrumentApp");
        fullReset  	  = STCapUtils.getBoolean( caps, "fullReset");
        // A full reset with an app path forces noReset off whatever the capability says:
        // fullReset=true, app="/a.apk", noReset=true gives false. Without a path, noReset is read
        // as given.
        noReset       = fullReset && appPath != null ? false : STCapUtils.getBoolean( caps, "noReset");
        // True unless dontStopAppOnReset is set.
        stopOnReset   = !STCapUtils.getBoolean( caps, "dontStopAppOnReset");
    }

    protected void out(STLogger log) {
        log.out("application under test: ");
        log.out("app path: " + appPath);
        log.out("full reset: " + fullReset);
        log.out("instrument: " + toInstrument);
        log.out("no reset: " + noReset);
    }

    protected abstract String getName();

}
