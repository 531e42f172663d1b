/*
 * Taps the first flag row with no su reachable and checks that only a toast appears and the device
 * flag file is never created.
 */
package com.norlenix.nthiddensettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs in its own surefire execution, whose PATH holds no su. */
@RunWith(RobolectricTestRunner.class)
public class NoRootTest {
	@Test
	public void clickWithoutSuShowsToastAndChangesNothing() {
		Cyanoboot screen = Robolectric.buildActivity(Cyanoboot.class).setup().get();
		// Reuses the click helper and BOOTDATA folder from CyanobootTest.
		CyanobootTest.click(screen, 0);
		assertEquals("Missing /system/bin/su", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(CyanobootTest.BOOTDATA, "u-boot.device").exists());
	}
}
