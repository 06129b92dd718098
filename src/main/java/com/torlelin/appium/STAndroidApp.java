/*
 * Reads the Android app under test from session capabilities: package, activity, install timeout,
 * and whether the browser name is one of three supported ones. It also keeps a combined
 * package/activity name that setFullActivityName can later replace. The combined name serves as
 * the app's name for the base class, and out logs it with the other settings.
 */
package com.torlelin.appium;

import org.openqa.selenium.Capabilities;

class STAndroidApp extends STApp {

    private String packageName;
    private String activityName;
    final String browserAppName;
    final Integer androidInstallTimeoutMillis;
    private String fullActivityName;

    /**
     * Compares case-insensitively, so "chrome" or "CHROMIUM" pass. A null browser name matches
     * none of the three and gives false.
     */
    private boolean hasSupportedBrowser(Capabilities caps) {

        if(	!"Chrome".equalsIgnoreCase(caps.getBrowserName()) &&
            !"Browser".equalsIgnoreCase(caps.getBrowserName()) &&
            !"Chromium".equalsIgnoreCase(caps.getBrowserName()))	{
            return false;
        }
        return true;
    }


    public STAndroidApp(Capabilities caps, boolean isGrid) {
        super(caps);
        packageName		= STCapUtils.getString( caps, "appPackage");
        activityName	= STCapUtils.getString( caps, "appActivity");
        androidInstallTimeoutMillis = STCapUtils.getInt   ( caps, "androidInstallTimeout");
        // The package alone when no activity is given, e.g. "com.app"; null when both are absent.
        fullActivityName = activityName == null ? packageName : packageName + "/" + activityName;
        // Non-null only for a supported browser; out logs just whether it is set, not its value.
        browserAppName = hasSupportedBrowser(caps) ? "http://" : null;
    }

    /**
     * Overrides the values read from the capabilities and rebuilds the combined name, the package
     * alone when the activity is null.
     */
    public void setFullActivityName(String packageName, String activityName) {
        this.packageName  = packageName;
        this.activityName = activityName;
        this.fullActivityName = activityName == null ? packageName : packageName + "/" + activityName;
    }

    public String getFullActivityName() {
        return fullActivityName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public void out(STLogger log) {
        super.out(log);
        log.out("package name: " + packageName);
        log.out("activity name: " + activityName);
        log.out("stop on reset: " + stopOnReset);
        log.out("browser: " + (browserAppName != null));
    }

    @Override
    protected String getName() {
        return fullActivityName;
    }

}
