/*
 * Shows a finished exam for review: the launcher must set the static testid and examTitle first,
 * onCreate builds a reviewtest query from them and the stored userId, and the JSON reply is turned
 * into views. Each section becomes a bold red heading and each of its questions is followed by a
 * disabled radio group, with the user's pick checked and red and the correct option green.
 */
package in.gradebook.edge.plus;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamReviewActivity extends BaseActivity {
	/**
	 * Static so the launching screen can set it before the activity starts; onCreate reads it
	 * once.
	 */
	static String testid;
	static String examTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_review);

		setTitle(examTitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		PARAM_URL = "reviewtest?testid=" + testid + "&userid="
				+ getData("userId");

		makeRequest();
	}

	/**
	 * Expects an object with a Sections array; a missing key throws JSONException, which is
	 * printed and stops the build, leaving the views added so far on screen.
	 */
	private void createGUI(String jsn) {
		try {
			LinearLayout ll = (LinearLayout) findViewById(R.exam_review_id.qa_list);
			JSONObject js = new JSONObject(jsn);
			JSONArray arr = js.getJSONArray("Sections");

			for (int i = 0; i < arr.length(); i++) {
				JSONObject section = arr.getJSONObject(i);
				JSONArray ques = section.getJSONArray("Questions");
				String sectionName = section.getString("SectionName");

				TextView tv = new TextView(this);
				tv.setText(sectionName);
				tv.setTextSize(22);
				tv.setTypeface(null, Typeface.BOLD);
				tv.setTextColor(0xffcc0000);

				ll.addView(tv);

				for (int j = 0; j < ques.length(); j++) {
					JSONObject question = ques.getJSONObject(j);

					String quesStr = question.getString("Question");
					String sNo = question.getString("SNo");

					TextView q = new TextView(this);
					q.setText(Html.fromHtml(sNo + ". " + quesStr));
					q.setTextSize(18);

					ll.addView(q);

					JSONArray options = question.getJSONArray("Options");
					String userChoice = question.getString("YourAnswer");
					String correctAns = question.getString("CorrectOption");
					RadioGroup rdg = new RadioGroup(this);
					rdg.setPadding(5, 0, 0, 10);

					for (int k = 0; k < options.length(); k++) {
						JSONObject opt = options.getJSONObject(k);
						RadioButton rb = new RadioButton(this);
						rb.setText(Html.fromHtml(opt.getString("value")));
						// The id match ignores case; when the user's pick is also correct, the
						// green set below overrides this red, so a right answer shows checked and
						// green.
						if (opt.getString("id").equalsIgnoreCase(userChoice)) {
							rb.setChecked(true);
							rb.setTextColor(0xffcc0000);
						}

						if (opt.getString("id").equalsIgnoreCase(correctAns)) {
							rb.setTextColor(0xff008000);
						}

						// Disabled so the review cannot alter the recorded answers.
						rb.setEnabled(false);
						rb.setTextSize(17);
						rdg.addView(rb);
					}
					ll.addView(rdg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void receivedResponse(HttpResponse response) {
		super.receivedResponse(response);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();

			final String responseString = out.toString();
			// createGUI adds views, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createGUI(responseString);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
