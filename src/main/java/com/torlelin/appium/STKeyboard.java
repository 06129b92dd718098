/*
 * Adapts Selenium's Keyboard to the client facade: typed text passes straight through, while
 * pressing or releasing single keys is reported as unsupported.
 */
package com.torlelin.appium;

import org.openqa.selenium.interactions.Keyboard;

class STKeyboard implements Keyboard {

	private STClientFacade mClientFacade;

	public STKeyboard(STClientFacade clientFacade) {
		mClientFacade = clientFacade;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		mClientFacade.sendKeys(keysToSend);
	}

	@Override
	public void pressKey(CharSequence keyToPress) {
		STExceptions.throwMethodNotSupportedException();
	}

	@Override
	public void releaseKey(CharSequence keyToRelease) {
		STExceptions.throwMethodNotSupportedException();
	}

}
