package com.gardevo.book;

import android.view.View;

import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app as a device would: `mvn -q -B test -Dtest=StartApp`. The stub server comes up,
 * MainActivity is launched by the launcher intent, the texts on the screen are printed and the
 * screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * NATIVE graphics mode makes drawing give real pixels for the saved image.
	 */
	@Test
	public void start() throws Exception {
		MainActivity activity = Device.launch().get();
		// Gives the stub server's replies three seconds to reach the screen before it is read.
		Device.idle(3000);
		View screen = activity.getWindow().getDecorView();
		for (String text : Device.texts(screen)) {
			System.out.println(text);
		}
		Device.shot(screen, "target/screen.png");
		System.out.println("screen saved as target/screen.png");
	}
}
