/*
 * Runs once on a worker thread on Windows. It takes the executable path from the parent of the
 * Java home and uses netsh to find the active firewall profile. It then lists every inbound rule
 * and decides whether a rule for that path exists and is enabled for TCP on that profile.
 * needToAllowFirewall also stores the runtime info, the entry path and the profile name in
 * SystemInfo, and run reads these for the dialog, so the check must finish first. The dialog
 * appears only when a rule is missing or disabled and the skip preference is off.
 */
package app.os.windows;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.logging.Logger;
import app.core.objects.FirewallState;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javafx.scene.image.Image;

/**
 * This Thread is responsible for requesting info and checking the firewall
 * status of specific Touch Portal executable file added to the firewall Entries
 * can be multiple
 * 
 * (Windows only)
 *
 */

public class FirewallCheckThread extends Thread {

	@Override
	public void run() {

		boolean shouldSkipCheck = Pref.get().isSkipFirewallCheck();

		// needToAllowFirewall also returns false when a netsh command fails, so an error counts as
		// allowed and no dialog is shown.
		boolean isFirewallAllowed = !needToAllowFirewall();

		Logger.get().log("Firewall Check",
				"Do we need to show firewall message? " + isFirewallAllowed + "|" + shouldSkipCheck);

		// The skip preference hides only the dialog; the netsh commands above have already run and
		// filled in SystemInfo.
		if (!(isFirewallAllowed) && !(shouldSkipCheck)) {

			MessageUtil.showInfoMessageWithImageAndLink("Add Touch Portal to your Firewall!",
					"Touch Portal requires to communicate through your network between your mobile device and your desktop. Please add \n\n"
							+ SystemInfo.getInstance().getJava_firewall_entry()
							+ "\n\nto your windows firewall to allow communication and enable it (You are on a "
							+ SystemInfo.getInstance().getNetworkProfile() + " profile so enable that.)",

					new Image("/resources/firewall_entry_v3.png"),

					MainJavaFXApp.touchPortalUrl + "/faq.php?faqId=touch-portal-cannot-connect",
					Messages.getString("Firewall.link_text"),

					Messages.getString("Firewall.prefix_link_text"));
			Logger.get().logError("Firewall Check", "Firewall not set in Windows Firewall. Could not make a connection.");
		}

		Logger.get().log("Firewall Check", "Checking Java version...");

	}

	/**
	 * This method checks to see if the executable is set in a firewall entry or not
	 * 
	 * @return True=entry missing or disabled, False=allowed or confirmation failed
	 */
	private boolean needToAllowFirewall() {
		String checkFirewallCommand = "";

		Logger.get().log("System", "Touch Portal is Running on Java version: OpenJDK 17 (Internal)");
		SystemInfo.getInstance().setJava_version("OpenJDK 17  (Internal)");
		Logger.get().log("System", "Java JRE / SDK location: Internal");
		SystemInfo.getInstance().setJava_location("Internal");

		// The parent of java.home is taken as the install folder; for example, a java.home of
		// C:\App\jre gives C:\App plus the executable name.
		String path = System.getProperty("java.home");
		File javaHomeDir = new File(path);
		String exeLocation = javaHomeDir.getParent();

		String firewallEntry = "(unknown firewall entry)";
		try {
			firewallEntry = exeLocation + File.separator + "touchportal.exe";
		} catch (Exception e) {
		}
		Logger.get().log("Firewall Check", "Firewall Entry: " + firewallEntry);
		SystemInfo.getInstance().setJava_firewall_entry(firewallEntry);

		boolean isPublic = false;
		// Both flags can be set if the output names both profiles. Each then gets its own rule
		// check, and the profile stored last, Private, is the one shown in the dialog.
		boolean isPrivate = false;

		try {
			// This line will check which profile is active
			checkFirewallCommand = "netsh advfirewall show currentprofile";
			// All of stdout is read before waitFor, so the child process cannot stall on a full
			// output pipe.
			Process p1 = Runtime.getRuntime().exec(checkFirewallCommand);
			StringBuilder processOutput = new StringBuilder();

			try (BufferedReader processOutputReader = new BufferedReader(
					new InputStreamReader(p1.getInputStream()));) {
				String readLine;

				while ((readLine = processOutputReader.readLine()) != null) {
					processOutput.append(readLine + System.lineSeparator());
				}

				p1.waitFor();
			}

			// Lowercasing makes the phrase tests and the later path search ignore case, as Windows
			// paths do.
			String result = processOutput.toString().trim().toLowerCase();

			if (result.contains("public profile settings")) {
				isPublic = true;
				Logger.get().log("Firewall Check", "Touch Portal is on a public network profile");
				SystemInfo.getInstance().setNetworkProfile("Public");
			}

			if (result.contains("private profile settings")) {
				isPrivate = true;
				Logger.get().log("Firewall Check", "Touch Portal is on a private network profile");
				SystemInfo.getInstance().setNetworkProfile("Private");
			}

			checkFirewallCommand = "netsh advfirewall firewall show rule name=all dir=in verbose";
			Process p = Runtime.getRuntime().exec(checkFirewallCommand);
			processOutput = new StringBuilder();

			try (BufferedReader processOutputReader = new BufferedReader(new InputStreamReader(p.getInputStream()));) {
				String readLine;

				while ((readLine = processOutputReader.readLine()) != null) {
					processOutput.append(readLine + System.lineSeparator());
				}

				p.waitFor();
			}

			result = processOutput.toString().trim().toLowerCase();

			// This is a plain substring test over the whole dump: any rule text containing the
			// path counts as found, and the profile and protocol checks follow.
			if (result.contains(firewallEntry.toLowerCase())) {
				ArrayList<FirewallState> states = parseFirewallStates(result, firewallEntry);
				// Returns true at the first disabled rule that matches the active profile and TCP.
				// Rules for other profiles or protocols are ignored, so if the only rules are UDP
				// the loop falls through to false.
				for (FirewallState state : states) {
					// profile 2 = public, protocol type 1 = TCP
					if (isPublic && state.getProfile() == 2
							&& state.getProtocolType() == 1) {
						if (!state.isEnabled()) {
							Logger.get().logError("Firewall Check",
									"Firewall entry found but is disabled, possibly no connection for Touch Portal");
							return true;
						} else {
							Logger.get().log("Firewall Check", "Firewall entry found and is enabled! (Public profile)");
						}
					}

					// profile 1 = private, protocol type 1 = TCP
					if (isPrivate && state.getProfile() == 1
							&& state.getProtocolType() == 1) {
						if (state.isEnabled()) {
							Logger.get().log("Firewall Check", "Firewall entry found and is enabled! (Private profile)");
						} else {
							Logger.get().logError("Firewall Check",
									"Firewall entry found but is disabled, possibly no connection for Touch Portal");
							return true;
						}
					}
				}
				// Reached when no relevant rule was disabled, including when no rule matched the
				// active profile and TCP at all.
				return false;
			} else {
				Logger.get().log("Firewall Check", "Firewall entry was not found...");
				return true;
			}
		} catch (Exception e) {
			Logger.get().logError("Firewall Check", "Firewall Entry failed...");
			Logger.get().logError("Firewall Check", "Reason: " + e.getMessage());
			// Any failure in either command or in parsing is reported as "no action needed", as
			// the method's contract states.
			return false;
		}
	}

	/**
	 * Expects the already lowercased dump. For each occurrence of the path it steps back to the
	 * nearest preceding '-', taken as the start of that rule's block, and hands that slice to
	 * FirewallState.parse, giving one state per occurrence.
	 */
	private ArrayList<FirewallState> parseFirewallStates(String result, String firewallEntry) {
		ArrayList<FirewallState> resultList = new ArrayList<>();

		int entryLocation = result.indexOf(firewallEntry.toLowerCase());

		while (entryLocation > -1) {
			int locationStart = result.lastIndexOf("-", entryLocation);

			// A rule block is assumed to fit in 1100 characters; the window is capped at the end
			// of the dump so the last rule does not run out of range. A shorter block passes some
			// of the next rule's text to parse.
			String sub = result.substring(locationStart, Math.min(locationStart + 1100, result.length()));

			FirewallState newFirewallState = FirewallState.parse(sub);

			resultList.add(newFirewallState);

			// The search resumes past the current match, so each occurrence is parsed once and the
			// loop ends when indexOf returns -1.
			entryLocation = result.indexOf(firewallEntry.toLowerCase(), entryLocation + firewallEntry.length());
		}

		return resultList;
	}
}
