/*
 * A device event on a button: when the phone that shows the page reports a rotation, the button's
 * rotation event runs its actions with the orientation and device name as local values.
 */
package app.categories.utility.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.fileio.actions.AppendToFileAction;
import app.core.api.Flows;
import app.core.api.TestPhone;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OnDeviceRotationEventTest {

	static {
		FxTestSupport.startFx();
	}

	@TempDir
	File dir;

	@Test
	void aRotationOfThePhoneRunsTheButtonsRotationEvent() throws Exception {
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		TemplatePage page = Flows.savePage("RotationEvent");
		TouchObject button = new TouchObject();
		button.addEvent(new OnDeviceRotationEvent());
		AppendToFileAction append = new AppendToFileAction();
		append.setFilePath(trace.getAbsolutePath());
		append.setTextValue("$local{DeviceRotationDeviceName} turned to $local{DeviceRotationOrientation};");
		button.addEvent(append);
		page.updateTouchObject(2, 1, button);
		page.save();
		PageManager.get().reloadPage(page.getPath());

		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			JSONObject rotation = new JSONObject();
			rotation.put("type", "deviceRotation");
			rotation.put("orientation", 2);
			rotation.put("screenWidth", 667);
			rotation.put("screenHeight", 1000);
			phone.send(rotation);

			Flows.waitFor("the rotation event", 10000, () -> read(trace).length() > 0);
			assertEquals("TestPhone turned to 2;", read(trace));
		}
	}

	private static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}
}
