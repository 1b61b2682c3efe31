/*
 * Lists packages the user can buy and opens the offline payment form for the one tapped. On resume
 * it requests moretest for the stored user when updateList is set or nothing has loaded, keeps the
 * raw reply in pkgStr, and builds the list from it on the UI thread. The reply's first Array2
 * entry and the tapped row reach OfflinePaymentFormActivity through its statics.
 */
package in.gradebook.edge.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MorePackageActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Public and static so it can be set from outside to force a reload on the next resume;
	 * onCreate sets it and each reply clears it.
	 */
	public static boolean updateList;
	CustomMorePackageAdapter adapter;
	String pkgStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_package);

		setTitle("More Packages");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		updateList = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (updateList || pkgStr == null) {
			// The group id is fixed at 1 in this query.
			PARAM_URL = "moretest?userid=" + getData("userId") + "&groupid=1";
			makeRequest();
		}
	}

	protected void createGUI() {
		try {
			ListView listView = (ListView) findViewById(R.more_package_id.list_packages);

			JSONObject packages = new JSONObject(pkgStr);

			// Bank details come from the first Array2 entry; if Array2 is missing or empty, the
			// exception ends createGUI before the list is built.
			OfflinePaymentFormActivity.bankDetail = packages.getJSONArray(
					"Array2").getJSONObject(0);

			JSONArray pkgs = packages.getJSONArray("Array");

			// With no packages, a dialog's Ok button leaves the screen; the empty list is still
			// set behind it.
			if (pkgs.length() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle("No Package Available");
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onBackPressed();
									}
								});
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			for (int i = 0; i < pkgs.length(); i++) {
				Map<String, String> datum = new HashMap<String, String>(2);
				JSONObject pkg = pkgs.getJSONObject(i);

				datum.put("packageID", pkg.getString("TestPackageID"));
				datum.put("packageName", pkg.getString("TestPackageName"));
				datum.put("packageLine", pkg.getString("PunchLine"));
				datum.put("description", pkg.getString("Description"));

				datum.put("imageUrl", pkg.getString("ImageURL"));

				datum.put("amount", pkg.getString("Amount"));
				datum.put("currency", pkg.getString("Currency"));
				datum.put("packageAmount", pkg.getString("FinalAmount"));
				datum.put("purchaseStatus",
						pkg.getString("AlreadyPurchased"));

				// With PromotionText "Launch offer", a currencies symbol of "$" and FinalAmount
				// "450", this reads " - Launch offer | Final Price: $ 450"; the symbol is looked
				// up by the Currency code.
				datum.put(
						"finalAmount",
						" - " + pkg.getString("PromotionText") + " | "
								+ "Final Price: "
								+ currencies.get(datum.get("currency"))
								+ " "
								+ pkg.getString("FinalAmount"));

				data.add(datum);
			}

			adapter = new CustomMorePackageAdapter(this, data, 0, null, null);

			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			listView.setOnItemClickListener(this);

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

			this.pkgStr = out.toString();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cleared just before building, so the next onResume does not fetch again.
					updateList = false;
					createGUI();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view,
			int position, long id) {
		// The row map, with keys such as packageID and packageAmount, passes to the payment form
		// as it is.
		OfflinePaymentFormActivity.pkg = (HashMap<String, String>) adapter
				.getItem(position);
		changeActivity(OfflinePaymentFormActivity.class);
	}
}
