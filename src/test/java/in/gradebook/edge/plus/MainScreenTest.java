package in.gradebook.edge.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainScreenTest extends AppTest {

	@Test
	public void eachButtonOpensItsScreen() {
		MainActivity main = open(MainActivity.class);
		Object[][] buttons = { { "Register", RegisterActivity.class }, { "Exams", ExamsActivity.class },
				{ "Flash Questions", FlashQuestionsActivity.class }, { "More Packages", MorePackageActivity.class },
				{ "Like us on Facebook", FacebookActivity.class } };
		for (Object[] b : buttons) {
			click(main, (String) b[0]);
			assertEquals(((Class<?>) b[1]).getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
