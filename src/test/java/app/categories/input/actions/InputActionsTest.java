/*
 * Mouse and keyboard actions under Xvfb: moving the mouse (absolute and relative) read back with
 * MouseInfo, clicking a button of a window, typing keys and pasting text into a text field, and
 * the low-level key presses that go to the Linux helper as messages, also held while a button is
 * held on the phone.
 */
package app.categories.input.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import app.FxTestSupport;
import app.TestPhone;
import app.categories.input.RawKeyInfo;
import app.categories.input.msg.LinuxLowLevelKeyDownRequest;
import app.categories.input.msg.LinuxLowLevelKeyUpRequest;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.utils.MouseUtils;
import app.utils.OSUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
	/** What reaches the Linux helper link, as "down|up <key name> <key value>". */
	private final List<String> sent = new CopyOnWriteArrayList<>();
	private final Object helper = new Object() {
		@Subscribe
		public void down(LinuxLowLevelKeyDownRequest m) {
			sent.add("down " + m.getKeyName() + " " + m.getKeyValue());
		}

		@Subscribe
		public void up(LinuxLowLevelKeyUpRequest m) {
			sent.add("up " + m.getKeyName() + " " + m.getKeyValue());
		}
	};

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
		FxTestSupport.waitFor("the window to show", 5000, () -> stage.isShowing());
	}

	@AfterEach
	void closeWindow() throws Exception {
		if (stage != null) {
			FxTestSupport.onFx(() -> stage.close());
		}
	}

	@Test
	void mouseMovesToAPlaceAndByAnOffset() throws Exception {
		LocalStates ls = new LocalStates();
		ls.add("$local{x}", "120");

		Flows.saveLoadAndRun(ls, move("$local{x}", "140", 0));
		assertEquals(new Point(120, 140), MouseInfo.getPointerInfo().getLocation());

		// relative move, then a move with a bad number that leaves the mouse where it is
		Flows.saveLoadAndRun(null, move("30", "-20", 1), move("x", "1", 0));
		assertEquals(new Point(150, 120), MouseInfo.getPointerInfo().getLocation());
	}

	@Test
	void clickingAButtonOfAWindow() throws Exception {
		Point center = centerOf(button);

		Flows.saveLoadAndRun(null, click(center));

		FxTestSupport.waitFor("the button to be clicked", 5000, () -> clicks.get() == 1);
		assertEquals(center, MouseInfo.getPointerInfo().getLocation());
	}

	@Test
	void typingKeysAndPastingText() throws Exception {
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

		Flows.saveLoadAndRun(ls, click(centerOf(field)), shiftA, b, paste);

		FxTestSupport.waitFor("the text to arrive", 5000, () -> "Ab pasted".equals(field.getText()));
	}

	@Test
	void lowLevelKeysGoToTheLinuxHelperInOrder() throws Exception {
		assumeTrue(OSUtils.isLinuxOs());
		PubSub.get().register(helper);
		try {
			KeyPressActionV2 keys = new KeyPressActionV2();
			keys.addKeyValue(new RawKeyInfo((byte) 29, "Ctrl"));
			keys.addKeyValue(new RawKeyInfo((byte) 46, "C"));
			keys.setPressDuration(10);
			Flows.saveLoadAndRun(null, keys);
		} finally {
			PubSub.get().unregister(helper);
		}
		assertEquals(List.of("down Ctrl 29", "down C 46", "up C 46", "up Ctrl 29"), sent);
	}

	@Test
	void holdingAButtonOnThePhoneHoldsTheKeyAndItsLookUntilRelease() throws Exception {
		assumeTrue(OSUtils.isLinuxOs());
		KeyPressActionV2 shift = new KeyPressActionV2();
		shift.addKeyValue(new RawKeyInfo((byte) 42, "Shift"));
		TouchObject button = new TouchObject();
		button.setTitle("hold me");
		button.setHoldAction(shift);
		button.setHoldChangeVisualAction(Flows.title("held"));
		TemplatePage page = Flows.put(Flows.savePage("HoldKeys"), 0, 0, button);

		PubSub.get().register(helper);
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			JSONObject at = new JSONObject().put("x", 0).put("y", 0);
			phone.sendMessage("BTND", at);
			FxTestSupport.waitFor("the key down", 10000, () -> sent.equals(List.of("down Shift 42")));
			FxTestSupport.waitFor("the hold look", 10000, () -> types(phone).containsAll(List.of("tempStoreButtonVisuals", "updateButtonTitle")));
			phone.sendMessage("BTNU", at);
			FxTestSupport.waitFor("the key up", 10000, () -> sent.equals(List.of("down Shift 42", "up Shift 42")));
			FxTestSupport.waitFor("the old look", 10000, () -> types(phone).contains("restoreButtonVisuals"));
		} finally {
			PubSub.get().unregister(helper);
		}
	}

	private static List<String> types(TestPhone phone) {
		return phone.changes().stream().map(c -> c.optString("type")).toList();
	}

	// ---- building blocks

	private static BaseAction move(String x, String y, int relative) {
		return Flows.data(MoveMouseAction.TYPE, "kX", x, "kY", y, "kMo", relative, "kM", MouseUtils.METHOD_AWT_ROBOT);
	}

	/** A left click at a place on the screen, as the click editor sets it up. */
	private static MouseClickAction click(Point at) {
		MouseClickAction click = new MouseClickAction();
		click.setMouseButton(MouseClickAction.BUTTON_LEFT);
		click.setClickDuration(50);
		click.setClickLocation(at);
		click.setUseMouseLocation(false);
		click.setMethod(MouseUtils.METHOD_AWT_ROBOT);
		return click;
	}

	private static Point centerOf(javafx.scene.Node node) throws Exception {
		return FxTestSupport.onFx(() -> {
			Bounds b = node.localToScreen(node.getBoundsInLocal());
			return new Point((int) b.getCenterX(), (int) b.getCenterY());
		});
	}
}
