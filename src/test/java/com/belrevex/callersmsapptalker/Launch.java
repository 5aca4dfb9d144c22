package com.belrevex.callersmsapptalker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, this app's host, starts MainActivity through its lifecycle, and this
 * prints what the screen shows and the activity it went on to, if any.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		// setup() takes the activity through create, start and resume.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(activity.getWindow().getDecorView());
		// With the app locked, MainActivity finishes at once, and this prints the activity that
		// follows.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("-> " + next.getComponent().getClassName());
		}
	}

	private static void print(View view) {
		// Hidden views are skipped together with all of their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
