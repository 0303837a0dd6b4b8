/*
 * Starts the app the way a launcher does and records its first screen. The activity class is not
 * named here; it comes from resolving a MAIN/LAUNCHER intent limited to this package, and the
 * activity is built with that same intent. The visible texts are then printed depth-first, and the
 * decor view is drawn into a bitmap.
 */
package com.calvaren.calvaren;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: does the launcher's part (MAIN/LAUNCHER),
 * prints what the home screen shows and writes target/home-screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity reads the launcher entry from the manifest; if none is declared it
		// returns null and the next line throws.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

		System.out.println("Started " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());

		View root = activity.getWindow().getDecorView();
		// The native graphics mode set on the class makes draw() paint real pixels. The bitmap
		// takes the decor view's size as laid out by setup(). The output path is relative to the
		// working directory.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home-screen.png");
	}

	private static void printTexts(View view) {
		// Only shown, non-empty TextViews are printed, so hidden views and blank labels are left
		// out; buttons print as well, since Button extends TextView.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
