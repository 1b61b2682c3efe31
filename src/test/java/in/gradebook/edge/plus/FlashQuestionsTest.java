/*
 * Tests the flash questions screen, which is reached from MainActivity after registering a user.
 * On that screen the user can browse and answer questions, like them, search, comment and ask new
 * ones. Most actions send a request and rebuild the question area from the reply, so sendAndWait
 * waits until the first child view has been replaced and the screen's mDialog is hidden. The tab
 * host and its "Question", "All" and "Ask" tabs are driven directly through fq.tabHost. Comments
 * and questions include nanoTime because the server keeps data across tests.
 */
package in.gradebook.edge.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class FlashQuestionsTest extends AppTest {

	static FlashQuestionsActivity openFlash(MainActivity main) throws Exception {
		click(main, "Flash Questions");
		final FlashQuestionsActivity fq = follow(main, FlashQuestionsActivity.class);
		// Opening is done when "Add Comment" is shown and mDialog exists but is hidden, meaning
		// the first reply has been handled.
		waitFor(() -> shows(fq, "Add Comment") && fq.mDialog != null && !fq.mDialog.isShowing());
		return fq;
	}

	static LinearLayout question(FlashQuestionsActivity fq) {
		return (LinearLayout) fq.findViewById(R.flash_questions_id.list_question);
	}

	/** Sends the request that the click starts and waits until the screen is built from the reply. */
	static void sendAndWait(final FlashQuestionsActivity fq, Runnable action) throws Exception {
		// The question area is rebuilt with new views from each reply, so a first child different
		// from this one shows the rebuild happened.
		final View before = question(fq).getChildAt(0);
		action.run();
		// Idling first lets the click's posted work start the request before the wait begins.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> question(fq).getChildAt(0) != before && !fq.mDialog.isShowing());
	}

	@Test
	public void browseAndAnswerAFlashQuestion() throws Exception {
		final FlashQuestionsActivity fq = openFlash(register(true, false));
		assertTrue(shows(fq, "Biology | Cells"));
		assertTrue(shows(fq, "The powerhouse of the cell is?"));
		// On the first question the Previous button is off.
		assertFalse(((Button) find(fq, "Previous Question")).isEnabled());
		final RadioButton nucleus = (RadioButton) find(fq, "Nucleus");
		nucleus.performClick();
		// Picking an option asks for confirmation, and the negative button unchecks it again.
		waitForDialog("Submit Answer");
		assertEquals("Are you sure you want to submit 'Nucleus' as your answer?",
				shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(nucleus.isChecked());
		nucleus.performClick();
		sendAndWait(fq, () -> press(AlertDialog.BUTTON_POSITIVE));
		RadioButton yours = (RadioButton) find(fq, "Nucleus"), correct = (RadioButton) find(fq, "Mitochondrion");
		assertTrue(yours.isChecked());
		assertEquals(0xffcc0000, yours.getCurrentTextColor());
		assertEquals(0xff008000, correct.getCurrentTextColor());
		// After answering, your pick and the correct option take their colours and every option is
		// disabled.
		assertFalse(yours.isEnabled() || correct.isEnabled());
		assertTrue(shows(fq, "Explanation: Mitochondria make most of the cell's ATP."));
		assertTrue(shows(fq, "Total Attempts: "));
		// Only the first ImageView in the question area is checked, and the wait returns false
		// until one exists.
		waitFor(() -> {
			for (int i = 0; i < question(fq).getChildCount(); i++)
				if (question(fq).getChildAt(i) instanceof ImageView)
					return ((ImageView) question(fq).getChildAt(i)).getDrawable() != null;
			return false;
		});
		click(fq, "Next Question");
		assertTrue(shows(fq, "Which law says F = ma?"));
		assertTrue(((Button) find(fq, "Previous Question")).isEnabled());
		// Clicking Next until it turns off lands on the last question, where Previous must turn
		// Next back on.
		while (find(fq, "Next Question").isEnabled())
			click(fq, "Next Question");
		click(fq, "Previous Question");
		assertTrue(find(fq, "Next Question").isEnabled());
		// A new screen opened in the same test keeps showing the answered question with its
		// explanation, and keeps Biology selected in the subject spinner.
		FlashQuestionsActivity again = open(FlashQuestionsActivity.class);
		assertTrue(shows(again, "Explanation: "));
		assertEquals("Biology", ((Spinner) again.findViewById(R.flash_questions_id.subject_spinner)).getSelectedItem());
	}

	@Test
	public void aReplyThatIsNotTheListIsNotKeptForTheNextOpening() throws Exception {
		FlashQuestionsActivity fq = openFlash(register(true, false));
		BasicHttpResponse busy = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		busy.setEntity(new StringEntity("Service busy"));
		// requestType 1 makes receivedResponse treat the body as the question list, and a body
		// that is not JSON must not be cached.
		fq.requestType = 1;
		fq.receivedResponse(busy);
		shadowOf(Looper.getMainLooper()).idle();
		final FlashQuestionsActivity again = open(FlashQuestionsActivity.class);
		// The new screen must load the list again and reach "Add Comment".
		waitFor(() -> shows(again, "Add Comment"));
	}

	@Test
	public void likeSendsTheLikeAndTheCountGoesUp() throws Exception {
		final FlashQuestionsActivity fq = openFlash(register(true, false));
		final TextView like = find(fq, "Likes: ");
		// substring(7) skips the seven characters of "Likes: ", leaving only the count.
		int likes = Integer.parseInt(like.getText().toString().substring(7));
		sendAndWait(fq, () -> like.performClick());
		assertEquals("Likes: " + (likes + 1), find(fq, "Likes: ").getText().toString());
		// After a like, the count goes up by one and the like button turns off.
		assertFalse(find(fq, "Likes: ").isEnabled());
	}

	@Test
	public void searchFiltersAllQuestionsAndATapOpensOne() throws Exception {
		final FlashQuestionsActivity fq = openFlash(register(true, false));
		final ListView list = (ListView) fq.findViewById(R.flash_questions_id.list_questions);
		assertTrue(list.getAdapter().getCount() >= 3);
		((EditText) fq.findViewById(R.flash_questions_id.text_search)).setText("mechanics");
		// Typing "mechanics" leaves one row out of at least three, so the filter runs on every
		// question.
		waitFor(() -> list.getAdapter().getCount() == 1);
		@SuppressWarnings("unchecked")
		Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(0);
		assertEquals("Physics | Mechanics", row.get("subjectLine"));
		assertTrue(row.get("infoLine").startsWith("Asked by: Edge Plus | Likes: "));
		fq.tabHost.setCurrentTabByTag("All");
		list.performItemClick(null, 0, 0);
		// Tapping a row switches to the "Question" tab and shows the question in that row.
		assertEquals("Question", fq.tabHost.getCurrentTabTag());
		assertTrue(shows(fq, "Which law says F = ma?"));
	}

	/** The buttons under the comment that shows the given text. */
	static ViewGroup commentButtons(FlashQuestionsActivity fq, String comment) {
		// Inside a comment, child 0 is the "By ..." line and child 2 is the button row, whose
		// child 0 likes and child 1 deletes or reports.
		return (ViewGroup) ((ViewGroup) find(fq, comment).getParent()).getChildAt(2);
	}

	static void postComment(final FlashQuestionsActivity fq, String text) throws Exception {
		((EditText) fq.findViewById(399)).setText(text);
		click(fq, "Post Comment");
		// Posting a comment asks for confirmation in a dialog titled "Submit Answer"; its positive
		// button sends the comment.
		waitForDialog("Submit Answer");
		sendAndWait(fq, () -> press(AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void commentsArePostedLikedDeletedAndReported() throws Exception {
		FlashQuestionsActivity fq = openFlash(register(true, false));
		final String keep = "Keep me " + System.nanoTime(), drop = "Drop me " + System.nanoTime();
		postComment(fq, keep);
		postComment(fq, drop);
		assertTrue(shows(fq, "Comments"));
		// The author line of a comment starts with the current user's name, here the latest "User
		// n".
		assertTrue(((TextView) ((ViewGroup) find(fq, keep).getParent()).getChildAt(0)).getText().toString()
				.startsWith("By User " + users + " | "));
		final ViewGroup own = commentButtons(fq, drop);
		// On your own comment the like button is off and the second button deletes.
		assertFalse(own.getChildAt(0).isEnabled());
		sendAndWait(fq, () -> own.getChildAt(1).performClick());
		assertFalse(shows(fq, drop));

		// Clearing the statics drops the cached user and list, so the next registration opens the
		// screen as a second user.
		resetStatics();
		final FlashQuestionsActivity other = openFlash(register(true, false));
		final ViewGroup buttons = commentButtons(other, keep);
		// On another user's comment the second button reads "Report Spam" instead of deleting.
		assertEquals("Report Spam", ((Button) buttons.getChildAt(1)).getText().toString());
		sendAndWait(other, () -> buttons.getChildAt(0).performClick());
		assertEquals("Likes: 1", ((Button) commentButtons(other, keep).getChildAt(0)).getText().toString());
		sendAndWait(other, () -> commentButtons(other, keep).getChildAt(1).performClick());
		// A reported comment disappears from the reporter's screen.
		assertFalse(shows(other, keep));
	}

	@Test
	public void askAQuestion() throws Exception {
		// A user in both groups can choose a group; selecting the second one changes the subject
		// list to start with Physics.
		final FlashQuestionsActivity fq = openFlash(register(true, true));
		fq.tabHost.setCurrentTabByTag("Ask");
		final Spinner group = (Spinner) fq.findViewById(R.flash_questions_id.group_spinner);
		final Spinner subject = (Spinner) fq.findViewById(R.flash_questions_id.subject_spinner);
		Spinner correct = (Spinner) fq.findViewById(R.flash_questions_id.correct_spinner);
		assertEquals("Biology", subject.getSelectedItem());
		group.setSelection(1);
		waitFor(() -> "Physics".equals(subject.getSelectedItem()));
		subject.setSelection(1);
		// Idling 100 ms lets the subject spinner's listener fill the topic spinner, whose first
		// topic is Algebra.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Algebra", ((Spinner) fq.findViewById(R.flash_questions_id.topic_spinner)).getSelectedItem());
		click(fq, "Submit Question");
		AlertDialog empty = waitForDialog("Error in Question");
		// With nothing filled in, Submit shows this error.
		assertEquals("Please fill all the required section.", shadowOf(empty).getMessage());
		String text = "Solve x + 1 = 3 " + System.nanoTime();
		type(fq, R.flash_questions_id.text_question, text);
		type(fq, R.flash_questions_id.text_option_a, "1");
		type(fq, R.flash_questions_id.text_option_b, "2");
		type(fq, R.flash_questions_id.text_option_c, "3");
		type(fq, R.flash_questions_id.text_option_d, "4");
		click(fq, "Submit Question");
		// With text but no correct option chosen (position 0), Submit still fails, and the error
		// comes in a new dialog.
		assertNotSame(empty, dialog());
		assertEquals("Error in Question", shadowOf(dialog()).getTitle());
		correct.setSelection(2);
		click(fq, "Submit Question");
		waitForDialog("Please confirm your question submission.");
		sendAndWait(fq, () -> press(AlertDialog.BUTTON_POSITIVE));
		// After a successful submission the form is cleared and the correct-option spinner is back
		// at 0.
		assertEquals("", ((TextView) fq.findViewById(R.flash_questions_id.text_question)).getText().toString());
		assertEquals(0, correct.getSelectedItemPosition());
		ListView list = (ListView) fq.findViewById(R.flash_questions_id.list_questions);
		@SuppressWarnings("unchecked")
		Map<String, String> last = (Map<String, String>) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		// The new question is the last row of the "All" list, with its subject and topic.
		assertEquals(text, last.get("questionLine"));
		assertEquals("Mathematics | Algebra", last.get("subjectLine"));
	}

	@Test
	public void askingWithoutStudyGroupsSaysWhatIsMissing() throws Exception {
		final FlashQuestionsActivity fq = openFlash(register(false, false));
		// A user with no groups still gets "question_groups" stored, and the test waits for that
		// before trying to ask.
		waitFor(() -> BaseActivity.userSettings.contains("question_groups"));
		shadowOf(Looper.getMainLooper()).idle();
		fq.tabHost.setCurrentTabByTag("Ask");
		click(fq, "Submit Question");
		// Without groups, asking ends in the same error as an empty form.
		waitForDialog("Error in Question");
	}
}
