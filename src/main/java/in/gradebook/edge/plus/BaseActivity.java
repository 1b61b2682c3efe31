/*
 * Shared base for the app's screens. It keeps login data in a process-wide map, sends HTTP GET
 * requests on a worker thread, and stores each exam in progress as a JSON string in per-user
 * preferences. Subclasses set PARAM_URL, call makeRequest, and override receivedResponse or
 * errorInRequest, calling super first so the progress dialog is dismissed; both callbacks run on
 * the worker thread. setLoginData must run before any exam method, since it creates userSettings.
 * Each exam record sits under "exam" plus the test id and is read, changed and written back whole
 * by the get/set pairs.
 */
package in.gradebook.edge.plus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends ActionBarActivity {

	/**
	 * Path and query that makeRequest appends to BASE_URL, or the whole URL when isAPI is false;
	 * set it before each request.
	 */
	protected String PARAM_URL;
	protected boolean isAPI = true;
	/**
	 * Created by makeRequest and dismissed by the base response callbacks; each request replaces
	 * it with a new dialog.
	 */
	protected ProgressDialog mDialog;
	/**
	 * Maps a currency code to its symbol; initCurrency fills it once and the package adapter reads
	 * it for price labels.
	 */
	public static Map<String, String> currencies;
	/**
	 * Static, so values saved by one screen are visible to every other screen for the life of the
	 * process; saveData or getData creates it lazily.
	 */
	private static HashMap<String, Object> dataMap;
	/**
	 * Taken from the edgeplus.api system property when that is set, else the built-in default.
	 */
	private static String BASE_URL = System.getProperty("edgeplus.api", "http://service.example/api/");
	/**
	 * Default preferences, bound on the first onCreate of any subclass; they hold the remembered
	 * username and cached test details.
	 */
	protected static SharedPreferences settings;
	/**
	 * Per-user preferences named from the user id plus PREFS_NAME; null until setLoginData runs,
	 * so every exam method depends on a prior login.
	 */
	protected static SharedPreferences userSettings;

	public static final String PREFS_NAME = "EdgePlusFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static and guarded, so only the first activity created in the process binds it.
		if (settings == null) {
			settings = PreferenceManager.getDefaultSharedPreferences(this);
		}

		getWindow().getDecorView().setBackgroundColor(Color.WHITE);

		initCurrency();
	}

	private void initCurrency() {
		// Only the first call fills the map; later activities reuse it.
		if (currencies == null) {
			currencies = new HashMap<String,String>(2);
			currencies.put("INR","\u20b9");
			currencies.put("USD","$");
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	public void morePackage(View v) {
		changeActivity(MorePackageActivity.class);
	}

	public void likeFacebook() {
		changeActivity(FacebookActivity.class);
	}

	@Override
	public void onBackPressed() {
		// Calling overridePendingTransition right after finish sets the animation used for this
		// exit.
		finish();
		overridePendingTransition(R.animator.right_slide_in2,
				R.animator.right_slide_out2);
	}

	protected void saveData(String name, Object data) {
		if (dataMap == null) {
			dataMap = new HashMap<String, Object>();
		}
		dataMap.put(name, data);
	}

	protected Object getData(String name) {
		if (dataMap == null) {
			dataMap = new HashMap<String, Object>();
		}
		// An absent key yields null, the same as a key stored with a null value.
		if (dataMap.containsKey(name)) {
			return dataMap.get(name);
		}
		return null;
	}

	protected void changeActivity(Class<?> c) {
		// The slide animation must be set right after startActivity to apply to this switch.
		Intent i = new Intent(getApplicationContext(), c);
		startActivity(i);
		overridePendingTransition(R.animator.right_slide_in,
				R.animator.right_slide_out);
	}

	protected void makeRequest() {
		// The request runs off the UI thread, so receivedResponse and errorInRequest are called on
		// this worker thread.
		Thread thr = new Thread() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				// Example: with isAPI true and PARAM_URL "testdetail?testid=7", the request goes
				// to BASE_URL followed by that path.
				String url = (isAPI ? BASE_URL : "") + PARAM_URL;
				try {
					HttpGet respGet = new HttpGet(url);
					HttpResponse response = httpclient.execute(respGet);
					StatusLine statusLine = response.getStatusLine();
					// Only status 200 counts as success; any other status hands the response to
					// errorInRequest so its body is shown.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						receivedResponse(response);
					} else {
						errorInRequest(response);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					errorInRequest(null);
				} catch (IOException e) {
					e.printStackTrace();
					errorInRequest(null);
				}
			}
		};

		// The non-cancelable dialog appears before the thread starts, so the user can't act until
		// a callback dismisses it.
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Please wait...");
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();

		thr.start();
	}

	/**
	 * Subclasses override this to read the body and must call super to dismiss the progress
	 * dialog.
	 */
	protected void receivedResponse(HttpResponse response) {
		mDialog.dismiss();
	}

	protected void errorInRequest(HttpResponse response) {
		mDialog.dismiss();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// With a null response nothing is written, and the fixed message is used instead of
			// the body.
			if (response != null)
				response.getEntity().writeTo(out);
			out.close();
			final String responseString = (response == null) ? "Could not reach the server. Please check your connection and try again." : out.toString();
			// This may be called from the worker thread, so the alert is built and shown on the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
					builder.setCancelable(true);
					builder.setTitle("Error");
					builder.setMessage(responseString);
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each login field that is present into the shared data map under a lower-camel key and
	 * skips absent ones; Groups is kept as a JSONArray and every other field as a string.
	 */
	protected void setLoginData(JSONObject js) {
		try {
			if (js.has("Session"))
				saveData("sessionId", js.getString("Session"));
			if (js.has("userID"))
				saveData("userId", js.getString("userID"));
			if (js.has("LoginID"))
				saveData("loginId", js.getString("LoginID"));
			if (js.has("Name"))
				saveData("name", js.getString("Name"));
			if (js.has("HasDashboardData"))
				saveData("hasDashboardData", js.getString("HasDashboardData"));
			if (js.has("CorrectQuestions"))
				saveData("correctQuestions", js.getString("CorrectQuestions"));
			if (js.has("WrongQuestions"))
				saveData("wrongQuestions", js.getString("WrongQuestions"));
			if (js.has("SkippedQuestions"))
				saveData("skippedQuestions", js.getString("SkippedQuestions"));
			if (js.has("Groups"))
				saveData("groups", js.getJSONArray("Groups"));
			if (js.has("PercentTestCompleteImage"))
				saveData("testCompleteChart",
						js.getString("PercentTestCompleteImage"));

			// Set even when some fields were absent.
			saveData("isLoggedIn", "Y");

			Editor editor = settings.edit();
			// Stores the login id as the remembered username; it is null if LoginID was absent.
			editor.putString("username", (String) getData("loginId"));
			editor.commit();

			// Created only on the first login in the process and named from the user id, so js
			// needs userID; without it the exception is caught and userSettings stays null.
			if(userSettings == null)
				userSettings = this.getSharedPreferences(getData("userId").toString() + "_" + PREFS_NAME, Context.MODE_PRIVATE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a map from group name to Group, each holding a map from package id to package name. A
	 * duplicate group name keeps the later group. On a parse error the groups read so far are
	 * returned.
	 */
	protected static WeakHashMap<String, Group> setGroups(JSONArray arr) {
		WeakHashMap<String, Group> grps = null;
		try {
			grps = new WeakHashMap<String, Group>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject grp = arr.getJSONObject(i);
				JSONArray pkgs = grp.getJSONArray("uPackages");
				Group g = new Group();
				g.setGroupId(grp.getString("groupid"));
				g.setGroupName(grp.getString("groupname"));
				HashMap<String, String> pkg = new HashMap<String, String>();
				for (int j = 0; j < pkgs.length(); j++) {
					JSONObject pkge = pkgs.getJSONObject(j);
					pkg.put(pkge.getString("packageid"),
							pkge.getString("packagename"));
				}
				g.setPackages(pkg);
				grps.put(g.getGroupName(), g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grps;
	}

	/**
	 * True once startExam has written a record for this test.
	 */
	protected boolean hasActiveExam(String testid){
		String test = userSettings.getString("exam" + testid, null);
		return (test != null);
	}

	/**
	 * Parses the whole test JSON on each call and returns the first section whose
	 * SectionOrderNumber equals onum, so onum is the stored order number, not an array index;
	 * returns null when none match or parsing fails.
	 */
	public static JSONObject getSectionByOrderNumber(String testjson, int onum){
		try {
			JSONObject test = new JSONObject(testjson);
			JSONArray arr = test.getJSONArray("Sections");
			if(arr.length() == 0)
				return null;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject section = arr.getJSONObject(i);
				if(section.getInt("SectionOrderNumber") == onum)
					return section;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same search over the section's Questions, matching SNo; a null section gives null.
	 */
	public static JSONObject getQuestionByOrderNumber(JSONObject section, int qnum){
		if(section == null)
			return null;
		try {
			JSONArray arr = section.getJSONArray("Questions");
			if(arr.length() == 0)
				return null;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject question = arr.getJSONObject(i);
				if(question.getInt("SNo") == qnum)
					return question;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean hasQuestion(JSONObject section, int qnum){
		JSONObject question = getQuestionByOrderNumber(section, qnum);
		return (question != null);
	}

	public static boolean hasSection(String json, int onum){
		JSONObject section = getSectionByOrderNumber(json, onum);
		return (section != null);		
	}

	/**
	 * Matches question ids case-insensitively; returns null when the record can't be read, has no
	 * answers, or has none for this question.
	 */
	protected String getAnswerForQuestion(String testid, String questionid) {
		try {
			JSONObject js = new JSONObject(userSettings.getString("exam" + testid, ""));
			JSONArray arr = js.getJSONArray("answers");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject ans = arr.getJSONObject(i);
				String quesId = ans.getString("quesId");
				if(quesId.equalsIgnoreCase(questionid)){
					return ans.getString("choice");
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Drops the first earlier answer that matches case-insensitively and appends the new one, so
	 * the array keeps answers in the order they were last set.
	 */
	protected void setAnswerForQuestion(String testid, String questionid, String answer) {
		try {
			JSONObject js = new JSONObject(userSettings.getString("exam" + testid, ""));
			JSONArray arr = new JSONArray();
			if(js.has("answers")){
				arr = js.getJSONArray("answers");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject ans = arr.getJSONObject(i);
					String quesId = ans.getString("quesId");
					if(quesId.equalsIgnoreCase(questionid)){
						arr.remove(i);
						break;
					}
				}
			}

			JSONObject ans = new JSONObject();
			ans.put("quesId", questionid);
			ans.put("choice", answer);
			arr.put(ans);
			js.put("answers", arr);
			// commit writes synchronously, so the record is saved before the method returns.
			Editor editor = userSettings.edit();
			editor.putString("exam" + testid, js.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to 1 when the record can't be read or has no quesNum, so a fresh exam starts at the
	 * first question.
	 */
	protected int getQuestionNum(String testid) {
		try {
			JSONObject js = new JSONObject(userSettings.getString("exam" + testid, ""));
			if(js.has("quesNum"))
				return js.getInt("quesNum");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Rewrites the whole record with only quesNum changed; answers, start and the other fields are
	 * kept.
	 */
	protected void setQuestionNum(String testid, int questionnum) {
		try {
			JSONObject js = new JSONObject(userSettings.getString("exam" + testid, ""));
			if(js.has("quesNum"))
				js.remove("quesNum");
			js.put("quesNum",questionnum);
			Editor editor = userSettings.edit();
			editor.putString("exam" + testid, js.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same default of 1 as getQuestionNum, here for the section number.
	 */
	protected int getSectionNum(String testid) {
		try {
			JSONObject js = new JSONObject(userSettings.getString("exam" + testid, ""));
			if(js.has("sectionNum"))
				return js.getInt("sectionNum");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 1;
	}

	protected void setSectionNum(String testid, int sectionnum) {
		try {
			JSONObject js = new JSONObject(userSettings.getString("exam" + testid, ""));
			if(js.has("sectionNum"))
				js.remove("sectionNum");

			js.put("sectionNum",sectionnum);
			Editor editor = userSettings.edit();
			editor.putString("exam" + testid, js.toString());
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 when no timer is stored, like the other getters.
	 */
	protected long getTimer(String testid) {
		try {
			JSONObject js = new JSONObject(userSettings.getString("exam" + testid, ""));
			if(js.has("timer"))
				return js.getLong("timer");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 1;
	}

	protected void setTimer(String testid, long timer) {
		try {
			JSONObject js = new JSONObject(userSettings.getString("exam" + testid, ""));
			if(js.has("timer"))
				js.remove("timer");
			js.put("timer",timer);
			Editor editor = userSettings.edit();
			editor.putString("exam" + testid, js.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a fresh record holding only the start day as year/month/day, so any earlier answers,
	 * position or timer for this test are dropped.
	 */
	protected void startExam(String id) {
		JSONObject js = new JSONObject();
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date();
		try {
			js.put("start", dateFormat.format(date));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Editor editor = userSettings.edit();
		editor.putString("exam" + id, js.toString());
		editor.commit();
	}

	/**
	 * Builds the submit query from the stored record and sends it through makeRequest. Example:
	 * answers q1 to A and q2 to C give &questions=q1,q2&answers=A,C, in the order the answers were
	 * last set.
	 */
	protected void submitExam(String testid) {
		PARAM_URL = String.format("submittest?testid=%s&userid=%s", testid, getData("userId"));
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date();
		PARAM_URL += "&timefinished=" + dateFormat.format(date);
		try {
			String questions = "&questions=";
			String answers = "&answers=";

			JSONObject exam = new JSONObject(userSettings.getString("exam" + testid, ""));
			if(exam.has("answers")){
				JSONArray ans = exam.getJSONArray("answers");
				for (int i = 0; i < ans.length(); i++) {
					JSONObject js = ans.getJSONObject(i);
					// A comma goes before every entry except the first.
					String s = (i==0) ? "" : ",";
					questions += (s + js.getString("quesId"));
					answers += (s + js.getString("choice"));
				}
			}
			PARAM_URL += questions + answers;
			// Needs the start date written by startExam; if it is missing the exception is caught
			// and no request is sent.
			PARAM_URL += "&timestarted=" + exam.getString("start");

			makeRequest();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the URL on the calling thread and decodes the stream into a Drawable, with src_name
	 * passed as its source name.
	 */
	protected Drawable drawableFromUrl(String url, String src_name) throws MalformedURLException, IOException {
		return Drawable.createFromStream(((InputStream)new URL(url).getContent()), src_name);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics records each period the screen is
		// visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Only the action bar home item is handled here, and it acts like the back key.
		switch(item.getItemId()){
		default:
			result = super.onOptionsItemSelected(item);
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		}

		return result;
	}
}
