/*
 * Tests of the package list and the offline order flow. openPackages goes from a main screen to
 * MorePackageActivity and waits until the list is loaded; list and text read views by their ids.
 * The first test checks the two listed packages, their prices and their image, and that tapping a
 * row opens the offline payment form for package 21. The second test fills in that form and checks
 * the bank details it shows. It then reloads the list to see the package marked as ordered, and
 * finally opens Exams.
 */
package in.gradebook.edge.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

public class PackagesTest extends AppTest {

	static MorePackageActivity openPackages(MainActivity main) throws Exception {
		click(main, "More Packages");
		final MorePackageActivity more = follow(main, MorePackageActivity.class);
		// The wait needs both the cleared updateList flag and a set adapter, so callers can read
		// rows straight away. updateList is static, so it is shared by every instance of the
		// activity.
		waitFor(() -> !MorePackageActivity.updateList && list(more).getAdapter() != null);
		return more;
	}

	static ListView list(MorePackageActivity more) {
		return (ListView) more.findViewById(R.more_package_id.list_packages);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void packagesOnSaleAreListedWithTheirPrices() throws Exception {
		MorePackageActivity more = openPackages(register(true, false));
		ListView list = list(more);
		assertEquals(2, list.getAdapter().getCount());
		// getView with a null convertView builds a fresh row for positions 0 and 1. The names inr
		// and usd reflect that row 0 is expected to show rupee prices and row 1 dollar prices.
		final View inr = list.getAdapter().getView(0, null, list), usd = list.getAdapter().getView(1, null, list);
		assertEquals("Medical Full Course", text(inr, R.list_more_package_item_id.text_title));
		assertEquals("All subjects, 40 tests", text(inr, R.list_more_package_item_id.text_status));
		assertTrue(text(inr, R.list_more_package_item_id.text_price_1).startsWith("RRP: \u20b9"));
		TextView old = (TextView) inr.findViewById(R.list_more_package_item_id.text_price_old);
		assertEquals("4999", old.getText().toString());
		// The old price of 4999 must be struck through, and the new-price line must end with the
		// launch offer of 3999.
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertTrue(text(inr, R.list_more_package_item_id.text_price_new).endsWith("- Launch offer | Final Price: \u20b9 3999"));
		assertTrue(text(usd, R.list_more_package_item_id.text_price_1).startsWith("RRP: $"));
		assertTrue(text(usd, R.list_more_package_item_id.text_price_new).endsWith("Final Price: $ 45"));
		// The row's picture is waited for rather than checked at once; the click below happens
		// only after the drawable has been set.
		waitFor(() -> ((ImageView) inr.findViewById(R.list_more_package_item_id.image)).getDrawable() != null);
		// performItemClick with a null view and position 0 clicks the first row. The form it opens
		// must carry packageID 21 in its static pkg map.
		list.performItemClick(null, 0, 0);
		follow(more, OfflinePaymentFormActivity.class);
		assertEquals("21", OfflinePaymentFormActivity.pkg.get("packageID"));
	}

	@Test
	public void offlineOrderShowsTheBankDetailsAndGivesNoTests() throws Exception {
		MainActivity main = register(true, false);
		final MorePackageActivity more = openPackages(main);
		list(more).performItemClick(null, 0, 0);
		final OfflinePaymentFormActivity form = follow(more, OfflinePaymentFormActivity.class);
		// The expected reference is "U", then the user id, then "P21"; for example, user id 1001
		// gives U1001P21.
		String reference = "U" + form.getData("userId") + "P21";
		assertEquals(View.VISIBLE, form.findViewById(R.offline_payment_form_id.ll_form).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.offline_payment_form_id.ll_bank).getVisibility());
		assertEquals(reference, text(form.getWindow().getDecorView(), R.offline_payment_form_id.text_package_reference));
		type(form, R.offline_payment_form_id.text_first_name, "Asha");
		type(form, R.offline_payment_form_id.text_last_name, "Rao");
		type(form, R.offline_payment_form_id.text_email, "asha@example.com");
		// The phone field is still empty, so Confirm Order must be refused with the All fields are
		// required dialog.
		click(form, "Confirm Order");
		waitForDialog("All fields are required.");
		assertNull(form.mDialog);
		type(form, R.offline_payment_form_id.text_phone, "9800000000");
		click(form, "Confirm Order");
		// After a complete order the form hides ll_form and shows ll_bank. The bank amount of ₹
		// 3999 matches the offer price shown in the list.
		waitFor(() -> form.findViewById(R.offline_payment_form_id.ll_bank).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, form.findViewById(R.offline_payment_form_id.ll_form).getVisibility());
		assertEquals("Thank you for purchasing this package.", text(form.getWindow().getDecorView(), R.offline_payment_form_id.text_payment_msg));
		assertEquals("State Bank", text(form.getWindow().getDecorView(), R.offline_payment_form_id.text_bank_name));
		assertEquals("001234567890", text(form.getWindow().getDecorView(), R.offline_payment_form_id.text_bank_account_number));
		assertEquals(reference, text(form.getWindow().getDecorView(), R.offline_payment_form_id.text_bank_payment_ref));
		assertEquals("\u20b9 3999", text(form.getWindow().getDecorView(), R.offline_payment_form_id.text_bank_amount));

		form.onBackPressed();
		// Restarting and resuming the list activity makes it load again. The test waits for
		// updateList to clear before reading row 0's map, where purchaseStatus "1" marks the
		// package as ordered.
		controllers.get(more).restart().resume();
		waitFor(() -> !MorePackageActivity.updateList);
		@SuppressWarnings("unchecked")
		Map<String, String> ordered = (Map<String, String>) list(more).getAdapter().getItem(0);
		assertEquals("1", ordered.get("purchaseStatus"));
		list(more).performItemClick(null, 0, 0);
		// Reopening an ordered package must go straight to the bank panel, with no dialog shown.
		OfflinePaymentFormActivity again = follow(more, OfflinePaymentFormActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.offline_payment_form_id.ll_bank).getVisibility());
		assertNull(again.mDialog);

		click(main, "Exams");
		ExamsActivity exams = follow(main, ExamsActivity.class);
		// Exams is expected to offer exactly one navigation item after the order, so the unpaid
		// offline order is expected to add nothing to it.
		assertEquals(1, exams.getSupportActionBar().getNavigationItemCount());
	}
}
