package com.quarirex.vbaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the server stand-in, points the app's settings file at it, launches the app
 * from its launcher intent and saves the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		try (Session s = new Session()) {
			shot(launch());
		}
	}

	static void shot(Activity a) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("start: " + a.getClass().getName() + " saved as target/start.png");
	}

	/** Starts the activity that the manifest's launcher intent names. */
	static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
