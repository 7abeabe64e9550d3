// The start command's host (mvn -B -Pstart test): it plays the device and the user under
// Robolectric. It brings the stand-in server up, launches the app's launcher activity, follows
// the screens the app opens, signs in when -Dstart.user and -Dstart.password are given, then
// writes a screenshot of the screen it reached (target/start-screen.png) and prints its texts
// (-Dstart.log=true also prints the app's log).
package standin.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tordenex.login.LoginActivity;
import com.tordenex.main.LaunchActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class, HostResultReceiver.class })
public class StartApp {

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}
		System.out.println("Stand-in server: " + AppHost.reset().baseUrl());
		Activity screen = AppHost.followAll(AppHost.launch(LaunchActivity.class, null));
		String user = System.getProperty("start.user");
		if (user != null && screen instanceof LoginActivity) {
			screen = AppHost.signIn(screen, user, System.getProperty("start.password", ""));
		}
		AppHost.settle(3000);
		View root = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/start-screen.png)");
		for (String text : AppHost.texts(screen)) {
			System.out.println("  " + text);
		}
	}
}
