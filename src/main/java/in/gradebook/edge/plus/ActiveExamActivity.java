/*
 * Runs a timed, sectioned exam one question per screen. The exam data and the current section and
 * question position live in static fields, so each new instance of the activity picks up where the
 * last one left off. Moving forward or back changes the static position, marks the current screen
 * as leaving, and starts a fresh instance through changeActivity; onPause then finishes the old
 * one. A CountDownTimer, rebuilt in onResume, counts down the section's remaining time, saves it
 * on every tick, and on expiry forces the next section or submission. Submitting sets requestType
 * to 2, so receivedResponse hands the reply to completeSubmitExam, which clears saved exam state
 * and resets all statics through endExam.
 */
package in.gradebook.edge.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveExamActivity extends BaseActivity {
    /**
     * The section and question objects for this screen; questionJsn starts null in each new
     * instance, which makes createGUI look both up from the static position.
     */
    JSONObject sectionJsn;
    JSONObject questionJsn;
    /**
     * Static so the position survives the relaunch used for every navigation step; endExam resets
     * both to 0.
     */
    static int section = 0;
    static int question = 0;
    /**
     * Remaining time in milliseconds for the current section, updated on every tick and used as
     * the start value when onResume builds a new timer.
     */
    static long millisecond = 0;
    /**
     * Full time of the current section in milliseconds, kept as the baseline for the header colour
     * thresholds.
     */
    static long timeLimit = 0;
    /**
     * The exam object supplies testid and testname, and activeExam is the value passed to the
     * section lookups; both are shared by all instances and set to null by endExam.
     */
    static JSONObject exam;
    static String activeExam;
    CountDownTimer timer;
    /**
     * Set to true just before navigating away so onPause finishes this instance; the Cancel
     * buttons on the end dialogs set it back to false.
     */
    boolean isBackground = false;
    /**
     * Selects how receivedResponse handles a reply; 2 marks an exam submission.
     */
    int requestType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_active_exam);
        createGUI();
        // Passes the test id and current position along; a missing testid only logs the
        // JSONException.
        try {
            setQuestionNum(exam.getString("testid"), question);
            setSectionNum(exam.getString("testid"), section);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Swiping right acts like back and swiping left like next; the listener is set on both the
        // root view and the question scroll area.
        OnSwipeTouchListener swipeListener = new OnSwipeTouchListener() {
            public void onSwipeRight() {
                back(null);
            }

            public void onSwipeLeft() {
                next(null);
            }

        };
        getWindow().getDecorView().getRootView().setOnTouchListener(swipeListener);
        findViewById(R.active_exam_id.layout_question_scroll).setOnTouchListener(swipeListener);
    }

    private void createGUI() {
        // Looks up the section by its order number in the active exam, then the question by its
        // order number within that section; if either is not found, the screen stays empty and the
        // method returns.
        if (questionJsn == null) {
            sectionJsn = getSectionByOrderNumber(activeExam, section);
            if (sectionJsn != null) {
                questionJsn = getQuestionByOrderNumber(sectionJsn, question);
            }
        }
        if (questionJsn == null) {
            return;
        }
        try {
            setTitle(exam.getString("testname"));
            TextView subject = (TextView) findViewById(R.active_exam_id.text_subject);
            subject.setText(sectionJsn.getString("SectionName"));
            TextView questionText = (TextView) findViewById(R.active_exam_id.text_question);
            questionText.setText(Html.fromHtml(String.format("<b>Question %d:</b> %s", ActiveExamActivity.question, questionJsn.getString("Question"))));
            RadioGroup options = (RadioGroup) findViewById(R.active_exam_id.list_options);
            JSONArray opts = questionJsn.getJSONArray("Options");
            // The saved choice for this question, if any, is compared case-insensitively with each
            // option id below, so the matching radio button starts checked.
            String choice = getAnswerForQuestion(exam.getString("testid"), questionJsn.getString("QuestionID"));
            for (int i = 0; i < opts.length(); i++) {
                final JSONObject opt = opts.getJSONObject(i);
                RadioButton radio = new RadioButton(this);
                radio.setText(Html.fromHtml(opt.getString("value")));
                radio.setTextSize(18);
                final String optId = opt.getString("id");
                // Each option click records its id as the answer at once, so leaving the question
                // needs no separate save step.
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            setAnswerForQuestion(exam.getString("testid"), questionJsn.getString("QuestionID"), optId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                options.addView(radio);
                // The button is added to the group before check is called, because the group gives
                // a button without an id a generated id when it is added, and check looks it up by
                // that id.
                if (choice != null && choice.equalsIgnoreCase(optId)) {
                    options.check(radio.getId());
                }
            }
            // Question 1 has no earlier question, so the back button is greyed out; back() is
            // still reached by the system back key or a right swipe, where it opens the
            // end-or-pause dialog.
            if (ActiveExamActivity.question == 1) {
                findViewById(R.active_exam_id.button_back).setEnabled(false);
                findViewById(R.active_exam_id.button_back).setBackgroundColor(0xFFBEBEBE);
            }
            // Next is greyed out on the last question of the section; a left swipe still calls
            // next(), which offers the next section or the end of the exam.
            if (hasQuestion(sectionJsn, ActiveExamActivity.question + 1) == false) {
                findViewById(R.active_exam_id.button_next).setEnabled(false);
                findViewById(R.active_exam_id.button_next).setBackgroundColor(0xFFBEBEBE);
            }
            // A blank or whitespace-only image URL hides the image view; otherwise the URL is
            // stored as the view's tag and the view is handed to ImageDownloader.
            if (!questionJsn.getString("QuestionImageURL").trim().equals("")) {
                ImageView imgView = (ImageView) findViewById(R.active_exam_id.image_ques);
                imgView.setTag(questionJsn.getString("QuestionImageURL"));
                new ImageDownloader().execute(imgView);
            } else {
                findViewById(R.active_exam_id.image_ques).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling here stops ticks while the screen is hidden; the remaining time is already in
     * millisecond from the last tick, so onResume continues from there.
     */
    public void onPause() {
        super.onPause();
        timer.cancel();
        if (isBackground)
            finish();
    }

    public void onResume() {
        super.onResume();
        isBackground = false;
        // A new timer is built on every resume because a cancelled CountDownTimer is not restarted
        // here; it ticks once per second from the saved remaining time.
        timer = new CountDownTimer(millisecond, 1000) {
            public void onTick(long millisUntilFinished) {
                TextView tv = (TextView) findViewById(R.active_exam_id.text_timer);
                // Example: 3,725,000 ms left gives 3725 s % 60 = 5 seconds, 62 min % 60 = 2
                // minutes and 1 hour, shown as 01:02:05.
                long seconds = (millisUntilFinished / 1000) % 60;
                long min = (millisUntilFinished / (60 * 1000)) % 60;
                long hr = (millisUntilFinished / (60 * 60 * 1000)) % 24;
                tv.setText(String.format("%02d:%02d:%02d", hr, min, seconds));
                LinearLayout ll = (LinearLayout) findViewById(R.active_exam_id.layout_header);
                // The colour is reset to the normal shade and then overridden. With a 10-minute
                // limit (600,000 ms), it turns orange below 300,000 ms and red below 150,000 ms;
                // both checks run, so the later one wins.
                ll.setBackgroundColor(0xFF0E91A1);
                if (millisUntilFinished < timeLimit * 0.5) {
                    ll.setBackgroundColor(0xFFFF5500);
                }
                if (millisUntilFinished < timeLimit * 0.25) {
                    ll.setBackgroundColor(Color.RED);
                }
                // Saving the remaining time on every tick lets a resume or the next instance start
                // from it, and setTimer receives it along with the test id.
                millisecond = millisUntilFinished;
                try {
                    setTimer(exam.getString("testid"), millisecond);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Shows zero and hands over to timeOut, whose dialogs cannot be dismissed without
            // moving on.
            public void onFinish() {
                TextView tv = (TextView) findViewById(R.active_exam_id.text_timer);
                tv.setText("00:00:00");
                timeOut();
            }
        }.start();
    }

    /**
     * The system back key goes through the exam navigation, so it never leaves the exam directly.
     */
    public void onBackPressed() {
        back(null);
    }

    /**
     * On question 1 there is nothing to go back to, so a dialog offers ending (submission),
     * pausing (endExam) or staying. Elsewhere, the position moves back by one and a new instance
     * starts with a slide animation, while isBackground makes onPause finish this one.
     */
    public void back(View view) {
        if (question == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Test Options");
            builder.setMessage("You can choose to end your exam or pause it to resume later");
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton("End", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        // requestType must be set before submitExam so that the reply is routed to
                        // completeSubmitExam.
                        requestType = 2;
                        submitExam(exam.getString("testid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isBackground = false;
                }
            });

            builder.setNeutralButton("Pause", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    endExam();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        } else {
            isBackground = true;
            question--;
            changeActivity(ActiveExamActivity.class);
            overridePendingTransition(R.animator.right_slide_in2, R.animator.right_slide_out2);
        }
    }

    /**
     * With another section ahead, this offers moving on or pausing; on the last section it offers
     * submitting the exam or pausing.
     */
    public void submit(View view) {
        if (hasSection(activeExam, section + 1)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("End of Section");
            builder.setMessage("Are you sure you would like to move to next section?");
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton("Start Next Section", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startNextSection();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setNeutralButton("Pause", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    endExam();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Exam options");
            builder.setMessage("You can choose to end your exam or pause it to resume later");
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton("End", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        requestType = 2;
                        submitExam(exam.getString("testid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isBackground = false;
                }
            });

            builder.setNeutralButton("Pause", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    endExam();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void next(View view) {
        // A further question in this section relaunches the activity at the next position. At the
        // end of a section, the user must confirm, since the section cannot be reopened; at the
        // end of the exam, the user can finish, pause or stay.
        if (hasQuestion(sectionJsn, question + 1)) {
            isBackground = true;
            question++;
            questionJsn = null;
            changeActivity(ActiveExamActivity.class);
        } else if (hasSection(activeExam, section + 1)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("End of Section");
            builder.setMessage("Your section is complete and you will be moved to next section and would not be able to come back. Cancel to stay in this section.");
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton("Start Next Section", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startNextSection();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("End of exam");
            builder.setMessage("Your exam is complete. Cancel to stay in this section.");
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton("Finish", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        requestType = 2;
                        submitExam(exam.getString("testid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isBackground = false;
                }
            });

            builder.setNeutralButton("Pause", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    endExam();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * isBackground is set first so the relaunch finishes this instance. The old timer is
     * cancelled, the position becomes question 1 of the next section, and the clock restarts from
     * that section's limit.
     */
    private void startNextSection() {
        isBackground = true;
        if (hasSection(activeExam, section + 1)) {
            timer.cancel();
            section++;
            sectionJsn = getSectionByOrderNumber(activeExam, section);
            question = 1;
            try {
                // SectionTimeLimit is in minutes: 30 gives 30 * 60 * 1000 = 1,800,000 ms. If the
                // field is missing, the previous remaining time carries over as the new limit.
                millisecond = sectionJsn.getLong("SectionTimeLimit") * 60 * 1000;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // timeLimit takes the same value, so the colour thresholds use the new section's full
            // time.
            timeLimit = millisecond;
            changeActivity(ActiveExamActivity.class);
        } else {
            endExam();
        }
    }

    /**
     * Both dialogs are non-cancelable, so expiry always leads to the next section or to
     * submission.
     */
    private void timeOut() {
        if (hasSection(activeExam, section + 1)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Timeout!!!");
            builder.setMessage("You are section time is over and you will be moved to next section.");
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton("Start Next Section", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startNextSection();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Timeout!!!");
            builder.setMessage("Your test time is over.");
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton("Finish", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        requestType = 2;
                        submitExam(exam.getString("testid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Clears every static so a later exam starts from scratch, then calls the base back handling
     * directly, bypassing the overridden onBackPressed, which would only reopen the exam dialog.
     */
    private void endExam() {
        isBackground = true;
        timer.cancel();
        question = 0;
        section = 0;
        questionJsn = null;
        sectionJsn = null;
        millisecond = 0;
        timeLimit = 0;
        // After this, exam is null, so any code that still needs the test id must read it before
        // calling endExam.
        activeExam = null;
        exam = null;
        super.onBackPressed();
    }

    @Override
    protected void receivedResponse(final HttpResponse response) {
        super.receivedResponse(response);
        try {
            if (requestType == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (requestType == 2) {
                // The body is read fully into a string before posting, so only the string crosses
                // to the UI thread.
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                final String responseString = out.toString();
                ActiveExamActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeSubmitExam(responseString);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void completeSubmitExam(String resp) {
        isBackground = true;
        // The stored preference keyed by "exam" plus the test id is removed here, before endExam
        // sets exam to null; commit writes the change synchronously.
        userSettings.edit().remove("exam" + exam.optString("testid")).commit();
        endExam();
    }
}
