/*
 * Plays audio files on a named or default output mixer and keeps a list of what is playing, so
 * files can be stopped, faded or re-leveled by tag. play sends large mp3 files to a streaming
 * ClipLong and all other files to an in-memory Clip. Both register a stop callback that removes
 * the entry by numeric id and posts AudioFileStoppedPlayingMsg when a user id was given. The play,
 * remove and stop paths share the list and the id counter by locking on the list. A timer-driven
 * fadeIn raises gain along a curve picked by id, and the same ids pick fade-out curves.
 */
package app.core.audio;

import app.categories.media.localevents.AudioFileStoppedPlayingMsg;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.OSUtils;
import app.utils.PubSub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Manager class for audio playback
 */
public class AudioManager {

	// Singleton
	private static volatile AudioManager instance;
	private AudioManager() {}

	/**
	 * Creates the single instance lazily under the class lock, then calls load, so the first
	 * caller also opens the output line.
	 */
	public static AudioManager get() {
		if(instance == null) {
			synchronized (AudioManager.class) {
				if(instance == null) {
					AudioManager created = new AudioManager();
					created.load();
					instance = created;
				}
			}
		}
		return instance;
	}

	// The output line is not opened on macOS
	private void load() {
		if(!OSUtils.isMacOs()) {
			createAudioDeviceHack();
		}
	}

	/**
	 * Opens and starts an audio output line for java
	 */
	private SourceDataLine outputPort = null;
	/**
	 * Gets a 44.1 kHz, 8-bit, mono, signed big-endian output line, opens and starts it, and keeps
	 * it in outputPort until close; nothing is ever written to it. Any failure is only printed,
	 * and later playback goes ahead without it.
	 */
	private void createAudioDeviceHack() {
		try {
			AudioFormat format = new AudioFormat(44100, 8, 1, true, true);
			DataLine.Info outputPortInf = new DataLine.Info(SourceDataLine.class, format);
			outputPort = (SourceDataLine) AudioSystem.getLine(outputPortInf);
			outputPort.open();
			outputPort.start();
		} catch (LineUnavailableException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no line was obtained, as on macOS.
	 */
	public void close() {
		if(outputPort != null) {
			outputPort.stop();
			outputPort.close();
		}
	}

	// ID system and full data object
	private ArrayList<PlayingAudioFileInfo> audioFilesPlaying = new ArrayList<PlayingAudioFileInfo>();
	/**
	 * Next id for a started file, starting at 0; it is only read and incremented while the
	 * audioFilesPlaying lock is held, so each play gets a distinct id.
	 */
	private long currentId = 0;

	/**
	 * Play audio file from provided file path. Volume is double and goes from 0 to 100
	 */
	public void play(String audioFile, String source, double volumePercentage, String audioUserId, long fadeInTime, int curve) {
		File f = new File(audioFile);
		// Only a name ending in .mp3 with a size above 2,097,152 bytes streams through ClipLong: a
		// 3 MB mp3 streams, a 3 MB wav does not. A missing file reports length 0 and takes the
		// Clip path.
		if(f.length() > 1024*1024*2 && audioFile.trim().endsWith(".mp3")) { // If larger than 2 MB, use clip long
			playLongClip(f, source, volumePercentage, audioUserId, fadeInTime, curve);
		}else {
			playShortClip(f, source, volumePercentage, audioUserId, fadeInTime, curve);
		}
	}

	private void playLongClip(File audioFile, String source, double volumePercentage, String audioUserId, long fadeInTime, int curve) {
		synchronized (audioFilesPlaying) {
			try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(audioFile)) {

				// Use custom source
				Mixer.Info mixerInfo = null;
				if(source != null && !source.isBlank() && !source.equalsIgnoreCase("Default")) {
					Mixer.Info[] infos = AudioSystem.getMixerInfo();
					for (Mixer.Info mi : infos) {
						// The first mixer whose name matches source, ignoring case, wins; with no
						// match mixerInfo stays null and ClipLong uses the default mixer.
						if(mi.getName().equalsIgnoreCase(source)) {
							mixerInfo = mi;
							break;
						}
					}
				}

				AudioFormat mp3Format = audioInputStream.getFormat();
				// Decoding target: 16-bit signed PCM at the source's rate and channel count. Frame
				// size is 16 × channels / 8 bytes (4 for stereo), and frame rate equals sample
				// rate.
				AudioFormat pcmFormat = new AudioFormat(
						AudioFormat.Encoding.PCM_SIGNED,
						mp3Format.getSampleRate(),
						16, // sample size in bits
						mp3Format.getChannels(),
						16 * mp3Format.getChannels() / 8,
						mp3Format.getSampleRate(),
						mp3Format.isBigEndian()
						);

				ClipLong lc = new ClipLong(audioFile, pcmFormat, mixerInfo);
				if (fadeInTime > 0) {
					// log10(0) is −Infinity; ClipLong.setVolume clamps it to the gain minimum, so
					// the stream starts at its quietest until fadeIn takes over.
					lc.setVolume(20 * (float) Math.log10(0.0));
				}else {
					// Percent to dB: 50 gives 20 × log10(0.5) ≈ −6.02, and 100 gives 0.
					lc.setVolume(20 * (float) Math.log10(volumePercentage * 0.01));
				}

				long id = this.currentId++;
				// Runs on ClipLong's playback thread after the line is closed, whether the file
				// ended, stop was called or a read failed.
				lc.setOnStop(() -> {
					removeAudioFileWithId(id);
					if(audioUserId != null && !audioUserId.isBlank()) {
						PubSub.get().post(new AudioFileStoppedPlayingMsg(audioUserId));
					}
				});

				lc.start();

				if (fadeInTime > 0) {
					fadeIn(lc.getFloatControl(), fadeInTime, curve, volumePercentage * 0.01);
				}

				// The entry is added after start while the list lock is still held, so a stop
				// callback that fires early waits in removeAudioFileWithId until the entry exists,
				// then removes it.
				audioFilesPlaying.add(new PlayingAudioFileInfo(id, audioFile.getAbsolutePath(), lc, volumePercentage, audioUserId));

			} catch (UnsupportedAudioFileException | IOException e) {
				Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\nSource: " + source + "\nException type: (UnsupportedAudioFileException, IOException)Error: " + e.getMessage());
				e.printStackTrace();
			} catch (LineUnavailableException e) {
				Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\nSource: " + source + "\nException type: (LineUnavailableException)Error: " + e.getMessage());
				e.printStackTrace();
			}catch (Exception e) {
				Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\nSource: " + source + "\nException type: (Exception)Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the whole file into a Clip from the mixer named by source or the default mixer, and
	 * tracks it the same way as playLongClip.
	 */
	private void playShortClip(File audioFile, String source, double volumePercentage, String audioUserId, long fadeInTime, int curve) {
		synchronized (audioFilesPlaying) {
			try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(audioFile)) {

				// Get audio source
				Clip clip = null;
				if(source != null && !source.isBlank() && !source.equalsIgnoreCase("Default")) {
					Mixer.Info[] infos = AudioSystem.getMixerInfo();
					for (Mixer.Info mi : infos) {
						if(mi.getName().equalsIgnoreCase(source)) {
							clip = AudioSystem.getClip(mi);
							break;
						}
					}
				}

				// Default, or failed to fetch mixer
				if(clip == null) {
					clip = AudioSystem.getClip();
				}

				// Play audio clip
				if(audioFile.getName().endsWith(".mp3")) {
					AudioFormat mp3Format = audioInputStream.getFormat();
					AudioFormat pcmFormat = new AudioFormat(
							AudioFormat.Encoding.PCM_SIGNED,
							mp3Format.getSampleRate(),
							16, // sample size in bits
							mp3Format.getChannels(),
							16 * mp3Format.getChannels() / 8,
							mp3Format.getSampleRate(),
							mp3Format.isBigEndian()
							);
					AudioInputStream pcmIn = AudioSystem.getAudioInputStream(pcmFormat, audioInputStream);
					clip.open(pcmIn);
				}else {
					clip.open(audioInputStream);
				}

				// Init volume level directly after opening audio clip.
				FloatControl f = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
				if (fadeInTime > 0) {
					f.setValue(f.getMinimum());
				}else {
					f.setValue(Math.max(f.getMinimum(), 20 * (float) Math.log10(volumePercentage * 0.01)));
				}

				long id = this.currentId++;
				// STOP is delivered whether the clip ran out or was stopped, so the entry is
				// dropped and the user id announced either way.
				clip.addLineListener(e -> {
					if (e.getType() == LineEvent.Type.STOP) {
						removeAudioFileWithId(id);
						e.getLine().close();
						if(audioUserId != null && !audioUserId.isBlank()) {
							PubSub.get().post(new AudioFileStoppedPlayingMsg(audioUserId));
						}
					}
				});

				clip.start();

				if (fadeInTime > 0) {
					FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
					if (gainControl != null) {
						fadeIn(gainControl, fadeInTime, curve, volumePercentage * 0.01);
					}
				}

				// As in playLongClip, adding under the held lock keeps the stop listener from
				// running its removal before the entry exists.
				audioFilesPlaying.add(new PlayingAudioFileInfo(id, audioFile.getAbsolutePath(), clip, volumePercentage, audioUserId));

			} catch (UnsupportedAudioFileException | IOException e) {
				Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\nSource: " + source + "\nException type: (UnsupportedAudioFileException, IOException)Error: " + e.getMessage());
				e.printStackTrace();
			} catch (LineUnavailableException e) {
				Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\nSource: " + source + "\nException type: (LineUnavailableException)Error: " + e.getMessage());
				e.printStackTrace();
			}catch (Exception e) {
				Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\nSource: " + source + "\nException type: (Exception)Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes the first entry with this id; finding none is normal when a stop method already took
	 * it out.
	 */
	private void removeAudioFileWithId(long id) {
		synchronized (audioFilesPlaying) {
			Iterator<PlayingAudioFileInfo> it = audioFilesPlaying.iterator();
			while (it.hasNext()) {
				PlayingAudioFileInfo info = it.next();

				if(info.getId() == id) { // Match
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * Lists the names of mixers that can supply a SourceDataLine, leaving out those described as
	 * Port Mixer; the source parameter of play matches these names.
	 */
	public ArrayList<String> getOutputDevices(){
		ArrayList<String> result = new ArrayList<String>();
		Mixer.Info[] infos = AudioSystem.getMixerInfo();
		Line.Info li = new Line.Info(SourceDataLine.class);
		for (Mixer.Info mi : infos) {
			Mixer mixer = AudioSystem.getMixer(mi);
			if (mixer.isLineSupported(li)){

				// Filter out
				if(mi.getDescription().trim().equalsIgnoreCase("Port Mixer")) {
					continue;
				}
				result.add(mi.getName());
			}
		}
		return result;
	}

	/**
	 * A null tag stops every tracked file; any other tag stops only entries whose tag equals it,
	 * ignoring case.
	 */
	public void stopAllAudio(String tag) {
		if(tag == null) {
			stopAllAudio();
		}
		stopAudioWithTag(tag);
	}

	/**
	 * Stops each entry that has a reference and prints any exception before moving on. It then
	 * clears the list, which also drops entries with no reference and entries whose stop threw.
	 */
	private void stopAllAudio() {
		synchronized (audioFilesPlaying) {
			Iterator<PlayingAudioFileInfo> it = audioFilesPlaying.iterator();
			while (it.hasNext()) {
				try {
					PlayingAudioFileInfo info = it.next();
					if (info.getRef() != null) {
						info.stop();
						it.remove();
					}
				}catch(Exception e) {
					System.err.println("Error: " + e.getMessage());
				}
			}
			audioFilesPlaying.clear();
		}
	}

	/**
	 * Stops and removes entries whose tag matches, ignoring case; an exception on one entry is
	 * swallowed and that entry stays in the list.
	 */
	private void stopAudioWithTag(String tag) {
		synchronized (audioFilesPlaying) {
			Iterator<PlayingAudioFileInfo> it = audioFilesPlaying.iterator();
			while (it.hasNext()) {
				PlayingAudioFileInfo info = it.next();
				try {
					if(info.getRef() == null) {
						continue;
					}
					if(!info.getTag().equalsIgnoreCase(tag)) {
						continue;
					}

					info.stop();
					it.remove();
				}catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Builds the fade-out curve once and hands each matching entry to its own fadeOut. Each entry
	 * is removed from the list right after, so stop and volume calls no longer reach it.
	 */
	public void fadeOutById(String tag, long fadeoutTime, int curve) {
		Function<Double, Double> curveObject = getCurveFromId(curve, false);
		synchronized (audioFilesPlaying) {
			Iterator<PlayingAudioFileInfo> it = audioFilesPlaying.iterator();
			while (it.hasNext()) {
				PlayingAudioFileInfo info = it.next();
				try {
					if(info.getRef() == null) {
						continue;
					}

					if(!info.getTag().equalsIgnoreCase(tag)) {
						continue;
					}

					info.fadeOut(curve, fadeoutTime, curveObject);
					it.remove();
				}catch (Exception e) {
					Logger.get().logError("Media Playback", "Could not fade out audio file with tag: " + tag + "\nError: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Raises gain toward maxVolumePercentage on a daemon timer that ticks every 20 ms from now; as
	 * a daemon, the timer thread does not keep the JVM running.
	 */
	private void fadeIn(FloatControl gainControl, long fadeInTime, int curve, double maxVolumePercentage) {
		Function<Double, Double> curveObject = getCurveFromId(curve, true);

		long startTime = System.currentTimeMillis();
		long endTime = startTime + fadeInTime;
		float range = gainControl.getMaximum() - gainControl.getMinimum();

		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				long elapsedTime = currentTime - startTime;
				// Fraction of fadeInTime elapsed; the run that reaches maxVolumePercentage is the
				// last. With fadeInTime 2000 and volume 50 (0.5) that run comes at 1000 ms:
				// progress becomes 1, is cut to 0.5, and a linear curve gives 0.5.
				double progress = (double) elapsedTime / fadeInTime;
				boolean isLastRun = progress >= maxVolumePercentage;
				if(isLastRun) {
					progress = 1;
				}
				progress = Math.min(progress, maxVolumePercentage);
				double remappedProgress = curveObject.apply(progress);

				// Convert linear gain (0.0 - 1.0) to decibels
				double fadeValue = 20 * (Math.log(remappedProgress == 0 ? 0.0001 : remappedProgress) / Math.log(10));
				fadeValue *= 2; // Double the dB value
				fadeValue = Math.max(fadeValue, -80); // Ensure it doesn't go below -80dB
				gainControl.setValue((float) fadeValue);
				if(isLastRun) {
					cancel();
					return;
				}
			}
		}, 0L, 20L);
	}

	/**
	 * Maps a curve id to a function of progress from 0 to 1, and unknown ids fall back to linear.
	 * For fade-in, ids 2, 9 and 10 all give x². log10(10) is 1, so logarithmic at 0.5 gives
	 * log10(5.5) ≈ 0.74 and perceptual linear gives log2(1.5) ≈ 0.58.
	 */
	private Function<Double, Double> getCurveFromId(int curve, boolean isFadeIn){
		if(isFadeIn) {
			switch(curve) {
			case 1: // Linear
				return x -> x;
			case 2: // Exponential
				return x -> Math.pow(x, 2);
			case 3: // Logarithmic
				return x -> Math.log10(1 + 9 * x) / Math.log10(10);
			case 4: // Sine Curve
				return x -> Math.sin(x * Math.PI / 2);
			case 5: // Cosine Curve
				return x -> Math.cos(x * Math.PI / 2);
			case 6: // S-Curve (Smoothstep)
				return x -> 3 * Math.pow(x, 2) - 2 * Math.pow(x, 3);
			case 7: // Ease-In/Ease-Out Curve
				return x -> x * x * (3 - 2 * x);
			case 8: // Power Curve
				return x -> Math.pow(x, 3);
			case 9: // Ease-In Curve
				return x -> x * x;
			case 10: // Ease-Out Curve
				return x -> Math.pow(x, 2);
			case 11: // Quadratic Bezier Curve
				return x -> x * (2 - x);
			case 12: // Perceptual Linear Curve
				return x -> Math.log(x + 1) / Math.log(2);
			default: // Linear
				return x -> x;
			}
		}else { // Fade Out
			// Each fade-out curve is 1 minus the matching fade-in, except id 10, which is (1 −
			// x)². At x = 0.5, linear gives 0.5 and id 10 gives 0.25.
			switch(curve) {
			case 1: // Linear
				return x -> 1 - x;
			case 2: // Exponential
				return x -> 1 - Math.pow(x, 2);
			case 3: // Logarithmic
				return x -> 1 - Math.log10(1 + 9 * x) / Math.log10(10);
			case 4: // Sine Curve
				return x -> 1 - Math.sin(x * Math.PI / 2);
			case 5: // Cosine Curve
				return x -> 1 - Math.cos(x * Math.PI / 2);
			case 6: // S-Curve (Smoothstep)
				return x -> 1 - (3 * Math.pow(x, 2) - 2 * Math.pow(x, 3));
			case 7: // Ease-In/Ease-Out Curve
				return x -> 1 - x * x * (3 - 2 * x);
			case 8: // Power Curve
				return x -> 1 - Math.pow(x, 3);
			case 9: // Ease-In Curve
				return x -> 1 - x * x;
			case 10: // Ease-Out Curve
				return x -> Math.pow(1 - x, 2);
			case 11: // Quadratic Bezier Curve
				return x -> 1 - x * (2 - x);
			case 12: // Perceptual Linear Curve
				return x -> 1 - Math.log(x + 1) / Math.log(2);
			default: // Linear
				return x -> 1 - x;
			}
		}
	}

	/**
	 * Passes volumePercentage to changeVolumeTo on every entry whose tag matches id, ignoring
	 * case; entries stay listed and exceptions are swallowed.
	 */
	public void setVolumeForId(String id, long volumePercentage) {
		synchronized (audioFilesPlaying) {
			Iterator<PlayingAudioFileInfo> it = audioFilesPlaying.iterator();
			while (it.hasNext()) {
				PlayingAudioFileInfo info = it.next();
				try {
					if(info.getRef() == null) {
						continue;
					}

					if(!info.getTag().equalsIgnoreCase(id)) {
						continue;
					}

					info.changeVolumeTo(volumePercentage);
				}catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Curve ids paired with localized labels, in display order with perceptual linear second; each
	 * id matches a case in getCurveFromId.
	 */
	public static ArrayList<IntStringPair> fadeOptions;
	static {
		fadeOptions = new ArrayList<IntStringPair>();
		fadeOptions.add(new IntStringPair(1, Messages.getString("StopAndFadeAudioByUserIdAction.curve_linear"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(12, Messages.getString("StopAndFadeAudioByUserIdAction.curve_perceptual_linear"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(2, Messages.getString("StopAndFadeAudioByUserIdAction.curve_exponential"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(3, Messages.getString("StopAndFadeAudioByUserIdAction.curve_logarithmic"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(4, Messages.getString("StopAndFadeAudioByUserIdAction.curve_sine"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(5, Messages.getString("StopAndFadeAudioByUserIdAction.curve_cosine"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(6, Messages.getString("StopAndFadeAudioByUserIdAction.curve_scurve"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(7, Messages.getString("StopAndFadeAudioByUserIdAction.curve_easein_easeout"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(8, Messages.getString("StopAndFadeAudioByUserIdAction.curve_power"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(9, Messages.getString("StopAndFadeAudioByUserIdAction.curve_easein"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(10, Messages.getString("StopAndFadeAudioByUserIdAction.curve_easeout"))); //$NON-NLS-1$
		fadeOptions.add(new IntStringPair(11, Messages.getString("StopAndFadeAudioByUserIdAction.curve_quadratic_bezier"))); //$NON-NLS-1$
	}

}
