package com.torlelin.appium;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebElement;

/**
 * iOS client operations keyed by the app's bundle id.
 */
class STIOSClientFacade extends STClientFacade {

    /**
     * SimpleDateFormat is not thread-safe, and this shared static instance is used without
     * synchronization.
     */
    private static final SimpleDateFormat SEETEST_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    STIOSClientFacade(STiOSState state, STLogger logger) {
        super(state, logger);
    }

    public String launchApp(STiOSApp aut, STLogger log) {
        String ret;
        // Browser sessions skip install and launch and just report "web".
        if(aut.browserAppName != null) {
            ret = "web";
        } else {
            if(aut.appPath != null) {
                mLog.out("installing app from path: " + aut.appPath);
                mClient.install(aut.appPath, aut.toInstrument, aut.noReset);
                String bundleId = null;
                try {
                    // The bundle id comes from the result of the preceding install command.
                    bundleId = mClient.getLastCommandResultMap().get("Package").toString();
                    mLog.out(String.format("installed app: bundleId='%s'", bundleId));
                    // A full reset is done by uninstalling the app just installed and then
                    // installing it again.
                    if(aut.fullReset) {
                        mClient.uninstall(bundleId);
                        mClient.install(aut.appPath, aut.toInstrument, aut.noReset);
                    }
                } finally{
                    // The bundle id is kept even if a later step throws, so a later close or
                    // launch still has it.
                    if(bundleId != null)
                        aut.bundleId = bundleId;
                }
            }
            // Covers both a fresh install and a bundle id that was already set.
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

    public boolean isSelected(STElementIdentity id) {
        return "true".equalsIgnoreCase(getElementPropertyInt(id, STAttributes.stName("selected")));
    }

    public String getDeviceTime() {
        String ret;
        try {
            String t = mClient.getDeviceProperty("device.time");
            // The format expects "yyyy-MM-dd HH:mm:ss"; an unparsable value returns a fixed
            // message rather than throwing.
            Date date = SEETEST_DATE_FORMAT.parse(t);
            ret = date == null ? "empty date" : date.toString();
        } catch (ParseException e) {
            ret = "failed to return device time";
        }
        return logReturnValue("getDeviceTime", ret);
    }

    public void tap(int fingers, int x, int y, int duration) {
        mClient.startMultiGesture("tap");
        mClient.multiTouchDownCoordinate(x, y, fingers);
        mClient.multiWait(duration, fingers);
        mClient.multiTouchUp(fingers);
        mClient.performMultiGesture();
    }

    public void tap(int fingers, WebElement element, int duration) {
        Rectangle rect = element.getRect();
        // Integer center, e.g. x=10 and width=45 give 10+22=32.
        int xCenter = rect.getX() + rect.getWidth() / 2;
        int yCenter = rect.getY() + rect.getHeight() / 2;
        tap(fingers, xCenter, yCenter, duration);
    }

    public void setIsInstrumentedContextProperty(STContext context) {
        super.setIsInstrumentedContextProperty(context, ESTOSProperty.IOS);
    }
}
