/*
 * Wraps one playing sound, which is either a javax.sound Clip or a ClipLong held in a single
 * Object field, together with its id, file, tag and volume. It offers an immediate stop, an
 * immediate volume change and a timed fade-out. Each of these checks the runtime type of the held
 * reference. A Clip is driven through its master-gain control, and a ClipLong through its own
 * setVolume and stop.
 */
package app.core.audio;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

public class PlayingAudioFileInfo {
	private long id = 0;
	private String file = "";
    private String tag = "";
    private double volume = 0.0;
    /**
     * Holds either a Clip or a ClipLong, as set by the constructors; setRef accepts any object,
     * and stop and fadeOut then leave a reference of any other type untouched.
     */
    private Object clip = null;

	public PlayingAudioFileInfo(long id, String file, Clip ref, double volume, String tag) {
		this.id = id;
		this.file = file;
		this.clip = ref;
        this.volume = volume;
        this.tag = tag;
    }
	
	public PlayingAudioFileInfo(long id, String file, ClipLong ref, double volume, String tag) {
		this.id = id;
		this.file = file;
		this.clip = ref;
        this.volume = volume;
        this.tag = tag;
    }

    public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Object getRef() {
		return clip;
	}

	public void setRef(Object ref) {
		this.clip = ref;
	}

	public double getVolume() {
		return volume;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void fadeOut(int curve, long fadeoutTime, Function<Double, Double> curveObject) {
		final long startTime = System.currentTimeMillis();
		
		// Looked up once before the timer starts; it stays null for a ClipLong, which gets its
		// gain through setVolume instead.
		final FloatControl gainControl = clip instanceof Clip ? 
				(FloatControl) ((Clip) clip).getControl(FloatControl.Type.MASTER_GAIN) 
				: null;

		// The timer is a daemon, so a fade still in progress does not keep the JVM alive; the task
		// runs at once and then every 20 ms.
		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				long elapsedTime = currentTime - startTime;

				// Calculate the progress of the fade-out
				double progress = (double) elapsedTime / fadeoutTime;

				// Cap the progress at 1.0 if it exceeds the desired time
				boolean isLastRun = progress >= 1.0;
				if (isLastRun) {
					progress = 1.0;
				}

				// Remap the linear progress through the given curve
				double remappedProgress = curveObject.apply(progress);

				// Converts the curve output r to decibels as 40·log10(r), floored at -80: r = 1
				// gives 0 dB and r = 0.5 gives about -12 dB, while r = 0 is replaced by 0.0001 to
				// keep the logarithm finite and lands on the -80 floor.
				double fadeValue = Math.max(
					Math.log(remappedProgress == 0 ? 0.0001 : remappedProgress) / Math.log(10) * 20 * 2,
					-80
				);

				// only works for some clips :/
				if (gainControl != null) {
					gainControl.setValue((float) fadeValue);
				} else {
					// this is for clips with custom volume
					if (clip instanceof ClipLong) {
						((ClipLong) clip).setVolume((float) fadeValue);
					}
				}

				// On the run where the elapsed time reached fadeoutTime, the final gain has
				// already been applied above, so the clip is stopped only after that and the timer
				// is then cancelled.
				if (isLastRun) {
					if (clip instanceof Clip) {
						((Clip) clip).stop();
					} else if (clip instanceof ClipLong) {
						((ClipLong) clip).stop();
					}
					timer.cancel(); // Stop the timer when the fade-out is complete
				}
			}
		}, 0, 20); // Update every 20 milliseconds for smoother fade
	}

    public void changeVolumeTo(long volumePercentage) {
    	// Maps a percentage to decibels as 20·log10(v) minus the 40 dB offset below: 100 gives 0
    	// dB, 50 about -6 dB, 10 gives -20 dB, and 0 becomes 0.0001, giving -120 dB.
    	float dB = (float) (Math.log(volumePercentage == 0 ? 0.0001 : volumePercentage) / Math.log(10) * 20);
    	
    	// fixed offset so the resulting value is not too high
    	dB -= 40;

    	if (clip instanceof ClipLong) {
			((ClipLong) clip).setVolume(dB);
    	} else {
    		// Any reference that is not a ClipLong is cast to Clip here, so the held object must
    		// be one of the two types.
    		FloatControl volumeControl = (FloatControl) ((Clip) clip).getControl(FloatControl.Type.MASTER_GAIN);
            volumeControl.setValue(Math.max(dB, volumeControl.getMinimum()));
    	}
    }
    
    public void stop(){
        if (clip instanceof Clip) {
            ((Clip) clip).stop();
        } else if (clip instanceof ClipLong) {
        	((ClipLong) clip).stop();
        }
    }
}
