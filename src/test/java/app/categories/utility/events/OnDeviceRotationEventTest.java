/*
 * A device event on a button: when the phone that shows the page reports a rotation, the button's
 * rotation event runs its actions with the orientation and device name as local values.
 */
package app.categories.utility.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.TestPhone;
import app.core.api.Flows;
import app.core.objects.TemplatePage;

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
		TemplatePage page = Flows.put(Flows.savePage("RotationEvent"), 2, 1, Flows.events(new OnDeviceRotationEvent(),
				Flows.append(trace, "$local{DeviceRotationDeviceName} turned to $local{DeviceRotationOrientation};")));

		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			phone.send(new JSONObject().put("type", "deviceRotation").put("orientation", 2).put("screenWidth", 667).put("screenHeight", 1000));

			FxTestSupport.waitFor("the rotation event", 10000, () -> !Flows.read(trace).isEmpty());
			assertEquals("TestPhone turned to 2;", Flows.read(trace));
		}
	}
}
