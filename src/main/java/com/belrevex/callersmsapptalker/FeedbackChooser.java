/*
 * Collects a typed feature request and offers it to mail apps. Submit trims the text and refuses
 * an empty one with a toast. Otherwise it builds a send intent with a fixed subject, and starts a
 * chooser only when some activity resolves that intent; if none does, it tells the user no mail
 * client is found.
 */
package com.belrevex.callersmsapptalker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * "Request a feature": the written request is handed to one of the user's mail apps.
 */
public class FeedbackChooser extends Activity implements View.OnClickListener {

	EditText description;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, since window features cannot be changed once the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		description = (EditText) findViewById(R.id.description);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String request = description.getText().toString().trim();
		if (request.equals("")) {
			Toast.makeText(getApplicationContext(), getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("message/rfc822");
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_subject));
		mail.putExtra(Intent.EXTRA_TEXT, request);
		if (mail.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
		} else {
			startActivity(Intent.createChooser(mail, getString(R.string.request_intent_title)));
		}
	}
}
