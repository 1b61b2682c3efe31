/*
 * Tests the exam list, the exam detail screen and taking an exam question by question. Each test
 * registers a user, opens Exams from MainActivity and waits for the asynchronously filled list.
 * From there it moves between ActiveExamActivity instances with follow, since each step such as
 * Next, a swipe or a new section starts a new activity. The static helpers here (openExams, row,
 * tap, startFirstExam, finishSection, option) are also used by ExamResumeReviewTest. Assertions
 * read both the views and ActiveExamActivity's static section, question and timeLimit fields.
 */
package in.gradebook.edge.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ExamsTest extends AppTest {

	/** Opens Exams from MainActivity and waits for the first package's tests. */
	static ExamsActivity openExams(MainActivity main) throws Exception {
		click(main, "Exams");
		final ExamsActivity exams = follow(main, ExamsActivity.class);
		// The list is filled from a server reply, so an adapter with at least one row shows that
		// the first package's exams have arrived.
		waitFor(() -> examList(exams).getAdapter() != null && examList(exams).getAdapter().getCount() > 0);
		return exams;
	}

	static ListView examList(ExamsActivity exams) {
		return (ListView) exams.findViewById(R.exams_id.exam_list);
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> row(ExamsActivity exams, int i) {
		// Each adapter item is a map whose "Line_1", "Line_2" and "Line_3" keys hold the row's
		// action, the exam name and its size and time.
		return (Map<String, String>) examList(exams).getAdapter().getItem(i);
	}

	static void tap(ExamsActivity exams, int i) {
		// The view argument may be null because only the position and id reach the listener;
		// idling lets the click's follow-up work run.
		examList(exams).performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From a new Exams screen, opens the first test's detail, starts it and says Yes. */
	static ActiveExamActivity startFirstExam(ExamsActivity exams) throws Exception {
		tap(exams, 0);
		ExamDetailActivity detail = follow(exams, ExamDetailActivity.class);
		click(detail, "Start");
		waitForDialog("Ready!!!");
		press(AlertDialog.BUTTON_POSITIVE);
		// Saying Yes on "Ready!!!" starts the exam at question 1 of section 1.
		return follow(detail, ActiveExamActivity.class);
	}

	static void swipe(View v, float dx) {
		// The three events are 20 ms apart, so a 300 px swipe takes 40 ms. That is well past
		// OnSwipeTouchListener's 100 px and 100 px/s limits, and the y value stays at 200, so the
		// swipe counts as horizontal.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static RadioButton option(ActiveExamActivity a, int i) {
		// The options are the RadioGroup's children in display order, so index 0 is the first
		// option.
		return (RadioButton) ((RadioGroup) a.findViewById(R.active_exam_id.list_options)).getChildAt(i);
	}

	static int headerColor(ActiveExamActivity a) {
		return ((ColorDrawable) a.findViewById(R.active_exam_id.layout_header).getBackground()).getColor();
	}

	@Test
	public void examsAreListedByPackage() throws Exception {
		// A user in both groups gets two packages: the medical one first, with two exams, and then
		// the engineering one.
		ExamsActivity exams = openExams(register(true, true));
		assertEquals("Start Exam", row(exams, 0).get("Line_1"));
		assertEquals("Medical Mock Test 1", row(exams, 0).get("Line_2"));
		assertEquals("Questions: 5 | Time: 6 min", row(exams, 0).get("Line_3"));
		assertEquals(2, examList(exams).getAdapter().getCount());
		assertTrue(shows(exams, "Medical Foundation"));
		// Choosing navigation item 1 reloads the list for the second package, so the test waits
		// for its first exam.
		exams.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> "Engineering Mock Test 1".equals(row(exams, 0).get("Line_2")));
		assertTrue(shadowOf(exams).clickMenuItem(R.menu_id.action_buy_exam));
		assertEquals(MorePackageActivity.class.getName(),
				shadowOf(exams).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void examDetailStartsTheExamAfterReady() throws Exception {
		ExamsActivity exams = openExams(register(true, false));
		tap(exams, 0);
		ExamDetailActivity detail = follow(exams, ExamDetailActivity.class);
		assertEquals("Medical Mock Test 1", detail.getTitle().toString());
		assertTrue(shows(detail, "Two sections: Biology, then Chemistry."));
		click(detail, "Start");
		waitForDialog("Ready!!!");
		// The negative button of "Ready!!!" starts nothing, so the detail screen stays in place.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(detail).getNextStartedActivity());
		Object request = detail.mDialog;
		click(detail, "Start");
		// A second Start must reuse the same mDialog object rather than create a new one.
		assertSame(request, detail.mDialog);
		waitForDialog("Ready!!!");
		press(AlertDialog.BUTTON_POSITIVE);
		ActiveExamActivity exam = follow(detail, ActiveExamActivity.class);
		assertEquals(1, ActiveExamActivity.section);
		assertEquals(1, ActiveExamActivity.question);
		// Section 1 has a four-minute limit, while the exam row shows six minutes in total, the
		// second section adding two.
		assertEquals(4 * 60 * 1000, ActiveExamActivity.timeLimit);
		assertTrue(shows(exam, "Question 1: Which organelle makes ATP?"));
	}

	@Test
	public void takingAnExamToItsSubmission() throws Exception {
		ExamsActivity exams = openExams(register(true, false));
		ActiveExamActivity q1 = startFirstExam(exams);
		assertTrue(shows(q1, "Biology"));
		assertEquals(View.GONE, q1.findViewById(R.active_exam_id.image_ques).getVisibility());
		assertEquals(4, ((RadioGroup) q1.findViewById(R.active_exam_id.list_options)).getChildCount());
		option(q1, 0).performClick();
		// Answers are stored as 1-based strings keyed by exam id and question id, so the first
		// option is "1".
		assertEquals("1", q1.getAnswerForQuestion("501", "5011"));
		// A left swipe (negative dx) moves to the next question; the right swipe below goes back,
		// and the earlier answer is still checked there.
		swipe(q1.findViewById(R.active_exam_id.layout_question_scroll), -300);
		final ActiveExamActivity q2 = follow(q1, ActiveExamActivity.class);
		assertTrue(shows(q2, "Question 2: Name the cell shown."));
		// The question image is loaded in the background, so the test waits for its drawable.
		waitFor(() -> ((ImageView) q2.findViewById(R.active_exam_id.image_ques)).getDrawable() != null);
		swipe(q2.findViewById(R.active_exam_id.layout_question_scroll), 300);
		ActiveExamActivity again = follow(q2, ActiveExamActivity.class);
		assertTrue(shows(again, "Question 1:"));
		assertTrue(option(again, 0).isChecked());
		click(again, "Next");
		ActiveExamActivity last = finishSection(follow(again, ActiveExamActivity.class));
		assertTrue(shows(last, "Chemistry"));
		option(last, 3).performClick();
		click(last, "Next");
		last = follow(last, ActiveExamActivity.class);
		// The second section has two questions, so Next on its last one asks to end the exam
		// rather than the section.
		click(last, "Next");
		waitForDialog("End of exam");
		press(AlertDialog.BUTTON_POSITIVE);
		final ActiveExamActivity finished = last;
		waitFor(() -> finished.isFinishing());
		// A submitted exam is no longer kept as paused progress.
		assertFalse(BaseActivity.userSettings.contains("exam501"));
		// A new MainActivity is opened because the earlier one was paused and stopped by follow.
		assertEquals("Review", row(openExams(open(MainActivity.class)), 0).get("Line_1"));
	}

	/** From question 2 of the first section: next to question 3, next, then Start Next Section. */
	static ActiveExamActivity finishSection(ActiveExamActivity q2) throws Exception {
		// The first section has three questions, so Next on question 3 opens "End of Section", and
		// its positive button starts section 2.
		click(q2, "Next");
		ActiveExamActivity q3 = follow(q2, ActiveExamActivity.class);
		click(q3, "Next");
		waitForDialog("End of Section");
		press(AlertDialog.BUTTON_POSITIVE);
		return follow(q3, ActiveExamActivity.class);
	}

	@Test
	public void changedAnswerIsStoredOnce() throws Exception {
		ActiveExamActivity q1 = startFirstExam(openExams(register(true, false)));
		option(q1, 0).performClick();
		option(q1, 2).performClick();
		// Picking the third option after the first replaces the stored answer, with "3", instead
		// of adding a second entry.
		assertEquals("3", q1.getAnswerForQuestion("501", "5011"));
		JSONObject exam = new JSONObject(BaseActivity.userSettings.getString("exam501", ""));
		assertEquals(1, exam.getJSONArray("answers").length());
	}

	@Test
	public void backAndNextAreDisabledAtTheEnds() throws Exception {
		ActiveExamActivity q1 = startFirstExam(openExams(register(true, false)));
		// Back is off on the first question of a section and Next is off on its last, which is
		// question 3 in section 1.
		assertFalse(q1.findViewById(R.active_exam_id.button_back).isEnabled());
		assertTrue(q1.findViewById(R.active_exam_id.button_next).isEnabled());
		click(q1, "Next");
		ActiveExamActivity q2 = follow(q1, ActiveExamActivity.class);
		assertTrue(q2.findViewById(R.active_exam_id.button_back).isEnabled());
		click(q2, "Next");
		ActiveExamActivity q3 = follow(q2, ActiveExamActivity.class);
		assertTrue(q3.findViewById(R.active_exam_id.button_back).isEnabled());
		assertFalse(q3.findViewById(R.active_exam_id.button_next).isEnabled());
	}

	@Test
	public void headerTurnsOrangeUnderHalfTheTimeAndRedUnderAQuarter() throws Exception {
		ActiveExamActivity q1 = startFirstExam(openExams(register(true, false)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// At 1 s elapsed the header still has its normal colour.
		assertEquals(0xFF0E91A1, headerColor(q1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		// 121 s elapsed leaves 119 s of the 240 s limit, just under half, so the header takes the
		// second colour.
		assertEquals(0xFFFF5500, headerColor(q1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// 181 s elapsed leaves 59 s, under a quarter, so the header takes the third colour and the
		// clock text starts with "00:00:5".
		assertEquals(0xFFFF0000, headerColor(q1));
		assertTrue(shows(q1, "00:00:5"));
	}

	@Test
	public void nextSectionStartsAtItsFirstQuestionWithItsOwnTime() throws Exception {
		ActiveExamActivity q1 = startFirstExam(openExams(register(true, false)));
		click(q1, "Next");
		ActiveExamActivity s2 = finishSection(follow(q1, ActiveExamActivity.class));
		assertEquals(2, ActiveExamActivity.section);
		assertEquals(1, ActiveExamActivity.question);
		// The second section gets its own two-minute limit, and Back is off again because its
		// question count restarts at 1.
		assertEquals(2 * 60 * 1000, ActiveExamActivity.timeLimit);
		assertTrue(shows(s2, "Question 1: The atomic number of carbon is?"));
		assertFalse(s2.findViewById(R.active_exam_id.button_back).isEnabled());
	}

	@Test
	public void failedSubmissionSaysWhyAndKeepsTheAnswers() throws Exception {
		ActiveExamActivity q1 = startFirstExam(openExams(register(true, false)));
		option(q1, 0).performClick();
		Field base = BaseActivity.class.getDeclaredField("BASE_URL");
		base.setAccessible(true);
		Object api = base.get(null);
		// Port 1 on localhost refuses the connection, so the submission fails. The field is
		// static, so the finally block restores it for later tests.
		base.set(null, "http://127.0.0.1:1/api/");
		try {
			// Back during an exam opens "Test Options", and its positive button submits.
			q1.onBackPressed();
			waitForDialog("Test Options");
			press(AlertDialog.BUTTON_POSITIVE);
			waitForDialog("Error");
		} finally {
			base.set(null, api);
		}
		// After a failed submission the exam screen stays open and the answer is kept.
		assertFalse(q1.isFinishing());
		assertEquals("1", q1.getAnswerForQuestion("501", "5011"));
	}

	@Test
	public void parsedGroupsKeepTheirPackagesThroughGarbageCollection() throws Exception {
		// org.json accepts unquoted keys and single quotes; setGroups returns the groups keyed by
		// group name.
		Group medical = BaseActivity.setGroups(new JSONArray(
				"[{groupid:'1',groupname:'Medical',uPackages:[{packageid:'11',packagename:'Medical Foundation'}]}]")).get("Medical");
		WeakReference<Object> probe = new WeakReference<Object>(new Object());
		// The loop ends once the weak reference to an unreachable object is cleared, which shows a
		// collection has run. The package name must still resolve afterwards.
		while (probe.get() != null)
			System.gc();
		assertEquals("Medical Foundation", medical.getPackageName("11"));
	}
}
