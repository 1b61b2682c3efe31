/*
 * Shows flash questions in three tabs: one question in detail with its options, stats and
 * comments; a searchable list of all questions; and a form for asking a new one. Every server
 * action sets the inherited PARAM_URL, isAPI and requestType fields, then calls makeRequest.
 * receivedResponse branches on requestType: type 2 is handled as image bytes, type 3 caches the
 * group, subject and topic tree in userSettings and fills the spinners, and every other type
 * rebuilds the screen by passing the returned question list JSON to createGUI. The last list JSON
 * is kept in a static field, and questionId picks which entry of it gets the detailed view.
 */
package in.gradebook.edge.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the item-click listener so that taps in the list and the Previous/Next buttons both
 * go through onItemClick.
 */
public class FlashQuestionsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	TabHost tabHost;
	
	/**
	 * Tag that receivedResponse reads to tell which kind of reply arrived: 1 for question-list
	 * actions, 2 for image bytes, 3 for the question groups and 4 for a newly asked question.
	 */
	int requestType;
	SimpleAdapter listAdapter;
	/**
	 * Last question list JSON that parsed. It is static so that it outlives this activity
	 * instance, which lets onCreate redraw from it without a fetch and lets onItemClick switch
	 * questions without a request.
	 */
	static String list;
	/**
	 * FQID of the question drawn in the Question tab; null until the first createGUI, which
	 * defaults it to the first entry.
	 */
	String questionId;
	/**
	 * FQIDs in the order the server sent them; an index here is what Previous/Next and a
	 * null-parent onItemClick use.
	 */
	String[] questions;
	/**
	 * Subject ids, parallel to the subject spinner entries, so that a spinner position maps to the
	 * id askQuestion sends.
	 */
	String[] subjectsArray;
	/**
	 * Topic ids, parallel to the topic spinner entries in the same way as subjectsArray.
	 */
	String[] topicsArray;
	boolean isBackground;
	/**
	 * View id that receivedResponse looks up to find the ImageView that receives a decoded bitmap.
	 */
	int IMAGE_ID = 299;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash_questions);
		setTitle("Flash Questions");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// setup() must be called before addTab when a TabHost is found with findViewById rather
		// than hosted by a TabActivity.
		tabHost = (TabHost) findViewById(R.flash_questions_id.tabhost);
		tabHost.setup();
		
		// The tag strings matter: onItemClick switches back to the detail view with the "Question"
		// tag.
		TabHost.TabSpec questionSpec = tabHost.newTabSpec("Question");
		questionSpec.setContent(R.flash_questions_id.tab_question);
		questionSpec.setIndicator("Question");

		TabHost.TabSpec allSpec = tabHost.newTabSpec("All");
		allSpec.setIndicator("All Questions");
		allSpec.setContent(R.flash_questions_id.tab_more);

		TabHost.TabSpec askSpec = tabHost.newTabSpec("Ask");
		askSpec.setIndicator("Ask Question");
		askSpec.setContent(R.flash_questions_id.tab_create);

		tabHost.addTab(questionSpec);
		tabHost.addTab(allSpec);
		tabHost.addTab(askSpec);
		
		FlashQuestionsActivity.setTabColor(tabHost);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				FlashQuestionsActivity.setTabColor(tabHost);
			}
		});

		// With a cached list the screen is redrawn at once; otherwise the user's list is requested
		// as type 1, and receivedResponse hands the reply to createGUI.
		if (FlashQuestionsActivity.list == null) {
			PARAM_URL = "flashquestion?userid=" + getData("userId");
	    	isAPI = true;
			requestType = 1;
			makeRequest();
		}
		else
			createGUI(FlashQuestionsActivity.list);
	}
	
	public static void setTabColor(TabHost tabhost) {
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
		} 
	}
	
	/**
	 * When isBackground is true, the activity finishes as soon as it is paused rather than being
	 * kept.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isBackground)
			finish();
	}

	/**
	 * Parses the list JSON and fills the All Questions adapter with one row per entry, but builds
	 * the detailed Question tab only for the entry whose FQID matches questionId. Any exception,
	 * such as a missing key, is printed and leaves whatever views were already added. Because the
	 * static list is stored only after the FlashQuestionList array parses, a reply without that
	 * array never replaces the cache.
	 */
	private void createGUI(String json) {
		try {
			LinearLayout ll = (LinearLayout) findViewById(R.flash_questions_id.list_question);
			// createGUI runs again after every action and every change of question, so the
			// previous detail views are cleared first.
			ll.removeAllViews();
			JSONObject js = new JSONObject(json);
			JSONArray arr = js.getJSONArray("FlashQuestionList");
			FlashQuestionsActivity.list = json;
			
			ListView listView = (ListView) findViewById(R.flash_questions_id.list_questions);
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			// Reallocated on each call, so its length always equals the size of the latest list.
			questions = new String[arr.length()];
			
			for (int i=0; i<arr.length(); i++) {
				JSONObject fq = arr.getJSONObject(i);
				final String quesId = fq.getString("FQID");
				
				// On the first call questionId is null, so the first FQID is chosen; for a list
				// [A, B, C], A is shown.
				if (questionId == null)
					questionId = quesId;
				
				questions[i] = quesId;
				
				// The keys must match the "from" array of the SimpleAdapter below; questionIdLine
				// carries the FQID so that onItemClick can recover it from a filtered list.
				Map<String, String> datum = new HashMap<String, String>(2);
		        datum.put("subjectLine", String.format("%s | %s", fq.getString("Subject"), fq.getString("Topic")));
		        datum.put("questionLine", fq.getString("Question"));
		        datum.put("infoLine", String.format("Asked by: %s | Likes: %s", fq.getString("CreatedBy"), fq.getString("Likes")));
		        datum.put("questionIdLine", quesId);
		        data.add(datum);
				
				// Case-insensitive match; only this one entry gets the detailed views built below.
				if (questionId.equalsIgnoreCase(quesId)) {
					TextView subj = new TextView(this);
					subj.setText(fq.getString("Subject") + " | " + fq.getString("Topic"));
					subj.setTextColor(0xffcc0000);
					
					ll.addView(subj);
					
					LinearLayout likes = new LinearLayout(this);
					likes.setOrientation(LinearLayout.HORIZONTAL);
					
					Button likeBtn = new Button(this);
					likeBtn.setText("Likes: "+fq.getString("Likes"));
					likes.addView(likeBtn);
					
					likeBtn.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			               FlashQuestionsActivity.this.likeFQ();
			            }
			          });
					
					if (fq.getInt("CanLike") != 0)
						likeBtn.setEnabled(false);
					
					ll.addView(likes);
				
					TextView ques = new TextView(this);
					ques.setText(fq.getString("Question"));
					ques.setTextSize(20);
					ques.setPadding(0, 10, 0, 20);
					ques.setTextColor(0xff000000);
					
					ll.addView(ques);
					
					RadioGroup rdg = new RadioGroup(this);					
					final String yourAns = fq.getString("YourAnswer");
					final String correctAns = fq.getString("CorrectOption");
					// A YourAnswer of "0" means not yet answered; any other value is the id of the
					// option the user picked.
					boolean hasAnswered = false;
					if (!yourAns.equalsIgnoreCase("0"))
						hasAnswered = true;
					
					JSONArray options = fq.getJSONArray("Options");
					for (int j=0; j<options.length(); j++) {
						JSONObject opt = options.getJSONObject(j);
						RadioButton rb = new RadioButton(this);
						
						final String optVal = opt.getString("value");
						rb.setText(optVal);
						
						final String optId = opt.getString("id");
						
						// After answering, the user's pick is red and checked, and the correct
						// option is green. When the pick is correct, both branches hit the same
						// button and the later green colour wins; for example, YourAnswer "2" with
						// CorrectOption "2" gives a green, checked button.
						if (hasAnswered && optId.equalsIgnoreCase(yourAns)) {
							rb.setTextColor(0xffcc0000);
							rb.setChecked(true);
						}
						if (hasAnswered && optId.equalsIgnoreCase(correctAns)) {
							rb.setTextColor(0xff008000);
						}
						if (hasAnswered) {
							rb.setEnabled(false);
						}
						
						// Only unanswered questions get click handlers, and each choice is
						// confirmed in a dialog before the fqid and the option id are sent.
						if (!hasAnswered) {
							rb.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
									AlertDialog.Builder builder= new AlertDialog.Builder(FlashQuestionsActivity.this);
								    builder.setCancelable(true);
								    
								    builder.setTitle("Submit Answer");
									builder.setMessage("Are you sure you want to submit '" + optVal + "' as your answer?");
									builder.setInverseBackgroundForced(true);
									builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int which) {
							               dialog.dismiss();
							               
							               try {
							            	   // Sent as type 1, so the reply goes through
							            	   // createGUI, which redraws the question as answered
							            	   // with its explanation.
							            	   PARAM_URL = "flashquestion?userid=" + getData("userId");
							            	   PARAM_URL += "&fqid="+quesId;
							            	   PARAM_URL += "&answer="+optId;
										   		
											   	requestType = 1;
										    	isAPI = true;
										    	makeRequest();
											} catch (Exception e) {
												e.printStackTrace();
											}
							            }
							          });
									builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int which) {
							            	// Cancel unchecks the option so that no answer looks
							            	// chosen when nothing was sent.
							            	rb.setChecked(false);
							               dialog.dismiss();
							            }
							          });
									
									AlertDialog alert = builder.create();
									alert.show();
					            }
					          });
						}

						rdg.addView(rb);
					}
					
					ll.addView(rdg);
					
					// This one LayoutParams object is applied to the navigation row and to every
					// comment block below.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 20, 0, 10);
					
					LinearLayout nextPrev = new LinearLayout(FlashQuestionsActivity.this);
					nextPrev.setOrientation(LinearLayout.HORIZONTAL);
					nextPrev.setLayoutParams(layoutParams);
					
					Button prevBtn = new Button(FlashQuestionsActivity.this);
					prevBtn.setText("Previous Question");
					
					LinearLayout.LayoutParams paramsPrevBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					paramsPrevBtn.gravity = Gravity.TOP | Gravity.LEFT;
					// Equal weights of 0.5 split the row evenly between the two buttons.
					paramsPrevBtn.weight = 0.5f;
					prevBtn.setLayoutParams(paramsPrevBtn);
					
					nextPrev.addView(prevBtn);
					
					prevBtn.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			              // The index is looked up from questionId at click time, and onItemClick
			              // with a null parent indexes questions directly. With questions [A, B,
			              // C] and B shown, the index is 1, so Previous opens position 0.
			              int index = Arrays.asList(questions).indexOf(questionId);
			              if ((index-1) >= 0)
				          	onItemClick(null, null, index-1, 0);
			            }
			          });
					
					Button nextBtn = new Button(FlashQuestionsActivity.this);
					nextBtn.setText("Next Question");
					
					LinearLayout.LayoutParams paramsNextBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					paramsNextBtn.gravity = Gravity.TOP | Gravity.RIGHT;
					paramsNextBtn.weight = 0.5f;
					nextBtn.setLayoutParams(paramsNextBtn);
					
					nextPrev.addView(nextBtn);
					
					nextBtn.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
				              // Same lookup as for Previous; with [A, B, C] and B shown, Next
				              // opens position 2 because 2 is below the length of 3.
				              int index = Arrays.asList(questions).indexOf(questionId);
					            if ((index+1) < questions.length)
						            onItemClick(null, null, index+1, 0);
			            }
			          });
					
					// The buttons are disabled at the ends: index 0 disables Previous, and with
					// three questions index 2 disables Next. A single question disables both.
					int index = Arrays.asList(questions).indexOf(questionId);
					if ((index+1) >= questions.length)
						nextBtn.setEnabled(false);
					
					if ((index-1) < 0)
						prevBtn.setEnabled(false);
					
					// Explanation, attempt count and stats image are shown only once the question
					// has been answered.
					if (hasAnswered) {
						TextView expl = new TextView(this);
						expl.setText("Explanation: " + fq.getString("Explanation"));
						expl.setTextSize(18);
						expl.setPadding(0, 20, 0, 0);
						expl.setTextColor(0xff555555);
						
						ll.addView(expl);
						
						TextView attempts = new TextView(this);
						attempts.setText("Total Attempts: " + fq.getString("TotalAttempts"));
						attempts.setTextSize(18);
						attempts.setPadding(0, 10, 0, 10);
						attempts.setTextColor(0xffcc0000);
						
						ll.addView(attempts);
						
						final ImageView img = new ImageView(this);
						ll.addView(img);
						// The navigation row is added after the image so that it sits below the
						// stats.
						ll.addView(nextPrev);
						// The image URL rides on the view's tag with each '|' replaced by %7C, its
						// percent-encoding, before the view is passed to ImageDownloader.
						img.setTag(fq.getString("StatsImage").replaceAll(Pattern.quote("|"), "%7C"));
						
						new ImageDownloader().execute(img);
					}
					else {
						ll.addView(nextPrev);
					}
					
					// The group tree is fetched only when nothing is cached in userSettings;
					// otherwise the spinners are built from the cache.
					if (userSettings.getString("question_groups", null) == null) {
						PARAM_URL = "flashquestion?sessionid="+getData("sessionId");
						isAPI = true;
						requestType = 3;
						makeRequest();
					}
					else
						createGroups();
					
					// A Comments heading and blocks appear only when the array is non-empty; the
					// Add Comment section below is always added.
					JSONArray comments = fq.getJSONArray("Comments");
					if (comments.length() != 0) {
						TextView commentsTitle = new TextView(this);
						commentsTitle.setText("Comments");
						commentsTitle.setPadding(0, 10, 0, 0);
						commentsTitle.setTextSize(18);
						commentsTitle.setTextColor(0xffcc0000);
						
						ll.addView(commentsTitle);
						
						for (int k=0; k<comments.length(); k++) {
							LinearLayout cmtLayout = new LinearLayout(this);
							cmtLayout.setOrientation(LinearLayout.VERTICAL);
							cmtLayout.setLayoutParams(layoutParams);
							cmtLayout.setBackgroundColor(0xffeeeeee);
							
							JSONObject comment = comments.getJSONObject(k);
							
							TextView cmtLine = new TextView(this);
							cmtLine.setText("By " + comment.getString("UserName") + " | " + comment.getString("AddedOn"));
							cmtLine.setTextSize(12);
							cmtLine.setPadding(0, 0, 0, 0);
							cmtLine.setTextColor(0xff888888);
							
							cmtLayout.addView(cmtLine);
							
							TextView cmt = new TextView(this);
							cmt.setText(comment.getString("Comment"));
							cmt.setTextSize(15);
							cmt.setTextColor(0xff000000);
							cmt.setPadding(0, 0, 0, 10);
							
							cmtLayout.addView(cmt);
							
							LinearLayout likesDel = new LinearLayout(this);
							likesDel.setOrientation(LinearLayout.HORIZONTAL);
							
							cmtLayout.addView(likesDel);
							
							Button likeCBtn = new Button(this);
							likeCBtn.setText("Likes: " + comment.getString("Likes"));
							likesDel.addView(likeCBtn);
							
							// Captured as a final local so that each button's listener acts on its
							// own comment.
							final String commentId = comment.getString("CommentID");
							
							likeCBtn.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					            	FlashQuestionsActivity.this.likeComment(commentId);
					            }
					          });
							
							
							if (comment.getInt("CanLike") != 1)
								likeCBtn.setEnabled(false);
							
							// Each comment gets exactly one second button: Delete when Delete is
							// 1, Report Spam otherwise.
							if (comment.getInt("Delete") == 1) {
								Button delBtn = new Button(this);
								delBtn.setText("Delete");
								likesDel.addView(delBtn);
								
								delBtn.setOnClickListener(new View.OnClickListener() {
						            public void onClick(View v) {
						            	FlashQuestionsActivity.this.deleteComment(commentId);
						            }
						          });
							}
							else {
								Button reportSpamBtn = new Button(this);
								reportSpamBtn.setText("Report Spam");
								likesDel.addView(reportSpamBtn);
								
								reportSpamBtn.setOnClickListener(new View.OnClickListener() {
						            public void onClick(View v) {
						            	FlashQuestionsActivity.this.reportSpam(commentId);
						            }
						          });
							}
							
							ll.addView(cmtLayout);
						}
					}
					
					TextView addCmt = new TextView(this);
					addCmt.setText("Add Comment");
					addCmt.setTextSize(18);
					addCmt.setPadding(0, 20, 0, 20);
					addCmt.setTextColor(0xffcc0000);
					
					ll.addView(addCmt);
					
					EditText et = new EditText(this);
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					et.setGravity(Gravity.TOP | Gravity.LEFT);
					et.setVerticalScrollBarEnabled(true);
					et.setSingleLine(false);
					et.setLines(5);
					// Looked up again by this id in postComment
					et.setId(399);
					ll.addView(et);
					
					Button btn = new Button(this);
			         btn.setBackgroundColor(0xffdd4814);
			         btn.setTextColor(0xffefefef);
			         
			         btn.setText("Post Comment");
			         
			         btn.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					            	FlashQuestionsActivity.this.postComment();
					            }
					          });
					ll.addView(btn);
				}
			}
			
			// Complete GUI for All Question Tab
			listAdapter = new SimpleAdapter(
	                this,
	                data,
	                R.layout.fq_list_item,
	                new String[] { "subjectLine", "questionLine", "infoLine", "questionIdLine" },
	                new int[] { R.list_item_id.text_top_desc, R.list_item_id.text_title, R.list_item_id.text_desc, R.list_item_id.text_id });

			// A fresh adapter is set on every redraw, so earlier filtering does not carry over.
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			
			// Row taps reach onItemClick with a real parent, which makes it read the FQID from the
			// row.
			listView.setOnItemClickListener(this);
			
			EditText inputSearch = (EditText) findViewById(R.flash_questions_id.text_search);
			// Emptied so that the box matches the new, unfiltered adapter.
			inputSearch.setText("");
			inputSearch.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// SimpleAdapter's built-in filter narrows the rows by the typed text across
					// the mapped fields.
					FlashQuestionsActivity.this.listAdapter.getFilter().filter(s);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
				}
				
				@Override
				public void afterTextChanged(Editable s) {					
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the group spinner from the cached JSON's "Array" list by groupname. Choosing a group
	 * rebuilds the subjects, which in turn rebuild the topics, so the three spinners stay
	 * consistent. A JSON error is printed and leaves the spinners as they were.
	 */
	private void createGroups() {
		Spinner grpSpinner = (Spinner) findViewById(R.flash_questions_id.group_spinner);
		
		try {
			JSONObject groups = new JSONObject(userSettings.getString("question_groups", ""));
			JSONArray arr = groups.getJSONArray("Array");
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int i=0; i<arr.length(); i++)
				adapter.add(arr.getJSONObject(i).getString("groupname"));
			
			grpSpinner.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			grpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			        createSubjects();
			    }

			    public void onNothingSelected(AdapterView<?> parentView) {
			    }

			});

			
			// createSubjects is called directly so that the subject spinner is filled now, not
			// only when the selection listener fires.
			grpSpinner.setSelection(0);
			createSubjects();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the selected group by name, ignoring case, and adds its subject names to the adapter
	 * while writing their ids into subjectsArray in the same order, so that positions line up. If
	 * no group matches, the spinner is left empty and subjectsArray keeps its earlier contents.
	 */
	private void createSubjects() {
		final Spinner sbjSpinner = (Spinner) findViewById(R.flash_questions_id.subject_spinner);
		
		try {
			Spinner grpSpinner = (Spinner) findViewById(R.flash_questions_id.group_spinner);
			// String.valueOf turns a null selection into the text "null", which then matches no
			// group.
			String grp = String.valueOf(grpSpinner.getSelectedItem());
			
			JSONObject groups = new JSONObject(userSettings.getString("question_groups", ""));
			JSONArray arr = groups.getJSONArray("Array");
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int i=0; i<arr.length(); i++) {
				JSONObject grpObj = arr.getJSONObject(i);
				if (grpObj.getString("groupname").equalsIgnoreCase(grp)) {
					JSONArray subjArr = grpObj.getJSONArray("Subjects");
					subjectsArray = new String[subjArr.length()];
					for (int j=0; j<subjArr.length(); j++) {
						JSONObject subjObj = subjArr.getJSONObject(j);
						adapter.add(subjObj.getString("subjectname"));
						subjectsArray[j] = subjObj.getString("subjectid");
					}
					// Only the first group with a matching name is used.
					break;
				}
			}
			
			sbjSpinner.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			sbjSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			        createTopics();
			    }

			    public void onNothingSelected(AdapterView<?> parentView) {
			    }
			});

			sbjSpinner.setSelection(0);
			// Called directly for the same reason as in createGroups: the topics are filled
			// without waiting for the listener.
			createTopics();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the topic spinner and topicsArray for the selected group and subject, keeping names
	 * and ids in the same order. The inner break stops at the first matching subject, and the
	 * outer break stops after the first matching group even when no subject matched, in which case
	 * topicsArray is left unchanged.
	 */
	private void createTopics() {
		Spinner tpkSpinner = (Spinner) findViewById(R.flash_questions_id.topic_spinner);
		
		try {
			Spinner grpSpinner = (Spinner) findViewById(R.flash_questions_id.group_spinner);
			String grp = String.valueOf(grpSpinner.getSelectedItem());
			
			Spinner subjSpinner = (Spinner) findViewById(R.flash_questions_id.subject_spinner);
			String subject = String.valueOf(subjSpinner.getSelectedItem());
			
			JSONObject groups = new JSONObject(userSettings.getString("question_groups", ""));
			JSONArray arr = groups.getJSONArray("Array");
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int i=0; i<arr.length(); i++) {
				JSONObject grpObj = arr.getJSONObject(i);
				if (grpObj.getString("groupname").equalsIgnoreCase(grp)) {
					JSONArray subjArr = grpObj.getJSONArray("Subjects");
					for (int j=0; j<subjArr.length(); j++) {
						JSONObject subjObj = subjArr.getJSONObject(j);
						if (subjObj.getString("subjectname").equalsIgnoreCase(subject)) {
							JSONArray topics = subjObj.getJSONArray("topics");
							topicsArray = new String[topics.length()];
							for (int k=0; k<topics.length(); k++) {
								JSONObject topic = topics.getJSONObject(k);
								adapter.add(topic.getString("topicname"));
								topicsArray[k] = topic.getString("topicid");
							}
							break;
						}
					}
					break;
				}
			}
			
			tpkSpinner.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			tpkSpinner.setSelection(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends fqid with no answer parameter for the question shown; as type 1, the reply redraws the
	 * screen through createGUI.
	 */
	private void likeFQ() {
		PARAM_URL = "flashquestion?userid=" + getData("userId");
      PARAM_URL += "&fqid="+questionId;
		
	   requestType = 1;
   	isAPI = true;
   	makeRequest();
	}
	
	/**
	 * fqcomment action 1 is sent from the comment's Likes button; the type 1 reply redraws the
	 * screen.
	 */
	private void likeComment(String cmtId) {
		PARAM_URL = "fqcomment?userid=" + getData("userId");
      PARAM_URL += "&commentid="+cmtId;
      PARAM_URL += "&action="+1;
	   requestType = 1;
   	isAPI = true;
   	makeRequest();
	}
	
	/**
	 * Same request as likeComment, but with action 3, which is sent from the Delete button.
	 */
	private void deleteComment(String cmtId) {
		PARAM_URL = "fqcomment?userid=" + getData("userId");
      PARAM_URL += "&commentid="+cmtId;
      PARAM_URL += "&action="+3;
	   requestType = 1;
   	isAPI = true;
   	makeRequest();
	}
	
	/**
	 * Same request as likeComment, but with action 2, which is sent from the Report Spam button.
	 */
	private void reportSpam(String cmtId) {
		PARAM_URL = "fqcomment?userid=" + getData("userId");
      PARAM_URL += "&commentid="+cmtId;
      PARAM_URL += "&action="+2;
	   requestType = 1;
   	isAPI = true;
   	makeRequest();
	}
	
	/**
	 * Called with a View argument, so it serves as an onClick handler. It checks that the
	 * question, all four options, a subject, a topic and a correct answer are present; the
	 * explanation is optional. It then asks for confirmation before sending. A spinner position
	 * below 0 means that spinner has nothing selected.
	 */
	public void askQuestion(View v) {
		try {
			int subjectPosition = ((Spinner) findViewById(R.flash_questions_id.subject_spinner)).getSelectedItemPosition();
			int topicPosition = ((Spinner) findViewById(R.flash_questions_id.topic_spinner)).getSelectedItemPosition();
			final Spinner crtAnsSpinner = (Spinner) findViewById(R.flash_questions_id.correct_spinner);
			
			final String question = ((TextView) findViewById(R.flash_questions_id.text_question)).getText().toString();
			final String optionA = ((TextView) findViewById(R.flash_questions_id.text_option_a)).getText().toString();
			final String optionB = ((TextView) findViewById(R.flash_questions_id.text_option_b)).getText().toString();
			final String optionC = ((TextView) findViewById(R.flash_questions_id.text_option_c)).getText().toString();
			final String optionD = ((TextView) findViewById(R.flash_questions_id.text_option_d)).getText().toString();
			final String explanation = ((TextView) findViewById(R.flash_questions_id.text_explanation)).getText().toString();
			
			if (question.trim().length() == 0 || optionA.trim().length() == 0 || optionB.trim().length() == 0 || optionC.trim().length() == 0 || optionD.trim().length() == 0
					|| subjectPosition < 0 || topicPosition < 0 || crtAnsSpinner.getSelectedItem().toString().trim().length() == 0) {
				AlertDialog.Builder builder= new AlertDialog.Builder(FlashQuestionsActivity.this);
			    builder.setCancelable(true);
			    
				builder.setTitle("Error in Question");
				builder.setMessage("Please fill all the required section.");
				builder.setInverseBackgroundForced(true);
				builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		               dialog.dismiss();
		            }
		          });
				
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				AlertDialog.Builder builder= new AlertDialog.Builder(FlashQuestionsActivity.this);
			    builder.setCancelable(true);
			    
				builder.setTitle("Please confirm your question submission.");
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		               dialog.dismiss();
		               
		               try {
		            	   PARAM_URL = "flashquestion?userid=" + getData("userId");
		            	   // Spinner positions are turned into server ids through the parallel
		            	   // arrays filled by createSubjects and createTopics.
		            	   PARAM_URL += "&subjectid="+subjectsArray[subjectPosition];
		            	   PARAM_URL += "&subjectarea="+topicsArray[topicPosition];
		            	   // Free text is URL-encoded so that spaces or '&' cannot break the query
		            	   // string; the ids above are appended as they are.
		            	   PARAM_URL += "&question="+URLEncoder.encode(question);
		            	   PARAM_URL += "&optiona="+URLEncoder.encode(optionA);
		            	   PARAM_URL += "&optionb="+URLEncoder.encode(optionB);
		            	   PARAM_URL += "&optionc="+URLEncoder.encode(optionC);
		            	   PARAM_URL += "&optiond="+URLEncoder.encode(optionD);
		            	   PARAM_URL += "&correctoption="+URLEncoder.encode(crtAnsSpinner.getSelectedItem().toString());
		            	   PARAM_URL += "&explanation="+URLEncoder.encode(explanation);
		            	   
		            	   // Type 4 makes receivedResponse clear the form before redrawing from
		            	   // the reply.
		            	   requestType = 4;
		            	   isAPI = true;
		            	   makeRequest();
					} catch (Exception e) {
						e.printStackTrace();
					}
		            }
		          });
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		               dialog.dismiss();
		            }
		          });
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Confirms, then sends the text of the comment box that createGUI creates with id 399, encoded
	 * as UTF-8, for the question shown. The comment box exists only after a detailed question has
	 * been drawn. The type 1 reply redraws the screen.
	 */
	public void postComment() {
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
	    builder.setCancelable(true);
	    
	    builder.setTitle("Submit Answer");
		builder.setMessage("Are you sure you want to post this comment?");
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
               
               try {
            	    EditText et = (EditText) findViewById(399);
	            	   PARAM_URL = "flashquestion?userid=" + getData("userId");
	            	   PARAM_URL += "&fqid="+ questionId;
	            	   PARAM_URL += "&comment="+ URLEncoder.encode(et.getText().toString(), "utf-8");
	            	   PARAM_URL += "&sendemail=true";
	            	   
			 	   requestType = 1;
			   	   isAPI = true;
			   	   makeRequest();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
          });
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
          });
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * View work is posted with runOnUiThread, so this method may run off the main thread. super is
	 * called before anything else. Any failure, including an unreadable entity, is printed and
	 * leaves the screen unchanged.
	 */
	@Override
	protected void receivedResponse(HttpResponse response) {
		super.receivedResponse(response);
		
		try {
			// Type 2 replies are read as raw bytes and decoded into a bitmap. The method returns
			// early because the entity has already been consumed and must not be read again as
			// text.
			if (requestType == 2) {
				HttpEntity entity = response.getEntity();
				byte[] bytes = EntityUtils.toByteArray(entity);
				
				final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

				runOnUiThread(new Runnable() {
		            public void run() {
		            	ImageView img = (ImageView) findViewById(IMAGE_ID);
		            	img.setImageBitmap(bitmap);
		            	
		            	// After the image is set, the groups are fetched or rebuilt in the same
		            	// way as in createGUI.
		            	String groups = userSettings.getString("question_groups", null);
		            	if (groups == null) {
		    				PARAM_URL = "flashquestion?sessionid="+getData("sessionId");
		    				isAPI = true;
		    				requestType = 3;
		    				makeRequest();
		            	}
		    			else
		    				createGroups();
		            }
		        });
				return;
			}
			
			// The whole body is buffered and turned into a String with the platform default
			// charset.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
		    response.getEntity().writeTo(out);
		    out.close();
		    
		    final String responseString = out.toString();
		    
		    if (requestType == 3) {
		    	// Caching the tree means later redraws skip the request and call createGroups
		    	// directly; commit writes it synchronously before the spinners are built.
		    	SharedPreferences.Editor edit = userSettings.edit();
				edit.putString("question_groups", responseString);
				edit.commit();
				runOnUiThread(new Runnable() {
		            public void run() {
		            	createGroups();
		            }
		        });
		    }
		    else {
			    if (requestType == 4) {
			    	// This runnable is posted before the redraw below, so the form is cleared
			    	// first.
			    	runOnUiThread(new Runnable() {
			            public void run() {
			            	((TextView) findViewById(R.flash_questions_id.text_question)).setText("");
							((TextView) findViewById(R.flash_questions_id.text_option_a)).setText("");
							((TextView) findViewById(R.flash_questions_id.text_option_b)).setText("");
							((TextView) findViewById(R.flash_questions_id.text_option_c)).setText("");
							((TextView) findViewById(R.flash_questions_id.text_option_d)).setText("");
							((TextView) findViewById(R.flash_questions_id.text_explanation)).setText("");
							((Spinner) findViewById(R.flash_questions_id.correct_spinner)).setSelection(0);
			            }
			        });
			    }
			    
			    // Types 1 and 4, and any other type not handled above, end here: the reply is
			    // treated as a fresh question list.
			    runOnUiThread(new Runnable() {
		            public void run() {
		            	FlashQuestionsActivity.this.createGUI(responseString);
		            }
		        });
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a real parent, the FQID comes from the tapped row, because filtering changes positions.
	 * If the filter leaves only C at position 0, questions[0] would still be A. With a null
	 * parent, from Previous/Next, the position indexes questions directly. The scroll view always
	 * returns to the top, and the question is rebuilt from the cached list only when it differs
	 * from the one shown.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ScrollView sv = (ScrollView) findViewById(R.flash_questions_id.scrollView_question);
		
		String tempQuesId = questions[position];
		
		if (parent != null)
			tempQuesId = (String) ((Map<String,Object>) parent.getAdapter().getItem(position)).get("questionIdLine");
		
		sv.smoothScrollTo(0, 0);
		
		if (tempQuesId.equalsIgnoreCase(questionId))
			tabHost.setCurrentTabByTag("Question");
		else {   // Is another question
			questionId = tempQuesId;
			createGUI(list);
			tabHost.setCurrentTabByTag("Question");
		}
	}
}
