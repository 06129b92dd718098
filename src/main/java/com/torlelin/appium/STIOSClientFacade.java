/*
 * Drives iOS app sessions through the shared client. launchApp installs and starts the app under
 * test and records its bundle id on the app object, so closeApp and the background call can act on
 * it later.
 */
package com.torlelin.appium;

class STIOSClientFacade extends STClientFacade {

    STIOSClientFacade(STiOSState state, STLogger logger) {
        super(state, logger);
    }

    public String launchApp(STiOSApp aut, STLogger log) {
        String ret;
        // A browser session installs and launches nothing and only reports "web".
        if(aut.browserAppName != null) {
            ret = "web";
        } else {
            if(aut.appPath != null) {
                mLog.out("installing app from path: " + aut.appPath);
                mClient.install(aut.appPath, aut.toInstrument, aut.noReset);
                String bundleId = null;
                try {
                    // The bundle id comes from the install result's "Package" entry. With
                    // fullReset, the app is removed by that id and installed again.
                    bundleId = mClient.getLastCommandResultMap().get("Package").toString();
                    mLog.out(String.format("installed app: bundleId='%s'", bundleId));
                    if(aut.fullReset) {
                        mClient.uninstall(bundleId);
                        mClient.install(aut.appPath, aut.toInstrument, aut.noReset);
                    }
                } finally{
                    // Runs even if reading the result throws, and keeps any earlier id on the app
                    // when no new one was read.
                    if(bundleId != null)
                        aut.bundleId = bundleId;
                }
            }
            // Also launches an app given only by a previously stored bundle id, with no path to
            // install from.
            if(aut.bundleId != null) {
                mLog.out("launching " + aut.bundleId + " ...");
                mClient.launch(aut.bundleId, aut.toInstrument, aut.stopOnReset);
            }
            ret = "native";
        }
        return logReturnValue("launchApp", ret);
    }

    public void closeApp(STiOSApp aut) {
        mClient.applicationClose(aut.bundleId);
    }

    public void runAppInBackgorund(STiOSApp aut, int seconds) {
        runAppInBackground(aut.bundleId, seconds);
    }

    public void setIsInstrumentedContextProperty(STContext context) {
        super.setIsInstrumentedContextProperty(context, ESTOSProperty.IOS);
    }
}
