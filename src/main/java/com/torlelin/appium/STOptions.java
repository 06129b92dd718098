/*
 * Backs Selenium's WebDriver.Options with the client facade, where only two things take effect:
 * the implicit wait becomes the client's default timeout, and the window size is the device screen
 * size. The other timeout setters are accepted and ignored. The cookie, IME and log calls, and
 * most window calls, report unsupported. The Timeouts and Window objects are built once per
 * instance and returned on each call.
 */
package com.torlelin.appium;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.Logs;

class STOptions implements WebDriver.Options {

    private final STClientFacade mClientFacade;

    public STOptions(STClientFacade clientFacade) {
        mClientFacade = clientFacade;
    }

    /**
     * The anonymous classes read mClientFacade when called, not when built, so they use the value
     * the constructor assigns.
     */
    private WebDriver.Timeouts mTimeouts = new WebDriver.Timeouts() {

        @Override
        public WebDriver.Timeouts setScriptTimeout(long time, TimeUnit unit) {
            // ignore
            return null;
        }

        @Override
        public WebDriver.Timeouts pageLoadTimeout(long time, TimeUnit unit) {
            // ignore
            return null;
        }

        @Override
        public WebDriver.Timeouts implicitlyWait(long time, TimeUnit unit) {
            // Converts any unit to milliseconds first: implicitlyWait(5, SECONDS) sets a default
            // timeout of 5000.
            mClientFacade.getClient().setDefaultTimeout((int)unit.toMillis(time));
            // Returns the same Timeouts object, so further calls can chain.
            return mTimeouts;
        }
    };

    private WebDriver.Window window = new WebDriver.Window() {

        @Override
        public void setSize(Dimension targetSize) {
            STExceptions.throwMethodNotSupportedException();
        }

        @Override
        public void setPosition(Point targetPosition) {
            STExceptions.throwMethodNotSupportedException();
        }

        @Override
        public Dimension getSize() {
            // The screen size stands in for the window size, since position and resizing are not
            // supported.
            return mClientFacade.getScreenSize();
        }

        @Override
        public Point getPosition() {
            STExceptions.throwMethodNotSupportedException();
            // This return is reached only if the helper returns normally; it lets the method
            // compile.
            return null;
        }

        @Override
        public void maximize() {
            STExceptions.throwMethodNotSupportedException();
        }

        @Override
        public void fullscreen() {
            STExceptions.throwMethodNotSupportedException();
        }
    };

    @Override
    public void addCookie(Cookie cookie) {
        STExceptions.throwMethodNotSupportedException();
    }

    @Override
    public void deleteCookieNamed(String name) {
        STExceptions.throwMethodNotSupportedException();
    }

    @Override
    public void deleteCookie(Cookie cookie) {
        STExceptions.throwMethodNotSupportedException();
    }

    @Override
    public void deleteAllCookies() {
        STExceptions.throwMethodNotSupportedException();
    }

    @Override
    public Set<Cookie> getCookies() {
        STExceptions.throwMethodNotSupportedException();
        return null;
    }

    @Override
    public Cookie getCookieNamed(String name) {
        STExceptions.throwMethodNotSupportedException();
        return null;
    }

    @Override
    public WebDriver.Timeouts timeouts() {
        return mTimeouts;
    }

    @Override
    public WebDriver.ImeHandler ime() {
        STExceptions.throwMethodNotSupportedException();
        return null;
    }

    @Override
    public WebDriver.Window window() {
        return window;
    }

    @Override
    public Logs logs() {
        STExceptions.throwMethodNotSupportedException();
        return null;
    }
}
