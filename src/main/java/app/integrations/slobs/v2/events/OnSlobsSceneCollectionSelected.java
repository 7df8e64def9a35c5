/*
 * Event that matches when Streamlabs Desktop switches to the chosen scene collection, or, with the
 * "is not" option, to any other collection. The connection stores the active collection's name
 * under STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED, and evaluate compares state changes of that
 * id with the stored collection's name. The collection is kept as a StreamlabsObsSceneCollection,
 * never null, and serialised as nested JSON together with the option. doAction is empty, since the
 * class only decides whether to fire.
 */
package app.integrations.slobs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.localevents.StateChangeEvent;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsSceneCollection;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class OnSlobsSceneCollectionSelected extends BaseAction {

	private static final long serialVersionUID = 2745533119902618410L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public static final String TYPE = "ON_SLOBS_SCENE_COLLECTION_CHANGE";
	private static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_collection_change");
	public static final int THEME_COLOR_INDEX = 0;

	public static final String STATE_ID = "STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED";

	private static final String KEY_SCENE_COLLECTION_VALUE = "kSC";
	private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";

	/**
	 * Starts as an empty collection, so callers that read its name never meet null.
	 */
	private StreamlabsObsSceneCollection sceneCollection = new StreamlabsObsSceneCollection();
	/**
	 * False fires on the chosen collection, true on every other collection.
	 */
	private boolean doesNotEqual = false;

	public OnSlobsSceneCollectionSelected() {
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("kIsEvent", true);
	}

	@Override
	public void doAction(LocalStates localStates) {
	}

	/*
	 * Return 1 when the new collection matches the stored condition, otherwise 2
	 */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		if (trigger instanceof StateChangeEvent) {
			StateChangeEvent event = (StateChangeEvent) trigger;
			String id = event.getId();
			String value = event.getStringValue();
			if (id != null && value != null && id.equalsIgnoreCase(STATE_ID)) {
				boolean isSame = value.equals(sceneCollection.getName());
				if (doesNotEqual != isSame) {
					return EVAL_TRIGGERED;
				}
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_SCENE_COLLECTION_VALUE, sceneCollection.toJson());
		jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_SCENE_COLLECTION_VALUE) && jsonObject.optJSONObject(KEY_SCENE_COLLECTION_VALUE) != null) {
			setSceneCollection(StreamlabsObsSceneCollection.fromJson(jsonObject.getJSONObject(KEY_SCENE_COLLECTION_VALUE)));
		}
		if (jsonObject.has(KEY_IS_NOT_EQUAL)) {
			doesNotEqual = jsonObject.optBoolean(KEY_IS_NOT_EQUAL, false);
		}
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getActionType() {
		return StateChangeEvent.EVENT_TYPE;
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return getCompareOption(doesNotEqual).getValue() + " " + sceneCollection.getName();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	public StreamlabsObsSceneCollection getSceneCollection() {
		return sceneCollection;
	}

	/**
	 * Null is stored as an empty collection.
	 */
	public void setSceneCollection(StreamlabsObsSceneCollection sceneCollection) {
		this.sceneCollection = sceneCollection == null ? new StreamlabsObsSceneCollection() : sceneCollection;
	}

	public boolean isDoesNotEqual() {
		return doesNotEqual;
	}

	public void setDoesNotEqual(boolean doesNotEqual) {
		this.doesNotEqual = doesNotEqual;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getCompareOption(false));
		options.add(getCompareOption(true));

		// The stored collection is replaced by the listed one with the same id, so the box shows it
		// selected.
		ArrayList<StreamlabsObsSceneCollection> collections = new ArrayList<>(StreamlabsOBS.get().getSceneCollections());
		StreamlabsObsSceneCollection current = sceneCollection;
		for (StreamlabsObsSceneCollection collection : collections) {
			if (collection.getId() != null && collection.getId().equalsIgnoreCase(sceneCollection.getId())) {
				current = collection;
			}
		}

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, PRETTY_TYPE);
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getCompareOption(doesNotEqual), options, (newValue) -> {
			setDoesNotEqual(((IntStringPair) newValue).getKey() == 2);
		});
		container.addList(InlineActionContainer.SECTION_END, StreamlabsObsSceneCollection.class, current, collections, (newValue) -> {
			if (newValue != null) {
				setSceneCollection((StreamlabsObsSceneCollection) newValue);
			}
		});

		return container;
	}

	private IntStringPair getCompareOption(boolean isNotEqual) {
		if (isNotEqual) {
			return new IntStringPair(2, Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
		}
		return new IntStringPair(1, Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
	}
}
