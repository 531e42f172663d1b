/*
 * Drives the Cyanoboot preference screen under Robolectric against the folder named by the
 * BOOTDATA environment variable, which holds one flag file per boot option. Each test starts from
 * an empty folder, builds the activity, taps rows through click, and then checks the files on disk
 * and the titles shown. Positions 0 to 2 are the device, altboot and clearboot flags, and position
 * 3 is credits.
 */
package com.norlenix.nthiddensettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyanobootTest {
	/**
	 * Shared with NoRootTest, so both suites look for flags in the same folder.
	 */
	static final File BOOTDATA = new File(System.getenv("BOOTDATA"));

	/** Clicks the entry at position on the screen's list, as a tap does, once the list is bound. */
	static void click(Cyanoboot screen, int position) {
		// Without idling, queued main-thread work may not have run yet, and performItemClick could
		// find no row at position.
		shadowOf(Looper.getMainLooper()).idle();
		screen.getListView().performItemClick(null, position, 0);
	}

	@Before
	public void emptyBootdata() {
		// The folder may not exist on the first run; creating it lets listFiles return an array
		// instead of null.
		BOOTDATA.mkdirs();
		for (File flag : BOOTDATA.listFiles()) {
			flag.delete();
		}
	}

	@Test
	public void launcherOpensScreenShowingEachFlagState() throws Exception {
		new File(BOOTDATA, "u-boot.altboot").createNewFile();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.norlenix.nthiddensettings");
		assertEquals(Cyanoboot.class.getName(), launch.getComponent().getClassName());

		PreferenceScreen entries = Robolectric.buildActivity(Cyanoboot.class, launch).setup().get().getPreferenceScreen();
		// Three flag entries plus credits. With only the altboot file present, its summary reads
		// as set, while the other two show their unset wording.
		assertEquals(4, entries.getPreferenceCount());
		String[][] expected = {
			{"emmc_pref", "Always Boot To EMMC", "Currently set to Default Boot Sequence"},
			{"altboot_pref", "Do not boot to altboot.img", "Currently set to boot to altboot.img"},
			{"clearboot_pref", "Automatically clear Boot Count", "Currently set to not automatically clear boot count"},
			{"credits_pref", "Credits", null}};
		for (int i = 0; i < expected.length; i++) {
			Preference entry = entries.getPreference(i);
			assertEquals(expected[i][0], entry.getKey());
			assertEquals(expected[i][1], entry.getTitle());
			assertEquals(expected[i][2], entry.getSummary());
		}
	}

	@Test
	public void clickTogglesEachFlagFile() throws Exception {
		String[][] flags = {
			{"u-boot.device", "Default Boot Sequence", "Always Boot To EMMC"},
			{"u-boot.altboot", "Do not boot to altboot.img", "Alternate Boot"},
			{"u-boot.clearboot", "Do not automatically clear boot count", "Automatically clear Boot Count"}};
		Cyanoboot screen = Robolectric.buildActivity(Cyanoboot.class).setup().get();
		for (int i = 0; i < flags.length; i++) {
			File flag = new File(BOOTDATA, flags[i][0]);
			click(screen, i);
			// A first tap creates the flag with content 1 and mode 644 and flips the title to the
			// set wording; a second tap deletes the file.
			assertEquals("1", new String(Files.readAllBytes(flag.toPath())));
			assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(flag.toPath())));
			assertEquals(flags[i][1], screen.getPreferenceScreen().getPreference(i).getTitle());

			click(screen, i);
			assertFalse(flag.exists());
			assertEquals(flags[i][2], screen.getPreferenceScreen().getPreference(i).getTitle());
		}
	}

	@Test
	public void creditsOpensForumPost() {
		Cyanoboot screen = Robolectric.buildActivity(Cyanoboot.class).setup().get();
		// Position 3 is credits, which starts a VIEW intent for the forum post instead of touching
		// any flag.
		click(screen, 3);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://forum.xda-developers.com/showpost.php?p=23075808&postcount=1", view.getDataString());
	}
}
