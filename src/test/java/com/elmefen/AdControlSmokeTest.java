package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdControlSmokeTest {

	@Test
	public void adControlStartsHiddenInAnActivityWithTheManifestPermissionsFound() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdControl adControl = new AdControl(activity);
		activity.setContentView(adControl);

		assertEquals(View.GONE, adControl.getVisibility());
		assertTrue(Commons.foundInternet && Commons.foundCallPhone && Commons.foundReadPhoneState
				&& Commons.foundAccessNetworkState);
	}
}
