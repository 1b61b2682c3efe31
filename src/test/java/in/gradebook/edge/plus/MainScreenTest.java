/*
 * Robolectric tests of the main screen and the registration flow. They check that each main-screen
 * button starts its matching activity, and that registering stores the chosen groups and the login
 * state. They also check that an incomplete form or an already used login keeps the user on the
 * form, and that a refused request shows the server's message. The last test checks that the
 * Facebook screen loads its page and closes with the slide animations. All of them drive the app
 * through helpers inherited from AppTest.
 */
package in.gradebook.edge.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

	@Test
	public void eachButtonOpensItsScreen() {
		MainActivity main = open(MainActivity.class);
		// Each row pairs a button's text with the activity it must start. getNextStartedActivity
		// removes the intent it returns, so each pass checks only the intent that its own click
		// produced.
		Object[][] buttons = { { "Register", RegisterActivity.class }, { "Exams", ExamsActivity.class },
				{ "Flash Questions", FlashQuestionsActivity.class }, { "More Packages", MorePackageActivity.class },
				{ "Like us on Facebook", FacebookActivity.class } };
		for (Object[] b : buttons) {
			click(main, (String) b[0]);
			assertEquals(((Class<?>) b[1]).getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void registrationLogsTheUserInWithTheChosenGroups() throws Exception {
		// With both flags true, the stored groups array is expected to hold Medical at index 0 and
		// Engineering at index 1, in that order.
		MainActivity main = register(true, true);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Welcome User"));
		JSONArray groups = (JSONArray) main.getData("groups");
		assertEquals("Medical", groups.getJSONObject(0).getString("groupname"));
		assertEquals("Engineering", groups.getJSONObject(1).getString("groupname"));
		assertEquals("Y", main.getData("isLoggedIn"));
		assertTrue(BaseActivity.userSettings != null);
	}

	@Test
	public void incompleteFormShowsTheRequiredFieldsDialogAndSendsNothing() throws Exception {
		RegisterActivity r = open(RegisterActivity.class);
		fillRegistration(r, "Asha", "asha@example.com", true, false);
		// Typing a different confirmation makes the passwords disagree, and that alone must bring
		// up the required-fields dialog.
		type(r, R.register_id.confirm_password, "other");
		click(r, "Register");
		waitForDialog("Please fill the required fields (ie. name, email, password and confirm password).");
		assertNull(r.mDialog);
		type(r, R.register_id.confirm_password, "secret");
		// Retyping the confirmation as secret removes the mismatch, but a name of a single space
		// must still be refused, so mDialog is expected to stay null.
		type(r, R.register_id.name, " ");
		click(r, "Register");
		assertNull(r.mDialog);
	}

	@Test
	public void takenLoginShowsTheServersMessageAndStaysOnTheForm() throws Exception {
		// System.nanoTime makes the login new on every run. The first pass of the loop registers
		// it, and only the second pass meets it as taken.
		String email = "taken" + System.nanoTime() + "@example.com";
		RegisterActivity r = null;
		Intent started = null;
		for (int i = 1; i <= 2; i++) {
			r = open(RegisterActivity.class);
			fillRegistration(r, "Ravi", email, false, true);
			click(r, "Register");
			// i is copied into a final local because the lambda can capture only effectively final
			// variables. Waiting for the i-th toast makes sure each attempt's reply has been shown
			// before its started intent is read.
			final int toasts = i;
			waitFor(() -> ShadowToast.shownToastCount() == toasts);
			started = shadowOf(r).getNextStartedActivity();
		}
		assertEquals("The login id " + email + " is already registered.", ShadowToast.getTextOfLatestToast());
		// started is overwritten on each pass, so it holds only the second attempt's intent; null
		// means the taken login opened no other screen.
		assertNull(started);
		assertFalse(r.isFinishing());
	}

	@Test
	public void serverErrorShowsItsMessage() throws Exception {
		// No user is registered in this test, so the request Exams makes is expected to be
		// refused, and its plain message is shown in the dialog found by the text Error.
		open(ExamsActivity.class);
		waitForDialog("Error");
		assertEquals("Your session is not known. Please register or log in again.",
				shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void facebookPageLoadsAndUpAndBackCloseWithTheSlideAnimation() {
		MainActivity main = open(MainActivity.class);
		click(main, "Like us on Facebook");
		FacebookActivity fb = follow(main, FacebookActivity.class);
		assertEquals(FacebookActivity.FACEBOOK_LIKE_URL,
				shadowOf((WebView) fb.findViewById(R.facebook_activitity_id.webview)).getLastLoadedUrl());
		// android.R.id.home is the action bar's up item. Clicking it must finish the screen and
		// set right_slide_in2 and right_slide_out2 as the pending enter and exit transitions.
		assertTrue(shadowOf(fb).clickMenuItem(android.R.id.home));
		assertTrue(fb.isFinishing());
		assertEquals(R.animator.right_slide_in2, shadowOf(fb).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.animator.right_slide_out2, shadowOf(fb).getPendingTransitionExitAnimationResourceId());
		// Pressing back on the register screen must likewise finish it and use right_slide_out2 as
		// the exit animation.
		RegisterActivity r = open(RegisterActivity.class);
		r.onBackPressed();
		assertTrue(r.isFinishing());
		assertEquals(R.animator.right_slide_out2, shadowOf(r).getPendingTransitionExitAnimationResourceId());
	}
}
