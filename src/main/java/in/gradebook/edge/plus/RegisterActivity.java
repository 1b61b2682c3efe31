/*
 * Collects registration details, requires name, email and matching passwords, and sends them as a
 * query string through the base class's makeRequest. A reply with Status 1 stores the login data
 * and moves to MainActivity, and the reply's DisplayMessage is toasted whatever the status.
 * onCreate resets isLoggedIn to "N" and onPause finishes the activity once it reads "Y", so the
 * screen is closed after a successful registration.
 */
package in.gradebook.edge.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity
{
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_register);
	setTitle("Register");
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	// Resetting the flag stops onPause from finishing the activity because of an earlier session's
	// value.
	saveData("isLoggedIn", "N");
}

@Override
public void onPause()
{
	super.onPause();
	
	String isLoggedIn = (String) getData("isLoggedIn");
	// Checks for null first and ignores case, so "y" also counts as logged in.
	if(isLoggedIn != null && isLoggedIn.equalsIgnoreCase("Y"))
	{
		finish();
	}
}

public void cancel(View v)
{
	onBackPressed();
}

public void register(View view)
{
	String name = ((EditText) findViewById(R.register_id.name)).getText().toString().trim();
	String email = ((EditText) findViewById(R.register_id.email)).getText().toString().trim();
	String password = ((EditText) findViewById(R.register_id.password)).getText().toString();
	String confirm_password = ((EditText) findViewById(R.register_id.confirm_password)).getText().toString();
	String phone_number = ((EditText) findViewById(R.register_id.phone_number)).getText().toString();
	String city = ((EditText) findViewById(R.register_id.city)).getText().toString();
	Boolean medical_admission = ((CheckBox) findViewById(R.register_id.medical_admission)).isChecked();
	Boolean engineering_admission = ((CheckBox) findViewById(R.register_id.engineering_admission)).isChecked();
	
	// Phone and city are optional; mismatched passwords show the same dialog as empty fields.
	if(name.length() == 0 || email.length() == 0 || password.length() == 0 || confirm_password.length() == 0 || !password.equals(confirm_password))
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("Please fill the required fields (ie. name, email, password and confirm password).");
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
	
	// Saved before the request, so the email stays stored even if registration fails.
	saveData("username", email);
	// study groups: "1" for medical, "6" for engineering, comma-separated
	PARAM_URL = "user?name=" + URLEncoder.encode(name)
			+ "&loginid=" + URLEncoder.encode(email)
			+ "&password=" + URLEncoder.encode(password)
			+ "&phone=" + URLEncoder.encode(phone_number) 
			+ "&city=" + URLEncoder.encode(city)
			+ "&studygroups=" + URLEncoder.encode((medical_admission == true ? "1" : "") + ((medical_admission == true && engineering_admission == true) ? "," : "") + (engineering_admission == true ? "6" : ""));
	// With both boxes ticked, studygroups is "1,6" and is sent as 1%2C6; with neither ticked it is
	// empty.
	makeRequest();
}

@Override
protected void receivedResponse(HttpResponse response)
{
	super.receivedResponse(response);
	
	try
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		out.close();
		
		String responseString = out.toString();
		JSONObject js = new JSONObject(responseString);
		// getInt and getString throw if a key is missing, which skips both the login and the
		// toast.
		final int status = js.getInt("Status");
		final String msg = js.getString("DisplayMessage");
		
		if(status == 1)
		{
			setLoginData(js);
			changeActivity(MainActivity.class);
		}
		// The toast is posted to the UI thread after changeActivity has been called, so on success
		// it shows along with the switch.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	} catch (Exception e)
	{
		// Read, parse or key errors are only logged, and the user sees no message.
		e.printStackTrace();
	}
}

}
