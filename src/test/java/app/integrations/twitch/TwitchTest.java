/*
 * The Twitch integration against the Twitch stand-in (Helix, EventSub and chat on one local port,
 * reached through the twitch_base_url setting): the token is saved and the user read as the
 * settings page does, the integration is started as the program starts it
 * (TwitchApi.startTwitchListening), actions are saved on a page, loaded back and pressed, and
 * viewers act through the stand-in's console. Outcomes are read from the stand-in's log and state
 * and from the messages, states and events the client publishes.
 */
package app.integrations.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.StandIn;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.notifications.NotificationManager;
import app.core.utilities.Pref;
import app.integrations.BusRecorder;
import app.integrations.twitch.actions.TwitchChangeStateCustomRewardAction;
import app.integrations.twitch.actions.TwitchEmoteOnlyModeOn;
import app.integrations.twitch.actions.TwitchSendChatMessageAction;
import app.integrations.twitch.actions.TwitchStartAdertisementAction;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnTwitchChannelAdBreakEvent;
import app.integrations.twitch.events.OnTwitchChatEmoteOnlyEvent;
import app.integrations.twitch.events.OnTwitchRewardEvent;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.integrations.twitch.msg.TwitchEventMsg;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;
import app.core.async.ResultListener;
import app.utils.SettingsUtil;
import app.utils.StateStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

public class TwitchTest {

	private static final String TOKEN = "tok-test";
	private static StandIn twitch;
	@RegisterExtension
	final BusRecorder bus = new BusRecorder();

	@TempDir
	File dir;

	@BeforeAll
	static void startStandInAndSignIn() throws Exception {
		FxTestSupport.startFx();
		int port = StandIn.freePort();
		twitch = StandIn.start("stubs/twitch/TwitchServer.java", "" + port, TOKEN, "streamer", "1000").awaitPort(port);
		SettingsUtil.getInstance().setSetting(TwitchApi.SETTING_BASE_URL, "http://127.0.0.1:" + port);
		Pref.get().setTwitchUserId("");
		Pref.get().setTwitchAccessToken(TOKEN);
		assertEquals("1000", TwitchApi.updateUserInfo(), "the settings page's sign-in reads the user of the token");
		assertEquals("streamer", TwitchApi.getLoginName());

		TwitchApi.startTwitchListening();
		twitch.awaitLine("the chat join", 30000, l -> l.contains("chat < CAP REQ"));
		twitch.awaitLine("the EventSub subscriptions", 30000, l -> l.contains("/helix/moderation/shield_mode"));
	}

	@AfterAll
	static void stop() throws Exception {
		// the base URL stays on this machine: the viewer poller the start began keeps polling
		Pref.get().setTwitchAccessToken("");
		if (twitch != null) {
			twitch.close();
		}
	}

	@Test
	void chatIsSentAndAViewersMessageFiresTheChatEvent() throws Exception {
		TwitchSendChatMessageAction send = new TwitchSendChatMessageAction();
		send.updateData("k1", "hello from the deck\nsecond line");
		Flows.saveLoadAndRun(null, send);
		twitch.awaitLine("the message in chat", 10000, l -> l.contains("chat #streamer <streamer> hello from the deck second line (chat)"));

		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		GlobalEventModel global = Flows.globalEvent(chatEvent("viewer1", "!hug"), marks, "hug;");
		try {
			twitch.command("say viewer1 can I get a !hug please");
			twitch.command("say viewer1 no command here");
			FxTestSupport.waitFor("the chat message", 10000, () -> bus.of(TwitchChatMessage.class).size() == 2);
			FxTestSupport.waitFor("the global chat event", 10000, () -> Flows.read(marks).equals("hug;"));
		} finally {
			GlobalEventManager.get().deleteEvent(global);
		}
		assertTrue(bus.fires(chatEvent("viewer1", "!HUG")));
		assertFalse(bus.fires(chatEvent("someoneelse", "")), "a sender filter matches only that sender");
		assertFalse(bus.fires(chatEvent("*", "!raid")));
		assertTrue(bus.fires(chatEvent("*", "")), "no text matches every message");
		OnNewTwitchChatMessageEvent blank = chatEvent("*", "  ");
		blank.updateData("kC", 2);
		assertTrue(bus.fires(blank), "a blank text with 'does not contain' matches every message too");
	}

	@Test
	void aChatLineTitleShowsAMessageThatQuotesItsPlaceholder() throws Exception {
		twitch.command("say viewer3 ${twitch-chat0}");
		FxTestSupport.waitFor("the message in the chat lines", 10000,
				() -> TwitchApi.getChatMessage(0) != null && "${twitch-chat0}".equals(TwitchApi.getChatMessage(0).getMessage()));
		// as a button title with the newest chat line is filled in
		assertEquals("Last: ${twitch-chat0}",
				assertTimeoutPreemptively(Duration.ofSeconds(10), () -> StateStore.formatWithStateReplacement("Last: ${twitch-chat0}", null)));
	}

	@Test
	void aChatEventsFlowWritesAMessageThatQuotesItsPlaceholder() throws Exception {
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		GlobalEventModel global = Flows.globalEvent(chatEvent("viewer4", ""), marks, "$local{TwitchMessage};");
		try {
			twitch.command("say viewer4 what does $local{TwitchMessage} show?");
			FxTestSupport.waitFor("the chat event's flow", 10000, () -> !Flows.read(marks).isEmpty());
			assertEquals("what does $local{TwitchMessage} show?;", Flows.read(marks));
		} finally {
			GlobalEventManager.get().deleteEvent(global);
		}
	}

	@Test
	void emoteOnlyModeAndAnAdComeBackAsStateAndEvents() throws Exception {
		// an ad while offline is refused and starts nothing
		TwitchStartAdertisementAction ad = new TwitchStartAdertisementAction();
		ad.setAdTime(30);
		Flows.saveLoadAndRun(null, ad);
		twitch.awaitLine("the refused ad", 10000, l -> l.contains("POST /helix/channels/commercial") && l.endsWith("400"));

		twitch.command("online");
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		OnTwitchChatEmoteOnlyEvent emotesOn = new OnTwitchChatEmoteOnlyEvent();
		emotesOn.updateData("kO", 0);
		OnTwitchChatEmoteOnlyEvent emotesOff = new OnTwitchChatEmoteOnlyEvent();
		emotesOff.updateData("kO", 1);
		List<GlobalEventModel> globals = List.of(Flows.globalEvent(emotesOn, marks, "on;"), Flows.globalEvent(emotesOff, marks, "off;"));
		try {
			TwitchEmoteOnlyModeOn emotes = new TwitchEmoteOnlyModeOn();
			emotes.setOn(true);
			Flows.saveLoadAndRun(null, emotes, ad);
			twitch.awaitLine("emote-only mode", 10000, l -> l.contains("chat settings now") && l.contains("\"emote_mode\":true"));
			twitch.awaitLine("the ad", 10000, l -> l.contains("commercial started: 30 s"));
			FxTestSupport.waitFor("the emote-only state and global event", 10000, () -> "On".equals(Flows.valueOf(TwitchStates.STATE_CHAT_EMOTES_ONLY.id))
					&& Flows.read(marks).equals("on;"));
			FxTestSupport.waitFor("the ad break event", 10000, () -> bus.fires(new OnTwitchChannelAdBreakEvent()));

			// the off event ends the flow: neither event fired for the other's change
			emotes.setOn(false);
			Flows.saveLoadAndRun(null, emotes);
			FxTestSupport.waitFor("emote-only off and its global event", 10000, () -> "Off".equals(Flows.valueOf(TwitchStates.STATE_CHAT_EMOTES_ONLY.id))
					&& Flows.read(marks).contains("off;"));
			assertEquals("on;off;", Flows.read(marks));
		} finally {
			globals.forEach(GlobalEventManager.get()::deleteEvent);
		}
	}

	@Test
	void aPausedRewardCannotBeRedeemedAndARedemptionFiresTheRewardEvent() throws Exception {
		TwitchCustomRewardModel reward = new TwitchCustomRewardModel();
		reward.setTitle("Hydrate");
		reward.setCost(100);
		reward.setPrompt("Drink some water");
		// as the reward editor fills in the limits it leaves off
		reward.setMax_per_stream_setting(new TwitchCustomRewardModel.MaxPerStreamSetting());
		reward.setMax_per_user_per_stream_setting(new TwitchCustomRewardModel.MaxPerUserPerStreamSetting());
		reward.setGlobal_cooldown_setting(new TwitchCustomRewardModel.GlobalCooldownSetting());
		call(l -> TwitchApi.sendNewCustomRewardToTwitch(reward, l));
		// the reward's own notification makes the client refill this list on its socket's thread too
		String[] found = { null };
		FxTestSupport.waitFor("the new reward among ours", 10000, BusRecorder.offThread(() -> {
			call(l -> TwitchApi.updateCustomRewards(l, true));
			for (TwitchCustomRewardModel r : TwitchApi.getCustomRewards()) {
				if (r.getTitle().equals("Hydrate") && !r.getId().isBlank()) {
					found[0] = r.getId();
				}
			}
			return found[0] != null;
		}));
		String id = found[0];

		Flows.saveLoadAndRun(null, rewardState(id, 2));
		twitch.awaitLine("the paused reward", 10000, l -> l.contains("reward updated") && l.contains("\"is_paused\":true"));
		twitch.clearLines();
		twitch.command("redeem viewer2 Hydrate");
		twitch.awaitLine("the refusal", 10000, l -> l.contains("refused: reward is disabled or paused"));

		Flows.saveLoadAndRun(null, rewardState(id, 3));
		twitch.awaitLine("the reward resumed", 10000, l -> l.contains("reward updated") && l.contains("\"is_paused\":false"));
		twitch.command("redeem viewer2 Hydrate extra ice");
		OnTwitchRewardEvent event = new OnTwitchRewardEvent();
		event.updateData("kID", "hydrate");
		FxTestSupport.waitFor("the redemption event", 10000, () -> bus.fires(event));
		TwitchEventMsg redemption = bus.of(TwitchEventMsg.class).stream().filter(m -> m.getEventId().equals(TwitchApi.EVENT_ID_REWARD_REDEEMED_V2))
				.findFirst().get();
		assertEquals("viewer2", redemption.getLocalStates().get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_LOGIN.code));
		assertEquals("extra ice", redemption.getLocalStates().get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT.code));
		event.updateData("kID", "Other Reward");
		assertFalse(bus.fires(event));
	}

	@Test
	void aWrongTokenIsRefusedAndRaisesTheSignInNotice() throws Exception {
		NotificationManager.get().removeNotificationWithIdPart("TWITCH_AUTH_FAILED_");
		try {
			Pref.get().setTwitchAccessToken("not-the-token");
			assertEquals("", TwitchApi.updateUserInfo(), "Helix refuses the token");
			assertEquals("1000", Pref.get().getTwitchUserId(), "the stored user stays");
			TwitchApi.startTwitchChatListener();
			FxTestSupport.waitFor("the sign-in notice", 10000,
					() -> {
						// read under the lock the chat thread adds the notice with
						synchronized (NotificationManager.get()) {
							return NotificationManager.get().getNotifications().stream().anyMatch(n -> n.getId().startsWith("TWITCH_AUTH_FAILED_"));
						}
					});
		} finally {
			Pref.get().setTwitchAccessToken(TOKEN);
		}
		// one chat connection at a time: the refused one ended the first, and the program dials
		// again with the good token, as its chat reconnect does
		twitch.clearLines();
		TwitchApi.startTwitchChatListener();
		twitch.awaitLine("the chat join", 10000, l -> l.contains("chat < CAP REQ"));
	}

	// ---- helpers

	private static OnNewTwitchChatMessageEvent chatEvent(String sender, String text) {
		OnNewTwitchChatMessageEvent e = new OnNewTwitchChatMessageEvent();
		e.updateData("kS", sender);
		e.updateData("kT", text);
		return e;
	}

	private static BaseAction rewardState(String id, int state) {
		TwitchChangeStateCustomRewardAction a = new TwitchChangeStateCustomRewardAction();
		a.updateData("kCRid", id);
		a.updateData("kCRname", "Hydrate");
		a.updateData("kS", state);
		return a;
	}

	interface Call {
		void run(ResultListener listener);
	}

	/** Runs a TwitchApi call that reports through a ResultListener and fails on its failure. */
	private static void call(Call call) throws Exception {
		CompletableFuture<Object> done = new CompletableFuture<>();
		call.run(new ResultListener() {
			@Override
			public void onSuccess(Object result) {
				done.complete(result);
			}

			@Override
			public void onFailed(int code, String message, Object result) {
				done.completeExceptionally(new AssertionError(code + ": " + message + " " + result));
			}
		});
		done.get(10, TimeUnit.SECONDS);
	}
}
