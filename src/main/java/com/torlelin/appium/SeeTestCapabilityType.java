/*
 * String keys for extra capabilities beyond the standard ones, each one naming a capability a
 * caller can set.
 */
package com.torlelin.appium;

public interface SeeTestCapabilityType {

    String PLATFORM_VERSION_NUMBER = "platformVersionNumber";
    String DEVICE_MANUFACTURE = "deviceManufacture";
    String DEVICE_MODEL = "deviceModel";
    String DEVICE_LOCATION = "deviceLocation";
    String DEVICE_QUERY = "deviceQuery";
    String DEVICE_CATEGORY = "deviceCategory";
    String DEVICE_WITH_AUDIO = "deviceWithAudio";
    String INSTRUMENT_APP = "instrumentApp";
    String REPORT_FORMAT = "reportFormat";
    String REPORT_DIRECTORY = "reportDirectory";
    String TEST_NAME = "testName";
    String PROJECT_BASE_DIRECTORY = "projectBaseDirectory";
    String USERNAME = "username";
    String PASSWORD = "password";
    String PROJECT_NAME = "projectName";
    /**
     * The key string omits the unit; only the constant name marks the value as minutes.
     */
    String RESERVATION_DURATION_MINUTES = "reservationDuration";
    /**
     * The key carries no unit; the constant name marks the timeout as milliseconds.
     */
    String WAIT_FOR_DEVICE_TIMEOUT_MILLIS = "waitForDeviceTimeout";
    String USE_REMOTE_GRID = "useRemoteGrid";
    String CONSOLE_LOG = "consoleLog";
    String ST_DEVICE_NAME = "stDeviceName";
    String NV_PROFILE = "nvProfile";
    String DONT_GO_HOME_ON_QUIT = "dontGoHomeOnQuit";
    String DONT_STOP_APP_ON_RESET = "dontStopAppOnReset";
}
