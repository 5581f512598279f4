/*
 * Runs the dialer's launch screen as a program instead of as part of a suite. main hands the
 * nested Screen class to JUnitCore so that Robolectric's runner provides the Android environment.
 * The single test builds MainTabActivity through its lifecycle and lets the main looper run two
 * seconds of queued work. It then prints the visible texts of the window, any showing dialog and
 * the latest toast, and renders the window into a 480 by 800 PNG.
 */
package net.lantetia.dialer.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.lantetia.dialer.MainTabActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the dialer under Robolectric as Android would (application, then the launcher activity), runs the
 * main looper, prints the texts on screen and writes start.png into the build folder (target, or -DbuildDir).
 * A program, not a test.
 */
public class StartApp
{
	public static void main(String[] args)
	{
		// Going through JUnitCore lets RobolectricTestRunner set up the Android classes that
		// Screen needs.
		org.junit.runner.Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when the run recorded no failure, so a script can tell a
		// failed start from a good one.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen
	{
		@Test
		public void start() throws Exception
		{
			// setup() moves the activity through create, start and resume, as a launch would.
			MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
			// idleFor advances the looper clock by 2 s and runs every post due within that window,
			// including delayed ones.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

			View decor = activity.getWindow().getDecorView();
			System.out.println("--- screen ---");
			print(decor);
			// The shown-dialogs list also keeps dialogs that were dismissed, hence the isShowing
			// check.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				if (dialog.isShowing())
				{
					System.out.println("--- dialog ---");
					print(dialog.getWindow().getDecorView());
				}
			}
			if (ShadowToast.getLatestToast() != null)
			{
				System.out.println("--- toast ---");
				System.out.println(ShadowToast.getTextOfLatestToast());
			}

			// The window is measured and laid out at exactly 480 by 800 so that draw fills a
			// bitmap of the same size.
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// Without -DbuildDir the file goes to a "target" folder relative to the working
			// directory.
			File png = new File(System.getProperty("buildDir", "target"), "start.png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png))
			{
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getPath());
		}

		/**
		 * Walks the view tree depth first, so texts print in child order. An invisible or gone
		 * view hides its whole subtree. An empty EditText with a hint prints the hint in brackets,
		 * so a hint "Number" prints "[Number]". Views with no text print nothing.
		 */
		private static void print(View view)
		{
			if (view.getVisibility() != View.VISIBLE)
			{
				return;
			}
			if (view instanceof TextView)
			{
				TextView textView = (TextView) view;
				CharSequence text = textView.getText();
				if (text.length() == 0 && view instanceof EditText && textView.getHint() != null)
				{
					text = "[" + textView.getHint() + "]";
				}
				if (text.length() > 0)
				{
					System.out.println(text);
				}
			}
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++)
				{
					print(group.getChildAt(i));
				}
			}
		}
	}
}
