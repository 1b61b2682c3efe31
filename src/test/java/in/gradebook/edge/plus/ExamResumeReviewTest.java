/*
 * Covers pausing and resuming an exam, timing out its sections, and reviewing a submitted exam.
 * Each test registers a medical-only user and drives the first exam of the first package through
 * the helpers in ExamsTest. Progress is checked in two ways: through the static section, question
 * and millisecond fields of ActiveExamActivity, and through what the app saved, namely the JSON
 * under "exam501" in userSettings and the cached "examquestions501" entry in settings.
 */
package in.gradebook.edge.plus;

import static in.gradebook.edge.plus.ExamsTest.finishSection;
import static in.gradebook.edge.plus.ExamsTest.openExams;
import static in.gradebook.edge.plus.ExamsTest.option;
import static in.gradebook.edge.plus.ExamsTest.row;
import static in.gradebook.edge.plus.ExamsTest.startFirstExam;
import static in.gradebook.edge.plus.ExamsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class ExamResumeReviewTest extends AppTest {

	/** Answers question 2 of the first test, lets 30 s pass and pauses from the Submit dialog. */
	static MainActivity pauseAtQuestion2() throws Exception {
		MainActivity main = register(true, false);
		ActiveExamActivity q1 = startFirstExam(openExams(main));
		click(q1, "Next");
		final ActiveExamActivity q2 = follow(q1, ActiveExamActivity.class);
		option(q2, 2).performClick();
		// Advancing the looper clock by 30 s lets the exam's timer run for that long before the
		// pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		click(q2, "Submit");
		waitForDialog("End of Section");
		// The neutral button of "End of Section" is the one that pauses; the exam screen must
		// finish so that Exams can later offer to resume.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(q2.isFinishing());
		return main;
	}

	static void assertResumedAtQuestion2(ExamsActivity exams) throws Exception {
		final ActiveExamActivity resumed = follow(exams, ActiveExamActivity.class);
		assertEquals(1, ActiveExamActivity.section);
		assertEquals(2, ActiveExamActivity.question);
		// The first section allows 240000 ms, so 30 s used leaves 210000. The lower bound leaves
		// 10 s of slack for time that passes during the other steps.
		assertTrue(ActiveExamActivity.millisecond <= 210000 && ActiveExamActivity.millisecond > 200000);
		assertTrue(shows(resumed, "Question 2: Name the cell shown."));
		assertTrue(option(resumed, 2).isChecked());
	}

	@Test
	public void pausedExamIsKeptAndResumesWhereItStopped() throws Exception {
		MainActivity main = pauseAtQuestion2();
		// Only question 2 was answered, so the saved exam holds one answer and a question number
		// of 2.
		JSONObject stored = new JSONObject(BaseActivity.userSettings.getString("exam501", ""));
		assertEquals(2, stored.getInt("quesNum"));
		assertEquals(1, stored.getJSONArray("answers").length());
		ExamsActivity exams = openExams(main);
		assertEquals("Resume Exam", row(exams, 0).get("Line_1"));
		tap(exams, 0);
		assertResumedAtQuestion2(exams);
	}

	@Test
	public void resumeFetchesTheQuestionsWhenNotCached() throws Exception {
		MainActivity main = pauseAtQuestion2();
		// commit writes synchronously, so the resume below finds no cached questions and has to
		// fetch them again.
		BaseActivity.settings.edit().remove("examquestions501").commit();
		final ExamsActivity exams = openExams(main);
		tap(exams, 0);
		// The fetch is asynchronous, so the exam screen is started only after its reply arrives.
		waitFor(() -> shadowOf(exams).peekNextStartedActivity() != null);
		assertTrue(BaseActivity.settings.contains("examquestions501"));
		assertResumedAtQuestion2(exams);
	}

	@Test
	public void timeoutMovesToTheNextSectionThenFinishes() throws Exception {
		MainActivity main = register(true, false);
		ActiveExamActivity q1 = startFirstExam(openExams(main));
		// Four minutes uses up the whole first section, so the timer fires its timeout dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		// Pressing back on the timeout dialog must not dismiss it; the next line checks that it is
		// still showing.
		waitForDialog("Timeout!!!").onBackPressed();
		assertTrue(dialog().isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		final ActiveExamActivity s2 = follow(q1, ActiveExamActivity.class);
		assertTrue(shows(s2, "Chemistry"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitForDialog("Timeout!!!").onBackPressed();
		assertTrue(dialog().isShowing());
		// In the last section the timeout's positive button reads "Finish" rather than moving on
		// to another section.
		assertEquals("Finish", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> s2.isFinishing());
		assertEquals("Review", row(openExams(main), 0).get("Line_1"));
	}

	@Test
	public void reviewShowsYourPickRedAndTheCorrectOptionGreen() throws Exception {
		MainActivity main = register(true, false);
		ActiveExamActivity q1 = startFirstExam(openExams(main));
		// The first option is picked here; in the review it should show as your pick, and the
		// second option as the correct one.
		option(q1, 0).performClick();
		click(q1, "Next");
		ActiveExamActivity s2 = finishSection(follow(q1, ActiveExamActivity.class));
		click(s2, "Submit");
		waitForDialog("Exam options");
		press(AlertDialog.BUTTON_POSITIVE);
		ExamsActivity exams = openExams(main);
		tap(exams, 0);
		// Tapping a submitted exam opens a dialog titled with the exam's name, and its neutral
		// button leads to the review.
		waitForDialog("Medical Mock Test 1");
		press(AlertDialog.BUTTON_NEUTRAL);
		final ExamReviewActivity review = follow(exams, ExamReviewActivity.class);
		final LinearLayout qa = (LinearLayout) review.findViewById(R.exam_review_id.qa_list);
		// The review list is filled after a reply, so the test waits for the first child.
		waitFor(() -> qa.getChildCount() > 0);
		// The review list holds, in order, the section title, the numbered question text, then a
		// RadioGroup of that question's options.
		assertEquals("Biology", ((TextView) qa.getChildAt(0)).getText().toString());
		assertEquals("1. Which organelle makes ATP?", ((TextView) qa.getChildAt(1)).getText().toString());
		RadioGroup options = (RadioGroup) qa.getChildAt(2);
		RadioButton yours = (RadioButton) options.getChildAt(0), correct = (RadioButton) options.getChildAt(1);
		assertTrue(yours.isChecked());
		// The two colours are the ones the flash screen also uses for a wrong pick and for the
		// correct option.
		assertEquals(0xffcc0000, yours.getCurrentTextColor());
		assertEquals(0xff008000, correct.getCurrentTextColor());
		assertFalse(yours.isEnabled() || correct.isEnabled());
		assertTrue(shows(review, "Chemistry"));
	}
}
