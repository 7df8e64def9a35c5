/*
 * Jobs of the Global events tab: an event is added and stored encrypted in events.dat, a producer
 * triggers it through the event registry (as a named timer does when it stops), its flow runs,
 * a cooling-down event runs its cooldown flow instead, events on one queue lane run one after the
 * other, and a .tpe file is imported with clashing values and names kept apart. Events that come
 * over the bus run only when a phone has reported Pro in this session; without it they are dropped.
 * An event whose compare pattern is not a valid regular expression matches nothing and does not
 * stop later events from running.
 * A Lightroom module change and a Twitch chat-mode change, as their connections post them, run
 * the events that wait for them; so do a Photoshop tool change and a StreamElements alert mute.
 */
package app.section.events;

import static app.FxTestSupport.startOnFx;
import static app.FxTestSupport.waitFor;
import static app.section.MainWindowFixture.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestPhone;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.states.actions.LogicSetValueAction;
import app.categories.timers.actions.TimerAction;
import app.categories.timers.events.OnNamedTimerStoppedEvent;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.integrations.lightroom.events.LightroomModuleChangeEvent;
import app.integrations.lightroom.msg.LightroomMsgModuleChanged;
import app.integrations.photoshop.events.PhotoShopOnToolChangedEvent;
import app.integrations.streamelements.events.StreamElementsOnAlertMuteEvent;
import app.integrations.twitch.events.OnTwitchChatEmoteOnlyEvent;
import app.integrations.twitch.msg.TwitchChatEmotesOnlyMsg;
import app.section.MainWindowFixture;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.section.events.msg.GlobalEventExecutedMsg;
import app.section.events.msg.GlobalEventTriggeredButStillCoolingDownMsg;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.CryptoUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(MainWindowFixture.class)
class GlobalEventManagerTest {

	/** Ids reported by the manager's executed and still-cooling-down notices. */
	public static class Notices {
		final List<Integer> executed = Collections.synchronizedList(new ArrayList<>());
		final List<Integer> coolingDown = Collections.synchronizedList(new ArrayList<>());

		@Subscribe
		public void onExecuted(GlobalEventExecutedMsg msg) {
			executed.add(msg.getId());
		}

		@Subscribe
		public void onCoolingDown(GlobalEventTriggeredButStillCoolingDownMsg msg) {
			coolingDown.add(msg.getId());
		}
	}

	private static final Notices notices = new Notices();
	private final String tag = Long.toString(System.nanoTime(), 36);
	@TempDir
	File dir;
	private File out;

	@BeforeAll
	static void listen() {
		PubSub.get().register(notices);
	}

	@AfterAll
	static void stopListening() {
		PubSub.get().unregister(notices);
	}

	@BeforeEach
	void emptyOutput() throws Exception {
		out = new File(dir, "out.txt");
		Files.writeString(out.toPath(), "");
	}

	private String output() {
		return Flows.read(out);
	}

	private BaseAction append(String text) {
		return Flows.append(out, text);
	}

	private static OnNamedTimerStoppedEvent whenTimerStops(String timerName) {
		OnNamedTimerStoppedEvent event = new OnNamedTimerStoppedEvent();
		event.updateData("kID", timerName);
		return event;
	}

	/** Adds an event the way the Global events tab does when its editor is saved. */
	private static GlobalEventModel addEvent(String name, BaseAction trigger, List<BaseAction> flow, List<BaseAction> cooldownFlow,
			long cooldown, int queue) {
		GlobalEventModel model = new GlobalEventModel();
		model.setFlow(new ArrayList<>(flow));
		model.setCooldownFlow(new ArrayList<>(cooldownFlow));
		model.setEvent(trigger);
		model.setEnabled(true);
		model.setId(1000000 + new Random().nextInt(1000000));
		model.setName(name);
		model.setCooldownTime(cooldown);
		model.setQueueIndex(queue);
		GlobalEventManager.get().addAndSave(model, "");
		return model;
	}

	/** What a named timer posts when it stops. */
	private static void timerStops(String timerName) {
		EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnNamedTimerStoppedEvent.TYPE);
		msg.addData("id", timerName);
		msg.setLocalStates(new LocalStates());
		EventRegistry.get().triggerEvents(msg);
	}

	private static EventStructureModel storedEvents() throws Exception {
		String stored = Files.readString(GlobalEventManager.NEW_EVENTS_DATAFILE_PATH, StandardCharsets.UTF_8);
		EventStructureModel root = new EventStructureModel();
		root.loadFromJsonObject(new JSONObject(CryptoUtils.decrypt(stored)));
		return root;
	}

	private static GlobalEventModel stored(int id) throws Exception {
		for (GlobalEventModel m : storedEvents().getEventsFlatList()) {
			if (m.getId() == id) {
				return m;
			}
		}
		return null;
	}

	@Test
	void anAddedEventIsStoredAndRunsItsFlowWhenItsTimerStops() throws Exception {
		GlobalEventModel event = addEvent("Stop " + tag, whenTimerStops("clock" + tag), List.of(append("ran;")), List.of(), 0, -1);

		GlobalEventModel fromDisk = stored(event.getId());
		assertEquals("Stop " + tag, fromDisk.getName());
		assertEquals(OnNamedTimerStoppedEvent.TYPE, fromDisk.getEvent().getActionType());
		assertEquals(1, fromDisk.getFlow().size());

		timerStops("other" + tag);
		timerStops("clock" + tag);
		waitFor("the flow wrote its line", 20000, () -> output().equals("ran;"));
		assertEquals(1, event.getTriggeredInSession());
		assertTrue(notices.executed.contains(event.getId()));

		GlobalEventManager.get().deleteEvent(event);
		assertNull(stored(event.getId()));
	}

	@Test
	void aCoolingDownEventRunsItsCooldownFlowInstead() throws Exception {
		GlobalEventModel event = addEvent("Cool " + tag, whenTimerStops("cool" + tag), List.of(append("run;")),
				List.of(append("cooling;")), 60000, -1);

		timerStops("cool" + tag);
		waitFor("the main flow ran", 20000, () -> notices.executed.contains(event.getId()) && output().equals("run;"));
		timerStops("cool" + tag);

		waitFor("both flows wrote", 20000, () -> output().length() == "run;cooling;".length());
		assertEquals("run;cooling;", output());
		assertEquals(1, event.getTriggeredInSession());
		assertTrue(notices.coolingDown.contains(event.getId()));
		assertEquals(60000, stored(event.getId()).getCooldownTime());
	}

	@Test
	void eventsOnOneQueueLaneRunOneAfterTheOther() throws Exception {
		TimerAction wait = new TimerAction();
		wait.updateData("KEY_TIMER_VALUE", "300");
		addEvent("First " + tag, whenTimerStops("a" + tag), List.of(append("A1;"), wait, append("A2;")), List.of(), 0, 7);
		GlobalEventModel second = addEvent("Second " + tag, whenTimerStops("b" + tag), List.of(append("B;")), List.of(), 0, 7);

		timerStops("a" + tag);
		timerStops("b" + tag);

		waitFor("both flows ran", 20000, () -> output().length() == "A1;A2;B;".length());
		assertEquals("A1;A2;B;", output());
		assertEquals(7, stored(second.getId()).getQueueIndex());
	}

	@Test
	void aSwitchedOffEventDoesNotRunAndStaysOffOnDisk() throws Exception {
		GlobalEventModel event = addEvent("Off " + tag, whenTimerStops("off" + tag), List.of(append("ran;")), List.of(), 0, -1);
		GlobalEventManager.get().toggleEvent(event.getId(), 3);

		timerStops("off" + tag);

		assertFalse(notices.executed.contains(event.getId()));
		assertEquals("", output());
		assertFalse(stored(event.getId()).isEnabled());
	}

	@Test
	void aStateChangeOnTheBusRunsAnEventOnlyWithProThisSession() throws Exception {
		String stateId = "mood" + tag;
		OnStateAwarenessChangedEvent onChange = new OnStateAwarenessChangedEvent();
		onChange.setStateId(stateId);
		onChange.setStateValue("happy");
		GlobalEventModel event = addEvent("Mood " + tag, onChange, List.of(append("ran;")), List.of(), 0, -1);

		// the bus is synchronous: a run has started, or been refused, before updateState returns
		TestPhone.endProSession();
		StateAwarenessManager.getInstance().updateState(stateId, "happy");
		assertFalse(notices.executed.contains(event.getId()));
		assertEquals("", output());

		TestPhone.ensureProThisSession();
		StateAwarenessManager.getInstance().updateState(stateId, "calm");
		StateAwarenessManager.getInstance().updateState(stateId, "happy");
		waitFor("the flow wrote its line", 20000, () -> output().equals("ran;"));
	}

	@Test
	void anEventWithAnInvalidPatternMatchesNothingAndLaterEventsStillRun() throws Exception {
		String stateId = "pattern" + tag;
		OnStateAwarenessChangedEvent onPattern = new OnStateAwarenessChangedEvent();
		onPattern.setIsCustomStateMode();
		onPattern.setStateId(stateId);
		onPattern.setStateValue("[on");
		onPattern.setCompareType(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_MATCHES_REGEX);
		addEvent("Pattern " + tag, onPattern, List.of(append("pattern;")), List.of(), 0, -1);
		OnStateAwarenessChangedEvent onChange = new OnStateAwarenessChangedEvent();
		onChange.setStateId(stateId);
		onChange.setStateValue("on");
		addEvent("Plain " + tag, onChange, List.of(append("plain;")), List.of(), 0, -1);

		TestPhone.ensureProThisSession();
		StateAwarenessManager.getInstance().updateState(stateId, "on");
		waitFor("the later event ran", 20000, () -> output().equals("plain;"));
	}

	@Test
	void aLightroomModuleAndATwitchChatModeChangeRunTheirEvents() throws Exception {
		LightroomModuleChangeEvent onDevelop = new LightroomModuleChangeEvent();
		onDevelop.updateData("module", 1); // develop
		addEvent("Develop " + tag, onDevelop, List.of(append("develop;")), List.of(), 0, 4);
		addEvent("Emotes " + tag, new OnTwitchChatEmoteOnlyEvent(), List.of(append("emotes;")), List.of(), 0, 4);

		TestPhone.ensureProThisSession();
		LightroomMsgModuleChanged library = new LightroomMsgModuleChanged("library");
		library.setLocalStates(new LocalStates());
		PubSub.get().post(library);
		LightroomMsgModuleChanged develop = new LightroomMsgModuleChanged("develop");
		develop.setLocalStates(new LocalStates());
		PubSub.get().post(develop);
		PubSub.get().post(new TwitchChatEmotesOnlyMsg(true));

		waitFor("both flows wrote", 20000, () -> output().length() == "develop;emotes;".length());
		assertEquals("develop;emotes;", output());
	}

	@Test
	void aPhotoshopToolChangeAndAStreamElementsAlertMuteRunTheirEvents() throws Exception {
		PhotoShopOnToolChangedEvent onEraser = new PhotoShopOnToolChangedEvent();
		onEraser.updateData(PhotoShopOnToolChangedEvent.KEY_TOOL_VALUE, "eraserTool");
		addEvent("Eraser " + tag, onEraser, List.of(append("eraser;")), List.of(), 0, 5);
		addEvent("Muted " + tag, new StreamElementsOnAlertMuteEvent(), List.of(append("muted;")), List.of(), 0, 5);

		// as the Photoshop and StreamElements connections publish them
		TestPhone.ensureProThisSession();
		StateAwarenessManager.getInstance().updateState("ps_current_tool", "moveTool");
		StateAwarenessManager.getInstance().updateState("ps_current_tool", "eraserTool");
		StateAwarenessManager.getInstance().updateState("com.streamelements.obslive.alerts-mute", "Off");
		StateAwarenessManager.getInstance().updateState("com.streamelements.obslive.alerts-mute", "On");

		waitFor("both flows wrote", 20000, () -> output().length() == "eraser;muted;".length());
		assertEquals("eraser;muted;", output());
	}

	@Test
	void importingATpeKeepsBothCopiesOfClashingValuesAndEvents() throws Exception {
		String valueId = "lvl" + tag;
		ValueManager.get().addAndSave(valueId, "Level " + tag, "1", new IntStringPair(Value.TYPE_TEXT, ""), "");
		LogicSetValueAction set = new LogicSetValueAction();
		set.setId(valueId);
		set.setPrettyName("Level " + tag);
		set.setValue("2");
		GlobalEventModel existing = addEvent("Ev " + tag, whenTimerStops("ev" + tag), List.of(set), List.of(), 0, -1);

		// the file holds what the tab's export writes for this event: the event and its values
		EventStructureModel exported = new EventStructureModel();
		exported.setName(existing.getName());
		exported.setEvent(existing);
		JSONObject tpe = new JSONObject();
		tpe.put("events", new JSONArray().put(exported.toJsonString()));
		tpe.put("states", new JSONArray().put(ValueManager.get().getValueById(valueId).getJson().toString()));
		File file = new File(dir, "event.tpe");
		Files.writeString(file.toPath(), tpe.toString());

		CompletableFuture<Void> imported = startOnFx(() -> {
			GlobalEventManager.get().importEvent(file, "");
			return null;
		});
		press("No"); // import only the values with new ids?
		press("No"); // replace the existing values?  -> keep both
		press("No"); // replace the existing event?   -> keep both
		imported.get(20, TimeUnit.SECONDS);

		Value copy = ValueManager.get().getValueById(valueId + "_copy");
		assertNotNull(copy, "the clashing value comes in under a new id");
		assertEquals("Level " + tag + " - copy", copy.getPrettyName());
		assertEquals("Level " + tag, ValueManager.get().getValueById(valueId).getPrettyName());

		EventStructureModel importedModel = GlobalEventManager.get().getRoot().getWithName("Ev " + tag + " - copy 1");
		assertNotNull(importedModel, "the clashing event comes in under a new name");
		GlobalEventModel importedEvent = stored(importedModel.getEvent().getId());
		assertNotNull(importedEvent, "the import is stored");
		assertEquals(valueId + "_copy", ((LogicSetValueAction) importedEvent.getFlow().get(0)).getId());
		assertEquals(valueId, ((LogicSetValueAction) stored(existing.getId()).getFlow().get(0)).getId());
	}
}
