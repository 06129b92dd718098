package com.torlelin.appium;

import io.appium.java_client.android.Connection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Android client operations: apps by package (and activity), and device state through shell
 * commands.
 */
class STAndroidClientFacade extends STClientFacade {

	/**
	 * The lazy .*? makes the first package/activity pair after mCurrentFocus= match; group 2 is
	 * the activity, which may hold $ for a nested class.
	 */
	private static final Pattern FOCUSED_ACTIVITY = Pattern.compile("mCurrentFocus=.*?([\\w.]+)/([\\w.$]+)");

	STAndroidClientFacade(STAndroidState state, STLogger logger) {
		super(state, logger);
	}

	/**
	 * An app file is installed (again, after an uninstall, for a full reset) and names the app by
	 * its package when the capabilities name none. Browser sessions launch nothing.
	 */
	public String launchApp(STAndroidApp aut, STLogger log) {
		String ret;
		if (aut.browserAppName != null) {
			ret = "web";
		} else {
			if (aut.appPath != null) {
				mLog.out("installing app from path: " + aut.appPath);
				mClient.install(aut.appPath, aut.toInstrument, aut.noReset);
				// Read at once, before any other command replaces the last result map.
				String packageName = mClient.getLastCommandResultMap().get("Package").toString();
				mLog.out(String.format("installed app: package='%s'", packageName));
				// Uninstalling and installing again leaves no data from the first install.
				if (aut.fullReset) {
					mClient.uninstall(packageName);
					mClient.install(aut.appPath, aut.toInstrument, aut.noReset);
				}
				// The installed package names the app only when the capabilities named none; the
				// activity stays null.
				if (aut.getName() == null)
					aut.setFullActivityName(packageName, null);
			}
			// Without an app file or a name nothing is launched, yet the session still counts as
			// native.
			if (aut.getName() != null) {
				mLog.out("launching " + aut.getName() + " ...");
				mClient.launch(aut.getName(), aut.toInstrument, aut.stopOnReset);
			}
			ret = "native";
		}
		return logReturnValue("launchApp", ret);
	}

	public void closeApp(STAndroidApp aut) {
		mClient.applicationClose(aut.getPackageName());
	}

	public void runAppInBackground(STAndroidApp aut, int seconds) {
		runAppInBackground(aut.getName(), seconds);
	}

	/**
	 * The wait package and activity are not used: the shell's am start returns once it started.
	 */
	public void startActivity(String appPackage, String appActivity, String appWaitPackage, String appWaitActivity,
			String intentAction, String intentCategory, String intentFlags, String optionalIntentArguments,
			boolean stopApp) {
		// -S force-stops the app before the activity starts.
		StringBuilder cmd = new StringBuilder("am start").append(stopApp ? " -S" : "");
		cmd.append(" -n ").append(appPackage).append("/").append(appActivity);
		cmd.append(intentAction == null ? "" : " -a " + intentAction);
		cmd.append(intentCategory == null ? "" : " -c " + intentCategory);
		cmd.append(intentFlags == null ? "" : " -f " + intentFlags);
		// Extra arguments are appended as given, unquoted.
		cmd.append(optionalIntentArguments == null ? "" : " " + optionalIntentArguments);
		mClient.run(cmd.toString());
	}

	public void pushFile(String remotePath, byte[] base64Data) {
		mClient.pushFile(remotePath, Base64.getDecoder().decode(base64Data));
	}

	public void pushFile(String remotePath, File file) throws IOException {
		mClient.pushFile(remotePath, Files.readAllBytes(file.toPath()));
	}

	public void setConnection(Connection connection) {
		// Airplane mode is on only for AIRPLANE; every other value turns it off.
		mClient.run("settings put global airplane_mode_on " + (connection == Connection.AIRPLANE ? 1 : 0));
		// Wifi and data are each enabled by their own value or by ALL, so NONE and AIRPLANE turn
		// both off.
		mClient.run("svc wifi " + (connection == Connection.WIFI || connection == Connection.ALL ? "enable" : "disable"));
		mClient.run("svc data " + (connection == Connection.DATA || connection == Connection.ALL ? "enable" : "disable"));
	}

	public Connection getConnection() {
		// Airplane mode wins: wifi and data are not read while it is on.
		if ("1".equals(getGlobalSetting("airplane_mode_on")))
			return Connection.AIRPLANE;
		boolean wifi = "1".equals(getGlobalSetting("wifi_on"));
		boolean data = "1".equals(getGlobalSetting("mobile_data"));
		return wifi && data ? Connection.ALL : wifi ? Connection.WIFI : data ? Connection.DATA : Connection.NONE;
	}

	private String getGlobalSetting(String key) {
		// Trimmed so trailing whitespace in the shell output does not fail the comparison with
		// "1".
		return mClient.run("settings get global " + key).trim();
	}

	public void pressKeyCode(int key) {
		mClient.run("input keyevent " + key);
	}

	/**
	 * The activity of the focused window, e.g. ".MainActivity"; null when none has the focus.
	 */
	public String getFocusedActivityName() {
		Matcher m = FOCUSED_ACTIVITY.matcher(mClient.run("dumpsys window windows"));
		return logReturnValue("getFocusedActivityName", m.find() ? m.group(2) : null);
	}

	public void openNotifications() {
		mClient.run("cmd statusbar expand-notifications");
	}

	public boolean isLocked() {
		// Output without the flag set to true counts as unlocked.
		return mClient.run("dumpsys window policy").contains("mShowingLockscreen=true");
	}

	/**
	 * A bare id is given in the resource form "<package>:id/<id>", and stays bare when no package is known.
	 */
	public String getID(STAndroidApp aut, STElementIdentity elm) {
		String id = getElementProperty(elm, STAttributes.stName("id"));
		// E.g. package "com.app" and id "login" give "com.app:id/login"; an id already holding
		// ":id/" is returned unchanged.
		return id == null || id.contains(":id/") || aut.getPackageName() == null ? id : aut.getPackageName() + ":id/" + id;
	}

	public void setIsInstrumentedContextProperty(STContext context) {
		super.setIsInstrumentedContextProperty(context, ESTOSProperty.ANDROID);
	}
}
