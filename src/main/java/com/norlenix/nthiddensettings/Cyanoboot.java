/*
 * Shows a preference screen that toggles three boot flag files under /bootdata, named
 * u-boot.device, u-boot.altboot and u-boot.clearboot, each through a root shell. A flag counts as
 * on when its file exists. onCreate asks the three query methods for each flag's state and labels
 * every preference with the action a click would take. The shared click listener then deletes the
 * file if it exists, or creates it otherwise, and calls onCreate again so the labels follow the
 * new state. A credits entry opens a web page in a browser instead.
 */
package com.norlenix.nthiddensettings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Every shell call here runs synchronously on the calling thread, which is the UI thread for both
 * onCreate and clicks.
 */
public class Cyanoboot extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	/**
	 * One listener serves all four preferences and branches on the key. The keys are matched by
	 * separate if blocks, so at most one matches per click.
	 */
	private OnPreferenceClickListener preference_click = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();

			// Toggle logic: emmcBoot() true means the flag file exists, so the click deletes it.
			// Otherwise it writes the file containing 1 and makes it world-readable.
			if (key.equals("emmc_pref")) {
				if (emmcBoot()) {
					try {
						if(Hacks.hasRoot()) {
							Process localProcess = Runtime.getRuntime().exec("su");
							DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
							toProcess.writeBytes("rm /bootdata/u-boot.device\n");
							// The trailing exit makes the su shell end after the command. Without
							// it the shell keeps waiting for input on stdin and waitFor below
							// would block forever.
							toProcess.writeBytes("exit\n");
							toProcess.flush();
							localProcess.waitFor();
							localProcess.destroy();
						} else {
							// When Hacks.hasRoot() returns false nothing is changed, but onCreate
							// still re-runs below and shows the unchanged state.
							Toast.makeText(Cyanoboot.this, "Missing /system/bin/su", Toast.LENGTH_SHORT).show();
						}
					} catch (IOException | InterruptedException e) {
						// I/O or interrupt failures are rethrown unchecked, so they escape the
						// click handler instead of being shown to the user.
						throw new RuntimeException(e);
					}
				} else {
					try {
						if(Hacks.hasRoot()) {
							Process localProcess = Runtime.getRuntime().exec("su");
							DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
							// echo -n writes the single character 1 with no newline. The chmod 644
							// leaves the file owner-writable and readable by all.
							toProcess.writeBytes("echo -n \"1\" > /bootdata/u-boot.device\n");
							toProcess.writeBytes("chmod 644 /bootdata/u-boot.device\n");
							toProcess.writeBytes("exit\n");
							toProcess.flush();
							localProcess.waitFor();
							localProcess.destroy();
						} else {
							Toast.makeText(Cyanoboot.this, "Missing /system/bin/su", Toast.LENGTH_SHORT).show();
						}
					} catch (IOException | InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				// Re-running onCreate re-queries all three flags, three more su processes, and
				// resets titles and summaries. Because it runs after waitFor, the new file state
				// is already on disk when it is read.
				Cyanoboot.this.onCreate(null);
			}

			// Same delete-or-create toggle as the eMMC branch, applied to the altboot flag file.
			if (key.equals("altboot_pref")) {
				if (altBoot()) {
					try {
						if(Hacks.hasRoot()) {
							Process localProcess = Runtime.getRuntime().exec("su");
							DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
							toProcess.writeBytes("rm /bootdata/u-boot.altboot\n");
							toProcess.writeBytes("exit\n");
							toProcess.flush();
							localProcess.waitFor();
							localProcess.destroy();
						} else {
							Toast.makeText(Cyanoboot.this, "Missing /system/bin/su", Toast.LENGTH_SHORT).show();
						}
					} catch (IOException | InterruptedException e) {
						throw new RuntimeException(e);
					}
				} else {
					try {
						if(Hacks.hasRoot()) {
							Process localProcess = Runtime.getRuntime().exec("su");
							DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
							toProcess.writeBytes("echo -n \"1\" > /bootdata/u-boot.altboot\n");
							toProcess.writeBytes("chmod 644 /bootdata/u-boot.altboot\n");
							toProcess.writeBytes("exit\n");
							toProcess.flush();
							localProcess.waitFor();
							localProcess.destroy();
						} else {
							Toast.makeText(Cyanoboot.this, "Missing /system/bin/su", Toast.LENGTH_SHORT).show();
						}
					} catch (IOException | InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				Cyanoboot.this.onCreate(null);
			}

			// Same toggle again, for the clearboot flag file.
			if (key.equals("clearboot_pref")) {
				if (clearBoot()) {
					try {
						if(Hacks.hasRoot()) {
							Process localProcess = Runtime.getRuntime().exec("su");
							DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
							toProcess.writeBytes("rm /bootdata/u-boot.clearboot\n");
							toProcess.writeBytes("exit\n");
							toProcess.flush();
							localProcess.waitFor();
							localProcess.destroy();
						} else {
							Toast.makeText(Cyanoboot.this, "Missing /system/bin/su", Toast.LENGTH_SHORT).show();
						}
					} catch (IOException | InterruptedException e) {
						throw new RuntimeException(e);
					}
				} else {
					try {
						if(Hacks.hasRoot()) {
							Process localProcess = Runtime.getRuntime().exec("su");
							DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
							toProcess.writeBytes("echo -n \"1\" > /bootdata/u-boot.clearboot\n");
							toProcess.writeBytes("chmod 644 /bootdata/u-boot.clearboot\n");
							toProcess.writeBytes("exit\n");
							toProcess.flush();
							localProcess.waitFor();
							localProcess.destroy();
						} else {
							Toast.makeText(Cyanoboot.this, "Missing /system/bin/su", Toast.LENGTH_SHORT).show();
						}
					} catch (IOException | InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				Cyanoboot.this.onCreate(null);
			}

			if (key.equals("credits_pref")) {
				String url = "http://forum.xda-developers.com/showpost.php?p=23075808&postcount=1";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

			// Returning true reports the click as handled for every key, including ones no branch
			// matched.
			return true;
	    }
	};

	/**
	 * Each findPreference key must exist in the cyanoboot resource; a missing key yields null and
	 * the setTitle call would throw. The title always names the opposite of the current state, the
	 * action a click performs. For example, if u-boot.device exists, the title reads Default Boot
	 * Sequence and the summary says it currently always boots to EMMC.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.cyanoboot);
       
        Preference emmc_pref = findPreference("emmc_pref");
        if (emmcBoot()) {
        	emmc_pref.setTitle("Default Boot Sequence");
			emmc_pref.setSummary("Currently set to always boot to EMMC");
        } else {
        	emmc_pref.setTitle("Always Boot To EMMC");
			emmc_pref.setSummary("Currently set to Default Boot Sequence");
        }
        emmc_pref.setOnPreferenceClickListener(preference_click);

        Preference altboot_pref = findPreference("altboot_pref");
        if (altBoot()) {
        	altboot_pref.setTitle("Do not boot to altboot.img");
        	altboot_pref.setSummary("Currently set to boot to altboot.img");
        } else {
        	altboot_pref.setTitle("Alternate Boot");
        	altboot_pref.setSummary("Currently set to not boot to altboot.img");
        }
        altboot_pref.setOnPreferenceClickListener(preference_click);

        Preference clearboot_pref = findPreference("clearboot_pref");
        if (clearBoot()) {
        	clearboot_pref.setTitle("Do not automatically clear boot count");
        	clearboot_pref.setSummary("Currently set to automatically clear boot count");
        } else {
        	clearboot_pref.setTitle("Automatically clear Boot Count");
        	clearboot_pref.setSummary("Currently set to not automatically clear boot count");
        }
        clearboot_pref.setOnPreferenceClickListener(preference_click);

        Preference credits_pref = findPreference("credits_pref");
        credits_pref.setOnPreferenceClickListener(preference_click);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}

    /**
     * Asks a root shell whether /bootdata/u-boot.device is a regular file and turns its printed
     * answer into a boolean. The false default is also returned when su fails, when the shell
     * prints nothing, or when an exception is caught and logged.
     */
    public boolean emmcBoot() {
    	boolean boot_emmc = false;
    	try {
			Process localProcess = Runtime.getRuntime().exec("su");
			DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
			// The shell itself does the test and echoes true or false, so the app needs no direct
			// read access to /bootdata.
			toProcess.writeBytes("if [ -f /bootdata/u-boot.device ]; then echo true; else echo false; fi\n");
			toProcess.writeBytes("exit\n");
			toProcess.flush();

            int read;
            char[] buffer = new char[256];
            BufferedReader reader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()), 256);
            StringBuffer output = new StringBuffer();
            // Stdout is drained until end of stream before waitFor. read returns -1 at end of
            // stream, which ends the loop. Only stdout is read; stderr is left unread.
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();

            localProcess.waitFor();
            localProcess.destroy();
            String result = output.toString();
            // Stripping CR and LF turns true followed by a newline into exactly true, which gives
            // true. An answer of false, empty output, or any extra text such as an su message on
            // stdout gives false.
            if ("true".equals(result.replaceAll("\\r|\\n", ""))){
            	boot_emmc = true;
            }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return boot_emmc;
    }

    /**
     * Same query as emmcBoot, but for /bootdata/u-boot.altboot. It shares the same false result on
     * any failure or unexpected output.
     */
    public boolean altBoot() {
    	boolean boot_alt = false;
    	try {
			Process localProcess = Runtime.getRuntime().exec("su");
			DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
			toProcess.writeBytes("if [ -f /bootdata/u-boot.altboot ]; then echo true; else echo false; fi\n");
			toProcess.writeBytes("exit\n");
			toProcess.flush();

            int read;
            char[] buffer = new char[256];
            BufferedReader reader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()), 256);
            StringBuffer output = new StringBuffer();
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();

            localProcess.waitFor();
            localProcess.destroy();
            String result = output.toString();
            // Only an exact true after removing line breaks turns the flag on.
            if ("true".equals(result.replaceAll("\\r|\\n", ""))){
            	boot_alt = true;
            }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return boot_alt;
    }

    /**
     * Same query pattern, checking /bootdata/u-boot.clearboot. onCreate uses the result to pick
     * labels, and the click listener uses it to decide between deleting and creating the file.
     */
    public boolean clearBoot() {
    	boolean clear_boot = false;
    	try {
			Process localProcess = Runtime.getRuntime().exec("su");
			DataOutputStream toProcess = new DataOutputStream(localProcess.getOutputStream());
			toProcess.writeBytes("if [ -f /bootdata/u-boot.clearboot ]; then echo true; else echo false; fi\n");
			toProcess.writeBytes("exit\n");
			toProcess.flush();

            int read;
            char[] buffer = new char[256];
            BufferedReader reader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()), 256);
            StringBuffer output = new StringBuffer();
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();

            localProcess.waitFor();
            localProcess.destroy();
            String result = output.toString();
            // Here too, a denied su or garbled output reads as the flag being off, so the next
            // click would try to create the file.
            if ("true".equals(result.replaceAll("\\r|\\n", ""))){
            	clear_boot = true;
            }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return clear_boot;
    }
}
