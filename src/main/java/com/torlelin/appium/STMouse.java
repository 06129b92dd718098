/*
 * Implements Selenium's Mouse only to satisfy the interface: each of its seven methods reports
 * itself unsupported through STExceptions and performs no action.
 */
package com.torlelin.appium;

import org.openqa.selenium.interactions.Mouse;
import org.openqa.selenium.interactions.internal.Coordinates;

/**
 * Keeps no state and holds no facade, so any instance behaves the same.
 */
class STMouse implements Mouse {

	@Override
	public void mouseUp(Coordinates where) {
		STExceptions.throwMethodNotSupportedException();
	}

	@Override
	public void mouseMove(Coordinates where, long xOffset, long yOffset) {
		STExceptions.throwMethodNotSupportedException();
	}

	@Override
	public void mouseMove(Coordinates where) {
		STExceptions.throwMethodNotSupportedException();
	}

	@Override
	public void mouseDown(Coordinates where) {
		STExceptions.throwMethodNotSupportedException();
	}

	@Override
	public void doubleClick(Coordinates where) {
		STExceptions.throwMethodNotSupportedException();
	}

	@Override
	public void contextClick(Coordinates where) {
		STExceptions.throwMethodNotSupportedException();
	}

	@Override
	public void click(Coordinates where) {
		STExceptions.throwMethodNotSupportedException();
	}

}
