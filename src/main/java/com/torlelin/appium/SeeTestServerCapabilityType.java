package com.torlelin.appium;

/**
 * Server properties that may be passed as capabilities; each one found is set on the device
 * server when the session starts.
 */
public interface SeeTestServerCapabilityType {

    /**
     * Each key names a server property, and the capability's value is what it is set to.
     */
    String ANDROID_NATIVE_NON_INSTRUMENTED = "android.native.nonInstrumented";
    String IOS_NATIVE_NON_INSTRUMENTED = "ios.native.nonInstrumented";
    String LOCATION_SERVICE_GPS = "location.service.gps";
    String LOCATION_SERVICE_NETWORK = "location.service.network";
}
