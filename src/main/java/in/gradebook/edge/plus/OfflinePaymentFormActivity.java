/*
 * Shows a package's name, old and new price and a payment reference, then either an order form or
 * bank-transfer details, depending on the package's purchase status. The static pkg map and
 * bankDetail object are shared state that callers must set before the activity resumes, and
 * createGUI rebuilds the screen from them on every resume. confirmOrder checks the form and sends
 * the order as a query string through the base class's makeRequest. receivedResponse keeps the
 * first bank record from the reply, marks the package as purchased, flags MorePackageActivity to
 * update its list and reruns createGUI so the bank panel appears.
 */
package in.gradebook.edge.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflinePaymentFormActivity extends BaseActivity
{
	/**
	 * Package fields read here: packageName, packageLine, currency, amount, finalAmount,
	 * packageID, purchaseStatus and packageAmount; it must be non-null before onResume, and
	 * receivedResponse writes purchaseStatus back into it.
	 */
	public static Map<String, String> pkg;
	/**
	 * Holds the first object of the reply's "Array"; while it is null a status of 1 matches
	 * neither branch below and the screen is closed.
	 */
	public static JSONObject bankDetail;
	
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_offline_payment_form);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
}

@Override
public void onResume()
{
	super.onResume();
	// Rebuilding on each resume lets the screen reflect any change to pkg or bankDetail made while
	// it was hidden.
	createGUI();
}

private void createGUI()
{
	TextView text_package_name = (TextView) findViewById(R.offline_payment_form_id.text_package_name);
	text_package_name.setText(Html.fromHtml(pkg.get("packageName")));
	
	TextView text_package_line = (TextView) findViewById(R.offline_payment_form_id.text_package_line);
	text_package_line.setText(Html.fromHtml(pkg.get("packageLine")));
	
	TextView text_price_prefix = (TextView) findViewById(R.offline_payment_form_id.text_price_1);
	// The currency code from pkg is looked up in the base class's currencies map to get the label
	// shown before the price.
	text_price_prefix.setText(Html.fromHtml("RRP: " + currencies.get(pkg.get("currency")) + " "));
	
	TextView text_price_old = (TextView) findViewById(R.offline_payment_form_id.text_price_old);
	text_price_old.setText(Html.fromHtml(pkg.get("amount")));
	// The strike-through flag is ORed in so other paint flags stay set; the old amount shows
	// crossed out next to finalAmount.
	text_price_old.setPaintFlags(text_price_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

	TextView text_price_new = (TextView) findViewById(R.offline_payment_form_id.text_price_new);
	text_price_new.setText(Html.fromHtml(pkg.get("finalAmount")));
	
	// payment reference: "U" + user id + "P" + package id
	TextView text_package_reference = (TextView) findViewById(R.offline_payment_form_id.text_package_reference);
	// For example, userId 42 and packageID 7 give "U42P7"; the bank panel later copies this text.
	text_package_reference.setText(new StringBuilder().append("U").append(getData("userId")).append("P").append(pkg.get("packageID")).toString());
	
	// Integer.parseInt throws NumberFormatException if purchaseStatus is missing or not numeric,
	// so pkg must hold a number here.
	if(Integer.parseInt(pkg.get("purchaseStatus")) == 1 && bankDetail != null)
	{
	    findViewById(R.offline_payment_form_id.ll_form).setVisibility(View.GONE);
	    findViewById(R.offline_payment_form_id.button).setVisibility(View.GONE);
	    findViewById(R.offline_payment_form_id.ll_bank).setVisibility(View.VISIBLE);
	    
	    TextView text_payment_msg = (TextView) findViewById(R.offline_payment_form_id.text_payment_msg);
	    text_payment_msg.setText(Html.fromHtml("Thank you for purchasing this package."));
	    
	    try
		{
			TextView text_bank_name = (TextView) findViewById(R.offline_payment_form_id.text_bank_name);
			text_bank_name.setText(Html.fromHtml(bankDetail.getString("BankName")));
			
			 TextView text_bank_branch = (TextView) findViewById(R.offline_payment_form_id.text_bank_branch);
			 text_bank_branch.setText(Html.fromHtml(bankDetail.getString("Branch")));
				
			 TextView text_bank_acc_type = (TextView) findViewById(R.offline_payment_form_id.text_bank_account_type);
			 text_bank_acc_type.setText(Html.fromHtml(bankDetail.getString("AccountType")));
			 
			 TextView text_bank_acc_name = (TextView) findViewById(R.offline_payment_form_id.text_bank_account_name);
			 text_bank_acc_name.setText(Html.fromHtml(bankDetail.getString("AccountName")));
			 
			 TextView text_bank_ifsc = (TextView) findViewById(R.offline_payment_form_id.text_bank_ifsc_code);
			 text_bank_ifsc.setText(Html.fromHtml(bankDetail.getString("IFSCCode")));
				
			 TextView text_bank_acc_number = (TextView) findViewById(R.offline_payment_form_id.text_bank_account_number);
			 text_bank_acc_number.setText(Html.fromHtml(bankDetail.getString("AccountNumber")));
				
			 TextView text_bank_reference = (TextView) findViewById(R.offline_payment_form_id.text_bank_payment_ref);
			 // Reading back the reference already on screen keeps both shown references identical.
			 text_bank_reference.setText(Html.fromHtml(text_package_reference.getText().toString()));
				
			 TextView text_bank_amount = (TextView) findViewById(R.offline_payment_form_id.text_bank_amount);
			 // Shows packageAmount, the same field confirmOrder sends as amount, not finalAmount.
			 text_bank_amount.setText(Html.fromHtml(currencies.get(pkg.get("currency")) + " " + pkg.get("packageAmount")));
			
		}
		catch (JSONException e)
		{
			// A missing key stops filling at that field, but the panels have already been
			// switched, so later fields keep their layout text.
			e.printStackTrace();
		}
	}
	else if(Integer.parseInt(pkg.get("purchaseStatus")) == 0)
	{
		// Status 0 means not yet bought, so the order form and its button are shown.
		findViewById(R.offline_payment_form_id.ll_form).setVisibility(View.VISIBLE);
	    findViewById(R.offline_payment_form_id.button).setVisibility(View.VISIBLE);
	    findViewById(R.offline_payment_form_id.ll_bank).setVisibility(View.GONE);
	}
	else
	{
		// Leaves the screen for any other status, and for status 1 when no bank detail has been
		// received.
		onBackPressed();
	}
}

public void confirmOrder(View v)
{
	String text_first_name = ((EditText) findViewById(R.offline_payment_form_id.text_first_name)).getText().toString().trim();
	String text_last_name = ((EditText) findViewById(R.offline_payment_form_id.text_last_name)).getText().toString().trim();
	String text_email = ((EditText) findViewById(R.offline_payment_form_id.text_email)).getText().toString().trim();
	String text_phone = ((EditText) findViewById(R.offline_payment_form_id.text_phone)).getText().toString();
	
	if((text_first_name.trim().length() == 0) || (text_last_name.trim().length() == 0) || (text_email.length() == 0) || (text_phone.length() == 0))
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("All fields are required.");
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		return;
	}
	
	// The first and last names are joined with a space before encoding, so "A B" is sent as
	// fullname=A+B.
	PARAM_URL = "moretest?userid=" + URLEncoder.encode((String) getData("userId")) + 
			"&packageid=" + URLEncoder.encode(pkg.get("packageID")) + 
			"&fullname=" + URLEncoder.encode(text_first_name + " " + text_last_name) + 
			"&email=" + URLEncoder.encode(text_email) + 
			"&phone=" + URLEncoder.encode(text_phone) + 
			"&amount=" + URLEncoder.encode(pkg.get("packageAmount")) + 
			"&packagename=" + URLEncoder.encode(pkg.get("packageName"));
	isAPI = true;
	makeRequest();
}

@Override
protected void receivedResponse(HttpResponse response)
{
 super.receivedResponse(response);
	
	try {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole body is buffered in memory, and toString below decodes it with the platform
		// default charset.
		response.getEntity().writeTo(out);
		out.close();
		
		String responseString = out.toString();
		JSONObject js = new JSONObject(responseString);
		// Only the first element is used; an empty or absent array throws, which is caught below
		// and leaves the status unchanged.
		bankDetail = js.getJSONArray("Array").getJSONObject(0);
		
		// Set after bankDetail so that createGUI takes the bank branch instead of closing the
		// screen.
		pkg.put("purchaseStatus", "1");
		MorePackageActivity.updateList = true;
		// createGUI touches views, so it is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				createGUI();
			}
		});
	} catch (Exception e)
	{
		// Any failure is only logged; the form stays visible and no message is shown.
		e.printStackTrace();
	}
}

}
