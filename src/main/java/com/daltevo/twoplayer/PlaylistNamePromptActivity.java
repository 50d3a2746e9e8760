/*
 * Prompts for a text value in a window placed at the top center and returns it to the caller. A
 * non-empty "title" extra replaces the prompt text, and "value" pre-fills the edit box. OK returns
 * RESULT_OK with "value" and the original as "oldValue". Cancel or Back returns RESULT_CANCELED
 * with an empty "value".
 */
package com.daltevo.twoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PlaylistNamePromptActivity extends Activity {

	EditText editText;
	String oldValue;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_prompt_dlg);
		getWindow().setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		
		// A missing extras bundle or a missing title throws and is swallowed, which leaves the
		// layout's prompt text in place.
		try {
			String s=getIntent().getExtras().getString("title");
			if (s.length()>0){
				TextView promptText=(TextView)findViewById(R.id.promptText);
				promptText.setText(s);
			}
		} catch (Exception EX) {

		}
		
		try {
			editText = (EditText) findViewById(R.id.promptEdit);
			editText.setText(getIntent().getExtras().getString("value"));
			oldValue = getIntent().getExtras().getString("value");
		} catch (Exception EX) {

		}
		
		Button okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				executeDone();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				executeCancel();
			}
		});
		
	}
	
	/**
	 * executeCancel sets the canceled result and finishes before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		executeCancel();
		super.onBackPressed();
	}
	
	private void executeDone(){
		String text=editText.getText().toString();
		// An empty entry is ignored and the dialog stays open.
		if (text.length()!=0){
			Intent resultIntent = new Intent();
			resultIntent.putExtra("oldValue", oldValue);
			resultIntent.putExtra("value",text);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
	
	private void executeCancel(){
		Intent resultIntent = new Intent();
		resultIntent.putExtra("value","");
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

}
