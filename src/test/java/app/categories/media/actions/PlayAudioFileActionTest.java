/*
 * Audio playback: the Play Audio action asks the player (the desktop's media player service, which
 * listens on PubSub) to play the file with placeholders filled and the volume as a number; a volume
 * that is no number asks for nothing; Stop Audio asks the player to stop. The test listens where
 * the player listens, since no sound device can be observed here.
 */
package app.categories.media.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.media.localevents.RequestPlayAudioEvent;
import app.categories.media.localevents.RequestStopAudioEvent;
import app.core.api.Flows;
import app.core.objects.LocalStates;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class PlayAudioFileActionTest {

	static {
		FxTestSupport.startFx();
	}

	@Test
	void playAndStopAreSentToThePlayer() throws Exception {
		List<String> player = new CopyOnWriteArrayList<>();
		Object listener = new Object() {
			@Subscribe
			public void play(RequestPlayAudioEvent e) {
				player.add("play " + e.getAudioFile() + " at " + e.getVolumePercentage());
			}

			@Subscribe
			public void stop(RequestStopAudioEvent e) {
				player.add("stop");
			}
		};
		PubSub.get().register(listener);
		try {
			LocalStates ls = new LocalStates();
			ls.add("$local{dir}", "/sounds");
			ls.add("$local{vol}", "75.9");
			Flows.saveLoadAndRun(ls, play("$local{dir}/beep.wav", "$local{vol}"), play("/sounds/no.wav", "loud"), new StopAudioAction());
		} finally {
			PubSub.get().unregister(listener);
		}
		assertEquals(List.of("play /sounds/beep.wav at 75", "stop"), player);
	}

	/** As the editor fills it: a file and the volume text. */
	private static PlayAudioFileAction play(String file, String volume) {
		PlayAudioFileAction action = new PlayAudioFileAction();
		action.setAudioFile(file);
		action.updateData("KEY_VOLUME_PERCENTAGE", volume);
		return action;
	}
}
