package com.torlelin.appium;

import org.openqa.selenium.Capabilities;

/**
 * iOS application under test, named by its bundle id; a Safari session has no app of its own.
 */
class STiOSApp extends STApp {

    /**
     * Set from the capabilities, or from the install's result when an app file is given.
     */
    String bundleId;
    final String browserAppName;

    public STiOSApp(Capabilities caps) {
        super(caps);
        bundleId = STCapUtils.getString(caps, "bundleId");
        // Only a Safari browser name, in any case, takes a browser app from mapSuppoertedBrowsers;
        // any other browser leaves it null.
        browserAppName = "Safari".equalsIgnoreCase(caps.getBrowserName())
                ? (String) mapSuppoertedBrowsers.get("Safari") : null;
    }

    @Override
    public void out(STLogger log) {
        super.out(log);
        log.out("bundle id: " + bundleId);
        log.out("stop on reset: " + stopOnReset);
        log.out("browser: " + (browserAppName != null));
    }

    @Override
    protected String getName() {
        // The bundle id is the app's name, null until one is set.
        return bundleId;
    }
}
