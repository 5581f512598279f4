package net.lantetia.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the job tests do as a user: start the launcher, let the main looper (and the engine stand-in's answers)
 * run, find, fill and click views.
 */
final class Ui
{
	private Ui()
	{
	}

	static ActivityController<MainTabActivity> launch()
	{
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		idle();
		return controller;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The screen on top of a tab ("Call", "Contacts", "Settings"). */
	static Activity top(MainTabActivity main, String tab)
	{
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity(tab);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	static void type(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Signs in through the login form and waits for the engine's answers. */
	static void signIn(MainTabActivity main, String user, String password)
	{
		type(main, R.id.LoginUsername, user);
		type(main, R.id.LoginPassword, password);
		type(main, R.id.LoginSipServer, "sip.example.net");
		click(main, R.id.LoginButton);
		idle();
	}
}
