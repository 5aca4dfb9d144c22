/*
 * Opens each listed screen on a 360 by 640 dp display and checks that the view right after the ad
 * banner in the same parent has a height and ends inside the parent. The contacts provider is
 * registered first so that screens which query contacts on start find one.
 */
package com.belrevex.callersmsapptalker;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.android.providers.contacts.ContactsProvider;
import com.belrevex.utils.TtsRatePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenLayoutTest {

	@Test
	public void eachScreenShowsWhatFollowsItsAd() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Class<?>[] screens = { ManagePassword.class, UnlockApp.class, CustomApps.class, TtsRatePrefs.class,
				SpeechRepeat.class, CustomMessageChooser.class, VolumeChooser.class, ManageMessages.class,
				ManageVolume.class, ContactsToSaveRec.class, ContactsToIgnoreRec.class, ContactsToReadSms.class,
				ContactsToIgnoreSms.class };
		for (Class<?> screen : screens) {
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			View ad = activity.findViewById(R.id.ad);
			ViewGroup parent = (ViewGroup) ad.getParent();
			// If the ad is the parent's last child, getChildAt returns null and the test fails
			// with NullPointerException.
			View next = parent.getChildAt(parent.indexOfChild(ad) + 1);
			// A height of 0 or a bottom past the parent's height both fail. The class name labels
			// the failure.
			assertTrue(screen.getSimpleName(), next.getHeight() > 0
					&& next.getBottom() <= parent.getHeight());
		}
	}
}
