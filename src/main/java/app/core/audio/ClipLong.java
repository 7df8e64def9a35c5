/*
 * Streams a PCM-decoded version of an audio file to a SourceDataLine on its own thread instead of
 * loading it whole. The constructor opens the line, start launches the copy loop, and stop asks
 * the loop to end between chunks. The loop's cleanup closes everything, then runs onStop.
 */
package app.core.audio;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * ClipLong streams large mp3 files through a SourceDataLine instead of loading them into a clip.
 */
public class ClipLong {

	private final SourceDataLine line;
	private final AudioInputStream pcmIn;
	private Thread thread;
	private final AtomicBoolean running = new AtomicBoolean(false);
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	private final FloatControl volumeControl;

	private Runnable onStop;

	/**
	 * Opens the file itself and decodes it to pcmFormat. The line comes from the given mixer, or
	 * the default one when mixerInfo is null, and is opened but not started; failures are thrown
	 * to the caller.
	 */
	public ClipLong(File file, AudioFormat pcmFormat, Mixer.Info mixerInfo) throws Exception {
		// Open the MP3 as AudioInputStream
		AudioInputStream in = AudioSystem.getAudioInputStream(file);

		// Convert MP3 -> PCM
		pcmIn = AudioSystem.getAudioInputStream(pcmFormat, in);

		// Line info for PCM format
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, pcmFormat);

		// Get mixer and line
		Mixer mixer = (mixerInfo != null) ? AudioSystem.getMixer(mixerInfo) : AudioSystem.getMixer(null);
		try {
			line = (SourceDataLine) mixer.getLine(info);
			line.open(pcmFormat);
		} catch (Exception e) {
			try {
				pcmIn.close();
			} catch (Exception ignore) {}
			throw e;
		}

		// Volume control if supported
		volumeControl = line.isControlSupported(FloatControl.Type.MASTER_GAIN)
				? (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN) : null;
	}

	/**
	 * Copies 4096-byte chunks until end of stream or a stop request. Errors are swallowed, but the
	 * finally block still drains, closes line and stream, clears running and calls onStop on this
	 * thread.
	 */
	private void playLoop() {
		try {
			byte[] buf = new byte[4096];
			int n;
			while (!stopRequested.get() && (n = pcmIn.read(buf)) != -1) {
				line.write(buf, 0, n);
			}
		} catch (Exception e) {
		} finally {
			line.drain();
			line.stop();
			line.close();
			try {
				pcmIn.close();
			} catch (Exception ignore) {}
			running.set(false);

			if (onStop != null) {
				onStop.run();
			}
		}
	}

	public void start() {
		// A second call while playing is ignored.
		if (running.get()) {
			return;
		}

		stopRequested.set(false);
		running.set(true);
		line.start();

		thread = new Thread(this::playLoop);

		thread.start();
	}

	public void stop() {
		stopRequested.set(true);
	}

	public void setOnStop(Runnable r) {
		this.onStop = r;
	}

	/**
	 * Clamps the dB value into the control's range, so −Infinity becomes the minimum; without a
	 * gain control nothing happens.
	 */
	public void setVolume(float gain) {
		if (volumeControl != null) {
			float clamped = Math.max(volumeControl.getMinimum(), Math.min(volumeControl.getMaximum(), gain));
			volumeControl.setValue(clamped);
		}
	}

	public float getVolume() {
		if (volumeControl != null) {
			return volumeControl.getValue();
		}
		return 1f;
	}

	public FloatControl getFloatControl() {
		return volumeControl;
	}

}
