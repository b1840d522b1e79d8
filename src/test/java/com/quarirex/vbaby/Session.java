package com.quarirex.vbaby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quarirex.hoopato.R;
import com.quarirex.server.WatchServer;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.service.DataCenterService;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the server stand-in on 127.0.0.1, the settings file pointing at it (removed once the
 * service has read it), the data center service as the app binds it, and the log-in as a user does it.
 */
public class Session implements AutoCloseable {
	public static final String ACCOUNT = "13800000001", PASSWORD = "123456", SN = "SN0001";
	static final File CONFIG = new File("/data/system/AppConfig.prop");

	public final WatchServer server = new WatchServer();
	public final DataCenterService service;

	public Session() throws Exception {
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		// one settings file for the machine: hold a lock while it points at this server
		try (FileChannel ch = FileChannel.open(Paths.get("/tmp/AppConfig.prop.lock"), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE); FileLock lock = ch.lock()) {
			server.writeConfig(CONFIG);
			service = Robolectric.setupService(DataCenterService.class);
			CONFIG.delete();
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataCenterService.class),
				service.onBind(null));
	}

	/** Types the account on the login screen and taps log in. */
	public static void enter(Activity loginScreen, String account, String password) {
		((EditText) loginScreen.findViewById(R.id.account_et)).setText(account);
		((EditText) loginScreen.findViewById(R.id.password_et)).setText(password);
		loginScreen.findViewById(R.id.login_btn).performClick();
	}

	/** Logs in on the login screen and waits for the screen it opens. */
	public Intent login(Activity loginScreen, String account, String password) {
		enter(loginScreen, account, password);
		return nextStarted(loginScreen);
	}

	/** Launches the app, logs in with the seeded account and opens the main screen. */
	public MainActivity loginToMain() throws Exception {
		Intent next = login(StartApp.launch(), ACCOUNT, PASSWORD);
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Taps an entry on a screen and opens the screen it starts. */
	public static <T extends Activity> T open(Activity from, int entryId, Class<T> screen) {
		from.findViewById(entryId).performClick();
		return Robolectric.buildActivity(screen, nextStarted(from)).setup().get();
	}

	public static Intent nextStarted(Activity a) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void close() {
		// log out first, so that the server going away is no connection loss to the app
		service.sendBroadcast(new Intent(DataCenterService.PHONE_LOGOUT_ACTION)
				.putExtra(DataCenterService.PACKAGE_NAME, service.getPackageName()), DataCenterService.PERMISSION);
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		service.onDestroy();
		MainActivity.mDataCenterService = null;
	}
}
