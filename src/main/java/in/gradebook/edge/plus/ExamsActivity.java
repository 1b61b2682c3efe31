/*
 * Lists the user's exams by package and routes a tap to start, review or resume. The requestType
 * field tells receivedResponse which reply it holds: 1 loads the groups and saves them, 3 loads
 * the exams of the package chosen in the action-bar list, 4 fetches a test's questions for
 * resuming, and 5 finishes a submission. The exam reply is kept in testJson so onItemClick can
 * find the tapped test by position. The chosen test sits in the test field, shared by the dialog
 * buttons, resumeExam and completeSubmitExam.
 */
package in.gradebook.edge.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	JSONArray groups;
	CustomPackageAdapter adapter;
	Spinner titleSpinner;
	/**
	 * Static, so the chosen package index outlives this instance; it indexes the rows of the
	 * adapter built in setGroups.
	 */
	static int currentPkg = 0;
	String testJson;
	JSONObject test;
	/**
	 * Set just before each makeRequest; receivedResponse reads it to decide how to parse and show
	 * the reply.
	 */
	int requestType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exams);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		titleSpinner = new Spinner(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (groups == null) {
			// Uses groups saved by an earlier type-1 reply if getData has them; otherwise fetches
			// them, and setGroups runs when that reply arrives.
			groups = (JSONArray) getData("groups");
			if (groups == null) {
				PARAM_URL = "usertests?sessionid="
						+ getData("sessionId");
				requestType = 1;
				makeRequest();
				return;
			}
		}
		setGroups();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Flattens the groups into one row per package, each row carrying its group's name and id so
	 * updateExamsList can build its query from the row alone. Example: groups with 2 and 3
	 * packages give 5 rows, and row index 2 is the first package of the second group.
	 */
	private void setGroups() {
		try {
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();

			for (int i = 0; i < groups.length(); i++) {
				JSONObject grp = groups.getJSONObject(i);
				JSONArray pkgs = grp.getJSONArray("uPackages");
				String grpId = grp.getString("groupid");
				String grpName = grp.getString("groupname");
				for (int j = 0; j < pkgs.length(); j++) {
					Map<String, String> datum = new HashMap<String, String>(2);
					JSONObject pkg = pkgs.getJSONObject(j);

					datum.put("groupName", grpName);
					datum.put("groupId", grpId);
					datum.put("packageName", pkg.getString("packagename"));
					datum.put("packageId", pkg.getString("packageid"));
					data.add(datum);
				}
			}

			adapter = new CustomPackageAdapter(this, data, 0, null, null);

			// Each selection stores its index in currentPkg and requests that package's exams;
			// within these files only this listener calls updateExamsList.
			getSupportActionBar().setListNavigationCallbacks(adapter,
					new ActionBar.OnNavigationListener() {
						@Override
						public boolean onNavigationItemSelected(
								int itemPosition, long itemId) {
							currentPkg = itemPosition;
							updateExamsList();
							return false;
						}
					});

			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the row at currentPkg, so that index must lie within the adapter's rows; the reply
	 * returns as request type 3.
	 */
	private void updateExamsList() {
		Map<String, String> datum = (HashMap<String, String>) adapter
				.getItem(currentPkg);
		PARAM_URL = "usertests?sessionid=" + getData("sessionId")
				+ "&groupid=" + datum.get("groupId") + "&packageid="
				+ datum.get("packageId");
		requestType = 3;
		makeRequest();
	}

	/**
	 * Each exam row shows status, name and a summary, e.g. numberofquestions 50 and time 60 give
	 * "Questions: 50 | Time: 60 min".
	 */
	private void setExamsList(JSONArray arr) {
		try {
			ListView listView = (ListView) findViewById(R.exams_id.exam_list);

			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject json = arr.getJSONObject(i);
				Map<String, String> datum = new HashMap<String, String>(2);

				// examStatus picks Resume Exam over Review, and Review over Start Exam.
				datum.put("Line_1", examStatus(json));
				datum.put("Line_2", json.getString("testname"));
				datum.put(
						"Line_3",
						String.format("Questions: %s | Time: %s min",
								json.getString("numberofquestions"),
								json.getString("time")));

				data.add(datum);
			}

			SimpleAdapter adapter = new SimpleAdapter(this, data,
					R.layout.list_item, new String[] { "Line_1", "Line_2",
							"Line_3" }, new int[] { R.list_item_id.text_status,
							R.list_item_id.text_title, R.list_item_id.text_desc });

			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			listView.setOnItemClickListener(this);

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

			// A type-5 reply is not parsed as JSON; completeSubmitExam ignores its body and just
			// opens the test's detail screen.
			if (requestType == 5) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						completeSubmitExam(responseString);
					}
				});
			} else {
				JSONObject jsn = new JSONObject(responseString);
				// Every other reply must be an object with an Array field, or the exception skips
				// all screen updates.
				final JSONArray arr = jsn.getJSONArray("Array");
				if (requestType == 1) {
					groups = arr;
					saveData("groups", groups);
				} else if (requestType == 4) {
					String testId = test.getString("testid");
					SharedPreferences.Editor editor = settings.edit();
					// Caching the questions under examquestions plus the test id lets a later tap
					// resume from storage without another request.
					editor.putString("examquestions" + testId, responseString);
					editor.commit();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (requestType == 1)
							setGroups();
						else if (requestType == 3) {
							setExamsList(arr);
							// Kept so onItemClick can map a list position back to that test's
							// JSON.
							testJson = responseString;
						} else if (requestType == 4) {
							resumeExam();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view,
			int position, long id) {
		try {
			JSONObject jsn = new JSONObject(testJson);
			final JSONArray arr = jsn.getJSONArray("Array");

			// A position beyond the parsed list leaves the tap with no effect.
			if (arr.length() > position) {
				test = arr.getJSONObject(position);
				// Three paths: no active exam and reviewable shows a choice dialog, no active exam
				// otherwise goes straight to the detail screen, and an active exam resumes,
				// fetching its questions first only when they are not cached.
				if (!hasActiveExam(test.getString("testid"))) {
					if (test.getString("canreview").equals("1")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setCancelable(true);
						builder.setTitle(test.getString("testname"));
						builder.setInverseBackgroundForced(true);
						builder.setPositiveButton("Start New",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										goToExamDetail(test);
									}
								});
						builder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.setNeutralButton("Review Exam",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											// ExamReviewActivity reads these statics in its
											// onCreate, so they must be set before changeActivity.
											ExamReviewActivity.testid = test
													.getString("testid");
											ExamReviewActivity.examTitle = test
													.getString("testname");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										changeActivity(ExamReviewActivity.class);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else
						goToExamDetail(test);
				} else {
					try {
						String testId = test.getString("testid");
						if (settings.contains("examquestions" + testId))
							resumeExam();
						else {
							requestType = 4;
							PARAM_URL = "testdetail?testid=" + testId;
							makeRequest();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns Start Exam when a key is missing, since the exception only prints.
	 */
	private String examStatus(JSONObject json) {
		String status = "Start Exam";
		try {
			if (hasActiveExam(json.getString("testid")))
				status = "Resume Exam";
			else if (json.getString("canreview").equals("1"))
				status = "Review";

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	private void completeSubmitExam(String resp) {
		goToExamDetail(test);
	}

	/**
	 * Hands the stored question and section position, the timer and the cached question JSON to
	 * ActiveExamActivity through its statics. The time limit is the current section's
	 * SectionTimeLimit in minutes turned into milliseconds, e.g. 30 gives 30 * 60 * 1000 =
	 * 1,800,000.
	 */
	private void resumeExam() {
		try {
			String testId = test.getString("testid");

			ActiveExamActivity.question = getQuestionNum(testId);
			ActiveExamActivity.section = getSectionNum(testId);
			ActiveExamActivity.millisecond = getTimer(testId);

			ActiveExamActivity.exam = test;
			ActiveExamActivity.activeExam = settings.getString(
					"examquestions" + testId, null);
			ActiveExamActivity.timeLimit = getSectionByOrderNumber(
					ActiveExamActivity.activeExam, ActiveExamActivity.section)
					.getLong("SectionTimeLimit") * 60 * 1000;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached whether or not the lookups above succeeded.
		changeActivity(ActiveExamActivity.class);
	}

	private void goToExamDetail(JSONObject test) {
		Intent intent = new Intent(getApplicationContext(),
				ExamDetailActivity.class);
		// The detail screen gets the test as JSON text under the testJson extra.
		intent.putExtra("testJson", test.toString());
		startActivity(intent);
		overridePendingTransition(R.animator.right_slide_in,
				R.animator.right_slide_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.exams_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the buy action is handled here; every other item falls through to the base class.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.menu_id.action_buy_exam:
			morePackage(null);
			handled = true;
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
}
