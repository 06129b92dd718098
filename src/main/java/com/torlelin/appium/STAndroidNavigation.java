package com.torlelin.appium;

/**
 * Navigation on Android: URLs open in Chrome.
 */
class STAndroidNavigation extends STNavigation {

    STAndroidNavigation(STAndroidState state, STClientFacade clientFacade) {
        // URLs are opened with the "chrome:" prefix the base class takes.
        super(state, clientFacade, "chrome:");
    }
}
