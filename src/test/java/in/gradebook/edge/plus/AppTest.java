/*
 * Base for the app's Robolectric UI tests: a static block calls ApiServer.startOnce when the class
 * loads, and a @Before method clears the app's static caches so each test starts with no user or
 * cached data. Screens are built with open or start, which record each activity's controller.
 * follow then pauses and stops the previous screen and builds the next one from the intent it
 * fired. Helpers find views by their shown text, type into fields and press dialog buttons, idling
 * the main looper so posted work runs before assertions.
 */
package in.gradebook.edge.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the API stand-in, resets the app's statics and holds the steps that the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Counter that makes each registered name unique ("User 1", "User 2", ...). resetStatics does
	 * not clear it, so it grows across tests in the same JVM.
	 */
	static int users;
	/**
	 * Maps each activity to the controller that built it, so follow can pause and stop that
	 * activity later.
	 */
	static Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	static {
		try {
			ApiServer.startOnce();
		} catch (Exception e) {
			// Wrapping the checked exception makes class initialisation fail, so every test in a
			// subclass fails when the server cannot start.
			throw new RuntimeException(e);
		}
	}

	@Before
	public void resetStatics() throws Exception {
		// dataMap is private, so reflection is the only way to reach it; setting it to null on a
		// static field clears it for the next test.
		Field dataMap = BaseActivity.class.getDeclaredField("dataMap");
		dataMap.setAccessible(true);
		dataMap.set(null, null);
		BaseActivity.settings = null;
		BaseActivity.userSettings = null;
		FlashQuestionsActivity.list = null;
		ExamsActivity.currentPkg = 0;
		// Clearing the map keeps follow from pausing controllers left over from an earlier test.
		controllers.clear();
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of a 20 ms sleep give the ten-second limit. Each round first runs the tasks
		// queued on the main looper, where replies from background requests are delivered, and
		// only then checks the condition.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static <T extends Activity> T open(Class<T> c) {
		return start(Robolectric.buildActivity(c));
	}

	static <T extends Activity> T start(ActivityController<T> controller) {
		// setup drives the activity through create, start and resume and makes it visible, so its
		// views can be found by text right away.
		T activity = controller.setup().get();
		controllers.put(activity, controller);
		return activity;
	}

	/** Follows the activity that `from` started, which must be of class c; `from` pauses, as on a device. */
	static <T extends Activity> T follow(Activity from, Class<T> c) {
		// getNextStartedActivity removes the intent from the queue, so calling follow twice from
		// the same activity follows two different starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		controllers.get(from).pause().stop();
		return start(Robolectric.buildActivity(c, intent));
	}

	static List<TextView> texts(View v, List<TextView> found) {
		// Only shown views count, so text in hidden tabs or gone views never matches. Because the
		// walk is depth-first, find returns the first match in tree order.
		if (v instanceof TextView && v.isShown())
			found.add((TextView) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	/** The shown view whose text starts with the given one, or null. */
	static TextView find(Activity a, String text) {
		// The match is by prefix, so "Next" would also match "Next Question"; callers pass text
		// long enough to pick a single view.
		for (TextView v : texts(a.getWindow().getDecorView(), new ArrayList<TextView>()))
			if (v.getText().toString().startsWith(text))
				return v;
		return null;
	}

	static boolean shows(Activity a, String text) {
		return find(a, text) != null;
	}

	static void click(Activity a, String text) {
		// performClick returns true only when a click listener ran. If no view shows the text,
		// find returns null and this line throws.
		assertTrue(find(a, text).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static AlertDialog dialog() {
		// Robolectric returns the last dialog created, which may already be dismissed;
		// waitForDialog therefore also checks that it is showing and compares its title.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog waitForDialog(final String title) throws Exception {
		waitFor(() -> dialog() != null && dialog().isShowing()
				&& title.equals(shadowOf(dialog()).getTitle().toString()));
		return dialog();
	}

	static void fillRegistration(RegisterActivity r, String name, String email, boolean medical, boolean engineering) {
		type(r, R.register_id.name, name);
		type(r, R.register_id.email, email);
		type(r, R.register_id.password, "secret");
		type(r, R.register_id.confirm_password, "secret");
		((CheckBox) r.findViewById(R.register_id.medical_admission)).setChecked(medical);
		((CheckBox) r.findViewById(R.register_id.engineering_admission)).setChecked(engineering);
	}

	/** Registers a new user from MainActivity as a user would; returns the MainActivity it opens. */
	static MainActivity register(boolean medical, boolean engineering) throws Exception {
		MainActivity main = open(MainActivity.class);
		click(main, "Register");
		final RegisterActivity r = follow(main, RegisterActivity.class);
		// ++users runs before the value is read, so the first call uses "User 1" and
		// "user1.<nanos>@example.com". nanoTime keeps the email new even when the server still
		// holds users from earlier tests.
		fillRegistration(r, "User " + ++users, "user" + users + "." + System.nanoTime() + "@example.com", medical, engineering);
		click(r, "Register");
		// Registration replies asynchronously, so this waits until the register screen has started
		// its next activity.
		waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
		return follow(r, MainActivity.class);
	}
}
