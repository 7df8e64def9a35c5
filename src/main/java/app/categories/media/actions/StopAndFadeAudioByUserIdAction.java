/*
 * Fades out and stops audio that AudioManager tracks under an id the user types in. The id and
 * fade time are stored as strings that may contain state placeholders, which StateStore resolves
 * at run time. The curve is stored as an int key into AudioManager.fadeOptions. doAction validates
 * and parses these values before calling fadeOutById, and logs any failure instead of throwing.
 * getActionLayout binds three editors to the same data keys.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.AudioManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StopAndFadeAudioByUserIdAction extends BaseAction {

    private static final long serialVersionUID = -2324511936283495312L;

    public static final String TYPE = "STOP_AND_FADEOUT_AUDIO_ADVANCED_BY_ID_ACTION";

    /**
     * Short data keys for id, time and curve. The constructor defaults, the editors, writeLogLine
     * and doAction all go through them.
     */
    private static final String KEY_ID = "kI";
    private static final String KEY_TIME = "kT";
    private static final String KEY_CURVE = "kC";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public StopAndFadeAudioByUserIdAction() {

        // Name, menu text, colour index, flags, link and ordering are supplied as info entries
        // here, not as overridden methods as in the fixed media actions.
        setInfo("kActionType", TYPE);

        setInfo("kName", "Stop & Fade out Audio by ID");
        setInfo("kMN", Messages.getString("StopAndFadeAudioByUserIdAction.MenuItem_stop_and_fadeout_audio_by_id"));
        setInfo("kCI", 4);

        setInfo("kColorIndex", 11);

        setInfo("kIsEvent", false);

        setInfo("kIsEdit", false);

        setInfo("kIsOnHoldReady", false);

        setInfo("link_ref", "media_stop_and_fade_audio_by_id");
        setInfo("orderNr", 5);

        // The id defaults to empty, which doAction rejects until the user fills it in. The time is
        // kept as text so it can hold placeholders. Curve 1 is a key looked up in
        // AudioManager.fadeOptions.
        addData(KEY_ID, "");
        addData(KEY_TIME, "2000");
        addData(KEY_CURVE, 1);

    }

    @Override
    public String writeLogLine() {

        String id = StateStore.formatWithStateReplacement((String) this.getData(KEY_ID), null);
        String time = StateStore.formatWithStateReplacement((String) this.getData(KEY_TIME), null);

        int curve = (int) this.getData(KEY_CURVE);

        // Maps the stored curve key to its display name. The id printed in the line is the raw
        // stored text, not the resolved one. For example, time "2000" gives "Stop and Fade Audio
        // in 2000ms using a … curve for id -> …".
        String curveName = IntStringPair.getFromIntValue(curve, AudioManager.fadeOptions).getValue();

        return "Stop and Fade Audio in " + time + "ms using a " + curveName + " curve for id -> "
                + ((String) this.getData(KEY_ID)) + " ";
    }

    @Override
    public void doAction(LocalStates localStates) {

        // Resolved with this run's localStates, so one placeholder can name a different id on each
        // trigger.
        String id = StateStore.formatWithStateReplacement((String) this.getData(KEY_ID), localStates);

        // Check if id is null or empty
        if (id == null || id.isBlank()) {
            // This is bad, abort further action
            Logger.get().logError("Media Playback",
                    "Cannot stop and fade playing audio by id if the id given is empty, skipping action");
            return;
        }

        // Check if String time is empty
        String time = StateStore.formatWithStateReplacement((String) this.getData(KEY_TIME), localStates).trim();

        // Check if time is null or empty
        if (time == null || time.isBlank()) {
            // This is bad, abort further action
            Logger.get().logError("Media Playback",
                    "Cannot stop and fade playing audio by id if the time given is empty, skipping action");
            return;
        }

        // If the text is not a whole number of milliseconds, for example "1.5s", parsing fails,
        // 2000 is kept and only a warning is logged, so the fade still happens.
        long fadeoutTime = 2000;
        try {
            fadeoutTime = Long.parseLong(time);
        } catch (Exception e) {
            Logger.get().logWarning("Media Playback",
                    "Fade out time cannot be translated to a number, using 2000ms instead.");
        }

        // The stored curve must be an Integer for this cast. The constructor and the list editor
        // both store int keys.
        int curve = (int) this.getData(KEY_CURVE);

        try {
            // Any exception from fadeOutById is caught and logged, so a failed fade never reaches
            // the caller.
            AudioManager.get().fadeOutById(id, fadeoutTime, curve);
        } catch (Exception e) {
            Logger.get().logError("Media Playback", "Cannot stop and fade audio file. Action failed...");
        }

    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        // A new container replaces the previous one each time the layout is built.
        this.container = new InlineActionContainer(this);

        this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StopAndFadeAudioByUserIdAction.prefix_id"));
        // Each edit is written straight back with updateData, so the next doAction resolves the
        // latest text.
        this.container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_ID), val -> {
            this.updateData(KEY_ID, (String) val);
        });
        this.container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StopAndFadeAudioByUserIdAction.prefix_time"));
        this.container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TIME), val -> {
            this.updateData(KEY_TIME, (String) val);
        });
        this.container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StopAndFadeAudioByUserIdAction.prefix_curve"));
        // Preselects the fadeOptions entry whose int matches the stored curve. Choosing another
        // entry stores only its key, which keeps the int cast in doAction valid.
        this.container.addList(InlineActionContainer.SECTION_END, IntStringPair.class,
                IntStringPair.getFromIntValue((int) this.getData(KEY_CURVE), AudioManager.fadeOptions),
                AudioManager.fadeOptions, newvalue -> {
                    this.updateData(KEY_CURVE, ((IntStringPair) newvalue).getKey());
                });

        return this.container;
    }

}
