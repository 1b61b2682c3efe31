/*
 * The launcher screen: a column of buttons that opens the screens nothing else starts.
 */
package in.gradebook.edge.plus;

import android.os.Bundle;
import android.view.View;

public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	public void register(View v) {
		changeActivity(RegisterActivity.class);
	}

	public void exams(View v) {
		changeActivity(ExamsActivity.class);
	}

	public void flashQuestions(View v) {
		changeActivity(FlashQuestionsActivity.class);
	}

	public void facebook(View v) {
		likeFacebook();
	}
}
