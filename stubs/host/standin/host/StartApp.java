// The start command's host (mvn -B -Pstart test): it plays the device and the user under
// Robolectric. It brings the stand-in server up, launches the app's launcher activity, follows
// the screens the app opens, signs in when -Dstart.user and -Dstart.password are given, then
// writes a screenshot of the screen it reached (target/start-screen.png) and prints its texts
// (-Dstart.log=true also prints the app's log).
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.main.LaunchActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDownloads.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}
		System.out.println("Stand-in server: " + AppHost.reset().baseUrl());
		Activity screen = follow(AppHost.launch(LaunchActivity.class, null));
		String user = System.getProperty("start.user");
		if (user != null && screen instanceof LoginActivity) {
			((EditText) screen.findViewById(R.id.edt_username)).setText(user);
			((EditText) screen.findViewById(R.id.edt_password)).setText(System.getProperty("start.password", ""));
			screen.findViewById(R.id.btn_login).performClick();
			Activity next = follow(screen);
			if (next instanceof TermsOfUseActivity) {
				next.findViewById(R.id.btn_agree).performClick();
				Intent result = shadowOf(next).getResultIntent();
				shadowOf(screen).receiveResult(new Intent(screen, TermsOfUseActivity.class),
						shadowOf(next).getResultCode(), result);
				next = follow(screen);
			}
			screen = next;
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

	/**
	 * Follows the screens the app opens, from this one, until it opens no other; a help overlay is
	 * dismissed ("Got it") as a user would. Returns the screen on top that is still open.
	 */
	private static Activity follow(Activity screen) throws Exception {
		java.util.List<Activity> stack = new java.util.ArrayList<>();
		stack.add(screen);
		Activity next;
		while ((next = AppHost.followAny(3000)) != null) {
			stack.add(next);
			View gotIt = next.findViewById(R.id.btn_gotit);
			if (gotIt != null && next.getClass().getSimpleName().endsWith("InstructionOverlay")) {
				gotIt.performClick();
			}
		}
		for (int i = stack.size() - 1; i > 0; i--) {
			if (!stack.get(i).isFinishing()) {
				return stack.get(i);
			}
		}
		return stack.get(0);
	}
}
