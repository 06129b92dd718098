/*
 * Implements Selenium's WebDriver.TargetLocator on top of a Client. Of its methods, only window
 * switching is backed by the Client. Every frame, alert, default-content and active-element call
 * goes to STExceptions.throwMethodNotSupportedException. Window handles are synthesized as PREFIX
 * plus the index of a tab in the client's browser tab list.
 */
package com.torlelin.appium;

import com.torlelin.client.Client;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.Alert;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

class STTargetLocator implements WebDriver.TargetLocator {
	public static final String PREFIX = "CDwindow-";
	private final Client mClient;
	private final WebDriver mParent;

	STTargetLocator(Client client, WebDriver parent) {
		mClient = client;
		mParent = parent;
	}

	@Override
	public WebDriver frame(int index) {
		STExceptions.throwMethodNotSupportedException();
		return null;
	}

	@Override
	public WebDriver frame(String nameOrId) {
		STExceptions.throwMethodNotSupportedException();
		return null;
	}

	@Override
	public WebDriver frame(WebElement frameElement) {
		STExceptions.throwMethodNotSupportedException();
		return null;
	}

	@Override
	public WebDriver parentFrame() {
		STExceptions.throwMethodNotSupportedException();
		return null;
	}

	/**
	 * Handles are rebuilt from the current tab list on every call. For tabs ["a","b"], the valid
	 * handles are CDwindow-0 and CDwindow-1, and "CDwindow-1" switches to tab "b". The membership
	 * check runs before parsing, so the parsed index is always a valid position in stIds. The
	 * parent driver is returned so calls can be chained.
	 */
	@Override
	public WebDriver window(String nameOrHandle) {

		String[] stIds = mClient.getBrowserTabIdList();
		List<String> appiumIds = new ArrayList<>();
		for (int i = 0; i < stIds.length; i++) {
			appiumIds.add(PREFIX + i);
		}
		if (!appiumIds.contains(nameOrHandle)) {
			throw new NoSuchWindowException(nameOrHandle + " doesn't exists");
		}

		int i = Integer.parseInt(removePrefix(nameOrHandle));
		String seetestId = stIds[i];
		mClient.switchToBrowserTab(seetestId);
		return mParent;
	}

	private static String removePrefix(String nameOrHandle) {
		return nameOrHandle.substring(PREFIX.length());
	}

	@Override
	public WebDriver defaultContent() {
		STExceptions.throwMethodNotSupportedException();
		return null;
	}

	@Override
	public WebElement activeElement() {
		STExceptions.throwMethodNotSupportedException();
		return null;
	}

	@Override
	public Alert alert() {
		STExceptions.throwMethodNotSupportedException();
		return null;
	}

}
