/*
 * Takes the feedback screen through its three outcomes in one activity. An empty request shows a
 * toast and starts nothing, and a request with no mail app shows another toast. Once a resolve
 * entry for a message/rfc822 send intent is registered, submit starts a chooser that wraps the
 * mail intent with its subject and text.
 */
package com.belrevex.callersmsapptalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackChooserTest {

	@Test
	public void writtenRequestGoesToAMailAppChooser() {
		FeedbackChooser activity = Robolectric.buildActivity(FeedbackChooser.class).setup().get();
		EditText description = (EditText) activity.findViewById(R.id.description);

		// Nothing has been typed yet, so the empty check fires first.
		activity.findViewById(R.id.submit).performClick();
		assertEquals("Please enter something first", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		description.setText("Read emails too");
		activity.findViewById(R.id.submit).performClick();
		assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "com.example.mail";
		mailApp.activityInfo.name = "com.example.mail.Compose";
		// The mail activity is matched by action and type, the same pair the screen's send intent
		// uses.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
		activity.findViewById(R.id.submit).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send the request with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The mail intent is carried inside the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Feature request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Read emails too", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
