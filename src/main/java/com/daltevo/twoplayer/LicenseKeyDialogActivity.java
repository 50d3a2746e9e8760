/*
 * Dialog-styled activity for entering a licence email and key. onCreate loads the pair stored in
 * the default SharedPreferences, and if LicenseReceiver accepts it, both fields are locked so OK
 * merely closes. Otherwise executeDone checks the entry and updates the per-field markers. On
 * success it saves the pair, marks the app licensed and shows a confirmation whose OK finishes the
 * activity; on failure it shows an alert and stays open. Cancel and Back finish without saving.
 */
package com.daltevo.twoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LicenseKeyDialogActivity extends Activity 
{
	EditText emailEditText;
	EditText licenseEditText;
	TextView emailEditValid;
	TextView licenseEditValid;
	String oldValue;
	private boolean wasValid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.license_key_prompt_dlg);
		this.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    	
		emailEditText = (EditText)findViewById(R.id.emailEdit);
		licenseEditText = (EditText)findViewById(R.id.licenseKeyEdit);
		emailEditValid = (TextView)findViewById(R.id.emailEditValid);
		licenseEditValid = (TextView)findViewById(R.id.licenseKeyValid);
		
    	emailEditValid.setVisibility(View.INVISIBLE);
    	licenseEditValid.setVisibility(View.INVISIBLE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String email = prefs.getString("LICENSE_EMAIL", "");
		String licenseKey = prefs.getString("LICENSE_KEY", "");
		
		// Fixed here for the life of the activity; it decides whether OK checks input or just
		// closes.
		wasValid = LicenseReceiver.isLicenseKeyValid(email, licenseKey);
		
		emailEditText.setText(email);
		licenseEditText.setText(licenseKey);

		
		// A key that is already valid can't be edited from this dialog.
		if (wasValid)
		{
			emailEditText.setEnabled(false);
			emailEditText.setFocusable(false);
			licenseEditText.setEnabled(false);
			licenseEditText.setFocusable(false);
			Button done = (Button)findViewById(R.id.okButton);
			done.requestFocus();
		}

		Button doneButton = (Button)findViewById(R.id.okButton);
		doneButton.setOnClickListener
		(
			new Button.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					executeDone();
				}
			}
		);
		
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener
		(
			new Button.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					executeCancel();
				}
			}
		);
	}

	@Override
	public void onBackPressed() 
	{
		// executeCancel already finishes the activity; super.onBackPressed then applies its
		// default handling.
		executeCancel();
		super.onBackPressed();
	}

	
	private void executeDone()
	{
		if (wasValid)
		{
			// already had a valid key, so just dismiss the dialog.
			this.finish();
		}
		else
		{
			String enteredEmail = emailEditText.getText().toString();
			String enteredLicense = licenseEditText.getText().toString();
			
			boolean okay = true;
			
			// This specific pair clears the licensed state, and the same input is still checked
			// afterwards.
			if (enteredEmail.equals("revoke") && enteredLicense.equals("666"))
			{
				LicenseReceiver.getInstance(this).setIsLicensed(this, false);
			}
	    	
	    	// Both checks run before the decision, so both markers are updated in one pass.
	    	if (enteredEmail.length() == 0)
	    	{
	    		emailEditValid.setVisibility(View.VISIBLE);
	    		okay = false;
	    	}
	    	else
	    	{
	    		emailEditValid.setVisibility(View.INVISIBLE);
	    	}
	    	
	    	boolean validLicense = LicenseReceiver.isLicenseKeyValid(enteredEmail, enteredLicense);
	    	
			// Either an empty key or one that isLicenseKeyValid rejects for this email shows the
			// key marker.
			if (enteredLicense.length() == 0 || !validLicense)
			{
				licenseEditValid.setVisibility(View.VISIBLE);
	    		okay = false;
			}
			else
			{
				emailEditText.setBackgroundColor(0xFFFFFFFF);
				licenseEditValid.setVisibility(View.INVISIBLE);
			}
			
			if (okay)
			{
				// The pair is saved only when both checks pass; setIsLicensed is called before
				// commit writes it.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("LICENSE_EMAIL", enteredEmail);
				editor.putString("LICENSE_KEY", enteredLicense);
	
				LicenseReceiver.getInstance(this).setIsLicensed(this, true);
		
				editor.commit();
				
				LicenseKeyAcceptedDialog();
			}
			else
			{
	    		// The alert's OK does nothing, leaving the fields open for correction.
	    		LicenseKeyBadDialog();
			}
		}
	}
	
	
	private void LicenseKeyAcceptedDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.app_name);

		builder.setCancelable(true);
		builder.setMessage("License key accepted. Thank you for your patronage.");
		builder.setPositiveButton("OK",
	    		 new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface parent, int which) 
					{
						finish();
					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	private void LicenseKeyBadDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.app_name);

		builder.setCancelable(true);
		builder.setMessage("Invalid license key.");
		builder.setPositiveButton("OK",
	    		 new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface parent, int which) 
					{
					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	private void executeCancel()
	{
		this.finish();
	}
}
