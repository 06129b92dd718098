/*
 * Turns Selenium navigation calls into client-facade actions. to and refresh relaunch the browser
 * at a URL and switch the state to its web context, while forward and back run history JavaScript
 * in the page. Android gets its own subclass, and iOS uses this class with a "safari:" prefix.
 */
package com.torlelin.appium;

import java.net.URL;

import org.openqa.selenium.WebDriver;

class STNavigation implements WebDriver.Navigation {

    private final String prefix;
    protected final STClientFacade mClientFacade;
    protected final STState mState;

    public static WebDriver.Navigation newIOSNavigation(STiOSState state, STClientFacade clientFacade) {
        return new STNavigation(state, clientFacade, "safari:");
    }

    public static WebDriver.Navigation newAndroidNavigation(STAndroidState state, STClientFacade clientFacade) {
        return new STAndroidNavigation(state, clientFacade);
    }

    public STNavigation(STState state, STClientFacade clientFacade, String browserNamePrefix) {
        mState = state;
        mClientFacade = clientFacade;
        this.prefix = browserNamePrefix;
    }

    private void gotoUrl(String url) {
        mClientFacade.launchApp(prefix + url);
        mState.useWebContext();
    }

    @Override
    public void to(URL url) {
        gotoUrl(url.toString());
    }

    @Override
    public void to(String url) {
        gotoUrl(url);
    }

    @Override
    public void refresh() {
        gotoUrl(mClientFacade.getCurrentUrl());
    }

    @Override
    public void forward() {
        mClientFacade.getClient().hybridRunJavascript("", 0, "window.history.forward()");
    }

    @Override
    public void back() {
        mClientFacade.getClient().hybridRunJavascript("", 0, "window.history.back()");
    }
}
