/*
 * Mouse and keyboard actions under Xvfb: moving the mouse (absolute and relative) read back with
 * MouseInfo, reading the mouse location into Values, clicking a button of a window, typing keys and
 * pasting text into a text field, and the low-level key presses that go to the Linux helper as
 * messages.
 */
package app.categories.input.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import app.FxTestSupport;
import app.categories.input.RawKeyInfo;
import app.categories.input.msg.LinuxLowLevelKeyDownRequest;
import app.categories.input.msg.LinuxLowLevelKeyUpRequest;
import app.core.api.Flows;
import app.core.api.TestPhone;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.utils.MouseUtils;
import app.utils.OSUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class InputActionsTest {

	static {
		FxTestSupport.startFx();
	}

	private Stage stage;
	private TextField field;
	private Button button;
	private final AtomicInteger clicks = new AtomicInteger();

	@BeforeEach
	void showWindow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		FxTestSupport.onFx(() -> {
			field = new TextField();
			button = new Button("press");
			button.setOnAction(e -> clicks.incrementAndGet());
			stage = new Stage();
			stage.setScene(new Scene(new VBox(20, field, button), 300, 200));
			stage.setX(50);
			stage.setY(50);
			stage.show();
			stage.toFront();
			field.requestFocus();
		});
		Flows.waitFor("the window to show", 5000, () -> stage.isShowing());
	}

	@AfterEach
	void closeWindow() throws Exception {
		if (stage != null) {
			FxTestSupport.onFx(() -> stage.close());
		}
	}

	@Test
	void mouseMovesAndItsLocationGoesIntoValues() throws Exception {
		TestPhone.ensureProThisSession();
		Flows.value("input_x", "");
		Flows.value("input_y", "");
		LocalStates ls = new LocalStates();
		ls.add("$local{x}", "120");

		Flows.saveLoadAndRun(ls, move("$local{x}", "140", 0));
		assertEquals(new Point(120, 140), MouseInfo.getPointerInfo().getLocation());

		JSONObject where = new JSONObject();
		where.put("KEY_TYPE", GetMouseLocationAction.TYPE);
		where.put("kX", Flows.value("input_x", "").getJson().toString());
		where.put("kY", Flows.value("input_y", "").getJson().toString());
		Flows.saveLoadAndRun(null, move("30", "-20", 1), Flows.fromJson(where), move("x", "1", 0));

		assertEquals(new Point(150, 120), MouseInfo.getPointerInfo().getLocation());
		assertEquals("150", Flows.valueOf("input_x"));
		assertEquals("120", Flows.valueOf("input_y"));
	}

	@Test
	void clickingAButtonOfAWindow() throws Exception {
		Point center = centerOf(button);
		MouseClickAction click = new MouseClickAction();
		click.setMouseButton(MouseClickAction.BUTTON_LEFT);
		click.setClickDuration(50);
		click.setClickLocation(center);
		click.setUseMouseLocation(false);
		click.setMethod(MouseUtils.METHOD_AWT_ROBOT);

		Flows.saveLoadAndRun(null, click);

		Flows.waitFor("the button to be clicked", 5000, () -> clicks.get() == 1);
		assertEquals(center, MouseInfo.getPointerInfo().getLocation());
	}

	@Test
	void typingKeysAndPastingText() throws Exception {
		Point center = centerOf(field);
		MouseClickAction focus = new MouseClickAction();
		focus.setMouseButton(MouseClickAction.BUTTON_LEFT);
		focus.setClickLocation(center);
		focus.setClickDuration(30);
		focus.setMethod(MouseUtils.METHOD_AWT_ROBOT);
		KeyPressAction shiftA = new KeyPressAction();
		shiftA.addKeyValue(KeyEvent.VK_SHIFT);
		shiftA.addKeyValue(KeyEvent.VK_A);
		shiftA.setPressDuration(30);
		KeyPressAction b = new KeyPressAction();
		b.addKeyValue(KeyEvent.VK_B);
		b.setPressDuration(30);
		WriteTextAction paste = new WriteTextAction();
		paste.setText(" $local{word}");
		LocalStates ls = new LocalStates();
		ls.add("$local{word}", "pasted");

		Flows.saveLoadAndRun(ls, focus, shiftA, b, paste);

		Flows.waitFor("the text to arrive", 5000, () -> "Ab pasted".equals(field.getText()));
	}

	@Test
	void lowLevelKeysGoToTheLinuxHelperInOrder() throws Exception {
		assumeTrue(OSUtils.isLinuxOs());
		List<String> sent = new ArrayList<>();
		Object helper = new Object() {
			@Subscribe
			public void down(LinuxLowLevelKeyDownRequest m) {
				sent.add("down " + m.getKeyName() + " " + m.getKeyValue());
			}

			@Subscribe
			public void up(LinuxLowLevelKeyUpRequest m) {
				sent.add("up " + m.getKeyName() + " " + m.getKeyValue());
			}
		};
		PubSub.get().register(helper);
		try {
			KeyPressActionV2 keys = new KeyPressActionV2();
			keys.addKeyValue(new RawKeyInfo((byte) 29, "Ctrl"));
			keys.addKeyValue(new RawKeyInfo((byte) 46, "C"));
			keys.setPressDuration(10);
			BaseAction loaded = Flows.saveAndLoad(keys).get(0);
			sent.clear();
			Flows.saveLoadAndRun(null, loaded);
		} finally {
			PubSub.get().unregister(helper);
		}
		assertEquals(List.of("down Ctrl 29", "down C 46", "up C 46", "up Ctrl 29"), sent);
	}

	// ---- building blocks

	private static BaseAction move(String x, String y, int relative) {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", MoveMouseAction.TYPE);
		json.put("kX", x);
		json.put("kY", y);
		json.put("kMo", relative);
		json.put("kM", MouseUtils.METHOD_AWT_ROBOT);
		return Flows.fromJson(json);
	}

	private static Point centerOf(javafx.scene.Node node) throws Exception {
		return FxTestSupport.onFx(() -> {
			Bounds b = node.localToScreen(node.getBoundsInLocal());
			return new Point((int) b.getCenterX(), (int) b.getCenterY());
		});
	}
}
