/*
 * The Photoshop integration against the Photoshop stand-in (its remote connection with the
 * password-derived encryption, on the fixed local port the client dials): the client is connected
 * as the onboarding's connect button connects it (password setting, then Photoshop.reconnect()).
 * The Photoshop actions are offered on Windows and macOS only, so on this machine the actions are
 * built as the editor builds them and run on a flow thread as a button press runs them. The
 * outcome is read from what the stand-in logs it carried out and from the states and events the
 * client publishes.
 */
package app.integrations.photoshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.StandIn;
import app.core.api.Flows;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.integrations.BusRecorder;
import app.integrations.photoshop.actions.PhotoShopAddLayerAction;
import app.integrations.photoshop.actions.PhotoShopLockCurrentLayerAction;
import app.integrations.photoshop.actions.PhotoShopSetBrushSizeAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerOpacityAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerVisibilitiyAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentToolAction;
import app.integrations.photoshop.events.PhotoShopOnToolChangedEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerVisibilityChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolRadiusChangeEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class PhotoshopTest {

	private static final String PASSWORD = "ps-secret";
	private static StandIn photoshop;
	@RegisterExtension
	final BusRecorder bus = new BusRecorder();

	@BeforeAll
	static void startStandInAndClient() throws Exception {
		StandIn.holdFixedPorts();
		FxTestSupport.startFx();
		photoshop = StandIn.start("stubs/photoshop/PhotoshopServer.java", PASSWORD).awaitPort(Photoshop.PORT);
		Pref.get().setPhotoshopIp("127.0.0.1");
		// as the onboarding's connect button does: store the password, then reconnect
		Pref.get().setPhotoshopPassword(PASSWORD);
		// a tool read by an earlier connection is no sign of this one
		StateAwarenessManager.getInstance().updateState(Photoshop.STATE_ID_CURRENT_TOOL, "");
		Photoshop.get().reconnect();
		FxTestSupport.waitFor("the client to connect and read the current tool", 30000, () -> "paintbrushTool".equals(Flows.valueOf(Photoshop.STATE_ID_CURRENT_TOOL)));
	}

	@AfterAll
	static void stop() throws Exception {
		Pref.get().setPhotoshopPassword("");
		if (photoshop != null) {
			photoshop.close();
		}
	}

	@Test
	void layerActionsChangeTheDocumentAndALockedLayerRefusesWithoutStallingTheQueue() throws Exception {
		PhotoShopSetCurrentLayerOpacityAction opacity = new PhotoShopSetCurrentLayerOpacityAction();
		opacity.updateData("kOV", 40);
		PhotoShopSetCurrentLayerVisibilitiyAction hide = new PhotoShopSetCurrentLayerVisibilitiyAction();
		hide.updateData("kA", 2);
		Flows.runUnsaved(new PhotoShopAddLayerAction(), opacity, hide);

		// the opacity can come back before the layer is hidden
		FxTestSupport.waitFor("the new layer's opacity and visibility in the client", 20000, () -> StateAwarenessManager.getInstance().getConnectorState(Photoshop.STATE_ID_CURRENT_LAYER_OPACITY) == 40
				&& Flows.valueOf(Photoshop.STATE_ID_CURRENT_LAYER_NAME).startsWith("Layer ")
				&& "Hidden".equals(Flows.valueOf(Photoshop.STATE_ID_CURRENT_LAYER_VISIBILITY)));
		photoshop.awaitLine("the new layer hidden in the document", 20000, l -> l.contains("script -> layerInfo | 40 | 100 | false | false | Layer "));
		PhotoshopOnCurrentLayerVisibilityChangeEvent hidden = new PhotoshopOnCurrentLayerVisibilityChangeEvent();
		hidden.updateData("kC", "hidden");
		assertTrue(bus.fires(hidden));

		// a locked layer refuses the opacity; the next scripts still go through
		PhotoShopLockCurrentLayerAction lock = new PhotoShopLockCurrentLayerAction();
		lock.updateData("kSB", true);
		opacity.updateData("kOV", 10);
		photoshop.clearLines();
		Flows.runUnsaved(lock, opacity);
		photoshop.awaitLine("the refusal", 20000, l -> l.contains("script -> Error: the layer") && l.contains("is locked"));
		FxTestSupport.waitFor("the locked state", 20000, () -> "Locked".equals(Flows.valueOf(Photoshop.STATE_ID_CURRENT_LAYER_LOCKED_STATE)));

		lock.updateData("kSB", false);
		opacity.updateData("kOV", 70);
		Flows.runUnsaved(lock, opacity);
		FxTestSupport.waitFor("the opacity and lock after unlocking", 20000, () -> StateAwarenessManager.getInstance().getConnectorState(Photoshop.STATE_ID_CURRENT_LAYER_OPACITY) == 70
				&& "Not Locked".equals(Flows.valueOf(Photoshop.STATE_ID_CURRENT_LAYER_LOCKED_STATE)));
	}

	@Test
	void toolAndBrushSizeComeBackAsStatesAndABrushlessToolKeepsTheSize() throws Exception {
		PhotoShopSetCurrentToolAction tool = new PhotoShopSetCurrentToolAction();
		tool.updateData("kT", "eraserTool");
		PhotoShopSetBrushSizeAction size = new PhotoShopSetBrushSizeAction();
		size.updateData("kOV", 55);
		Flows.runUnsaved(tool, size);

		FxTestSupport.waitFor("the tool and brush size in the client", 20000, () -> "eraserTool".equals(Flows.valueOf(Photoshop.STATE_ID_CURRENT_TOOL))
				&& "55".equals(Flows.valueOf(Photoshop.STATE_ID_BRUSH_RADIUS_VALUE)));
		PhotoShopOnToolChangedEvent toolEvent = new PhotoShopOnToolChangedEvent();
		toolEvent.updateData("kT", "ERASERTOOL");
		toolEvent.updateData("kC", 0);
		FxTestSupport.waitFor("the tool event", 10000, () -> bus.fires(toolEvent));
		PhotoshopOnCurrentToolRadiusChangeEvent radius = new PhotoshopOnCurrentToolRadiusChangeEvent();
		radius.updateData("kT", 55);
		radius.updateData("kC", 0);
		FxTestSupport.waitFor("the radius event", 10000, () -> bus.fires(radius));

		// the move tool has no brush: the size is refused and the client keeps 55 (the flow ends
		// with an opacity, whose answer the client reads after the refusal)
		bus.clear();
		tool.updateData("kT", "moveTool");
		size.updateData("kOV", 80);
		PhotoShopSetCurrentLayerOpacityAction last = new PhotoShopSetCurrentLayerOpacityAction();
		last.updateData("kOV", 65);
		Flows.runUnsaved(tool, size, last);
		FxTestSupport.waitFor("the move tool and the flow's last answer", 20000, () -> "moveTool".equals(Flows.valueOf(Photoshop.STATE_ID_CURRENT_TOOL))
				&& StateAwarenessManager.getInstance().getConnectorState(Photoshop.STATE_ID_CURRENT_LAYER_OPACITY) == 65);
		photoshop.awaitLine("the refused size", 20000, l -> l.contains("brushSizeSet | ERROR"));
		assertEquals("55", Flows.valueOf(Photoshop.STATE_ID_BRUSH_RADIUS_VALUE));
		assertFalse(bus.fires(radius));
	}

}
