/*
 * Shows a test's description from the testJson extra and starts the test. Start fetches the
 * questions once, caching the response in settings under examquestions plus the test id, then asks
 * for confirmation. Confirming resets the stored exam record, loads the first section into
 * ActiveExamActivity's static fields and opens it.
 */
package in.gradebook.edge.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamDetailActivity extends BaseActivity {

	String testJson;
	/**
	 * Set when the exam starts, so onPause closes this screen rather than leaving it behind the
	 * exam.
	 */
	boolean isBackground = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		testJson = getIntent().getStringExtra("testJson");
		TextView tv = (TextView)findViewById(R.exam_detail_id.text_detail);
		try {
			JSONObject js = new JSONObject(testJson);
			if(js.has("DisplayMessage"))
				tv.setText(js.getString("DisplayMessage"));
			setTitle(js.getString("testname"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isBackground) {
            finish();
        }
	}
	
	public void cancel(View view){
		onBackPressed();
	}

	public void start(View view){
		try {
			String testId = new JSONObject(testJson).getString("testid");

			// A cached question set skips the network and goes straight to the confirm dialog.
			if(settings.contains("examquestions"+testId)){
				confirmStart();
			}
			else{
				PARAM_URL = "testdetail?testid=" + testId;
				makeRequest();
			}
		} catch (Exception e) {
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

			String testId = new JSONObject(testJson).getString("testid");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("examquestions" + testId, responseString);
			editor.commit();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					confirmStart();
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void confirmStart() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("Ready!!!");
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startExam();
			}
		});
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void startExam() {
		isBackground = true;
		try {
			JSONObject testObj = new JSONObject(testJson);
			String testId = testObj.getString("testid");
			// Overwrites any earlier record for this test, so answers and position start over.
			startExam(testId);
			ActiveExamActivity.question = 1;
			ActiveExamActivity.section = 1;
			ActiveExamActivity.exam = testObj;
			ActiveExamActivity.activeExam = settings.getString("examquestions" + testId, null);
			// The section time limit is converted from minutes to milliseconds; for example 30
			// gives 30 * 60 * 1000 = 1,800,000, used as both the remaining time and the limit.
			ActiveExamActivity.millisecond = BaseActivity.getSectionByOrderNumber(ActiveExamActivity.activeExam, ActiveExamActivity.section).getLong("SectionTimeLimit") * 60 * 1000;
			ActiveExamActivity.timeLimit = ActiveExamActivity.millisecond;
			changeActivity(ActiveExamActivity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
