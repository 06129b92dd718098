/*
 * Drives one login flow through the Android driver and a shorter one through the iOS driver, both
 * against one device server. Each session gets its own capabilities and is quit, and only then is
 * its report folder printed. Before quitting, the Android session also saves a screenshot and
 * opens a web page.
 */
package com.torlelin.example;

import com.torlelin.appium.SeeTestAndroidDriver;
import com.torlelin.appium.SeeTestCapabilityType;
import com.torlelin.appium.SeeTestIOSDriver;

import java.io.File;
import java.net.URL;

import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * The README's example: an Android and an iOS session on a running device server (the stand-in in
 * stubs/ will do), URL from the first argument.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With no argument, the server is taken at the same address as STUrl.LOCAL_AGENT.
		URL url = new URL(args.length > 0 ? args[0] : "http://localhost:8889");
		DesiredCapabilities caps = new DesiredCapabilities();
		caps.setCapability("appPackage", "com.example.login");
		caps.setCapability("appActivity", ".LoginActivity");
		// The iOS session below gets the same report directory but no test name.
		caps.setCapability(SeeTestCapabilityType.REPORT_DIRECTORY, "reports");
		caps.setCapability(SeeTestCapabilityType.TEST_NAME, "example");

		SeeTestAndroidDriver<WebElement> android = new SeeTestAndroidDriver<>(url, caps);
		android.findElement(By.id("username")).sendKeys("alice");
		android.findElement(By.id("password")).sendKeys("secret");
		android.findElement(By.xpath("//*[@text='Login']")).click();
		System.out.println("user name field: " + android.findElement(By.id("username")).getText());
		// The screenshot arrives as a temporary file, so its length shows how many bytes the
		// server returned.
		File screenshot = android.getScreenshotAs(OutputType.FILE);
		System.out.println("screenshot: " + screenshot + " (" + screenshot.length() + " bytes)");
		android.get("http://example.test/home.html");
		System.out.println("page title: " + android.getTitle());
		android.quit();
		System.out.println("android report: " + android.getReportFolder());

		// A fresh capability set, so the Android appPackage, appActivity and test name do not
		// reach the iOS session.
		DesiredCapabilities iosCaps = new DesiredCapabilities();
		iosCaps.setCapability("bundleId", "com.example.login");
		iosCaps.setCapability(SeeTestCapabilityType.REPORT_DIRECTORY, "reports");
		SeeTestIOSDriver<WebElement> ios = new SeeTestIOSDriver<>(url, iosCaps);
		ios.findElement(By.id("username")).sendKeys("bob");
		System.out.println("iOS user name field: " + ios.findElement(By.id("username")).getText());
		ios.quit();
		System.out.println("iOS report: " + ios.getReportFolder());
	}
}
