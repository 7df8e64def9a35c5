/*
 * An OBS action that turns a named filter on a named source on or off, is configured through
 * JavaFX rows and is saved as JSON. doAction applies the stored visibility, doButtonDown and
 * doButtonUp show the filter while held and hide it on release, and processDialValue maps a dial
 * reading to shown or hidden. On a v5 connection the target is looked up first as a scene item and
 * then as a plain source; otherwise a source is fetched directly. The layout methods share the
 * filterCombobox and multiSourceSelector fields with reloadFilters and showSourcesMenu, which
 * refill the filter list on the FX thread whenever the source changes.
 */
package app.integrations.obs.v2.actions;

import app.core.alert.MessageUtil;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSource;
import app.integrations.obs.v2.ObsSourceFilter;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.json.JSONObject;

public class ObsSetSourceFilterVisibility extends BaseAction {

	private static final long serialVersionUID = 2134824012975434859L;

	/**
	 * Public static set of integer codes, filled once by the static block below; a HashSet keeps
	 * no order and ignores duplicates, so the order of the adds has no effect.
	 */
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(8);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(9);
	}

	public final static String TYPE = "OBS_SET_SOURCE_FILTER_ACTION";
	private final static String PRETTY_TYPE = "OBS Turn Filter";

	/**
	 * One index drives the primary and dark theme colours, the colours of the source picker popup
	 * and the kColorIndex info entry, so all of them stay in step.
	 */
	public final static int THEME_COLOR_INDEX = 9;

	private final static String KEY_FILTER_VALUE = "KEY_FILTER";
	private final static String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";
	private final static String KEY_VISIBILITY_VALUE = "KEY_VISIBILITY";
	/**
	 * Target filter and source names plus the visibility that doAction applies; these three fields
	 * are what toJson writes and fromJsonString reads back.
	 */
	private String filterName = "";
	private String sourceName = "";
	private boolean visibility = true;

	/**
	 * Controls are rebuilt by whichever layout method runs last, so these fields always point at
	 * the most recently built row.
	 */
	private ComboBox<String> obsSourcesComboBox;
	private ComboBox<String> filterCombobox = new ComboBox<String>();
	private ComboBox<String> visibilityCombobox = new ComboBox<String>();
	private DropDownMultiLevel multiSourceSelector;

	/**
	 * Registers info entries with BaseAction, among them the colour index, so that metadata and
	 * getColorPrimary use the same theme slot.
	 */
	public ObsSetSourceFilterVisibility() {
		super();
		setInfo("link_ref", "obs-source-filter");
		setInfo("kIKC", true);
		setInfo("kColorIndex", THEME_COLOR_INDEX);
	}

	@Override
	public void clearVisuals() {
		// Each control is emptied, stripped of its cell factory and set to null. A reloadFilters
		// run that is still queued then finds filterCombobox null and returns without touching a
		// released control.
		if (obsSourcesComboBox != null) {
			obsSourcesComboBox.getItems().clear();
			obsSourcesComboBox.setCellFactory(null);
			obsSourcesComboBox = null;
		}
		if (filterCombobox != null) {
			filterCombobox.getItems().clear();
			filterCombobox.setCellFactory(null);
			filterCombobox = null;
		}
		if (visibilityCombobox != null) {
			visibilityCombobox.getItems().clear();
			visibilityCombobox.setCellFactory(null);
			visibilityCombobox = null;
		}
		super.clearVisuals();
	}

	@Override
	public void cleanUp() {

	}

	@Override
	public void doAction(LocalStates localStates) {
		// Applies the stored visibility. With v5, a scene item of that name wins over a plain
		// source of the same name, and the error is logged only when neither exists.
		if (Obs.get().isUsingV5()) {
			
			ObsSceneItem item = Obs.get().getSceneItemByName(sourceName);
			if(item != null) {
				item.getFilterByName(filterName).setVisible(visibility);
			}else {
				ObsSource src = Obs.get().getSourceByNameOrNull(sourceName);
				if(src != null) {
					src.getFilterByName(filterName).setVisible(visibility);
				}else {
					Logger.get().logError("OBS", "Could not set visibility of source filter. Filter not found: " + sourceName);
				}
			}
		} else {
			
			// Without v5 the source is looked up directly, with no null check before the filter
			// call.
			Obs.get().getSourceByName(sourceName).getFilterByName(filterName).setVisible(visibility);
		}
	}

	@Override
	public boolean hasDialConnector() {
		return true;
	}

	@Override
	public void processDialValue(double value, int precision) {
		
		// Dial input is only acted on with v5; otherwise the reading is ignored. The reading is
		// matched against bands rather than exact values, so 0.0 and 0.1 hide the filter, 1.0 and
		// 1.25 show it, and 0.5 or 1.5 only log an error and change nothing.
		if(Obs.get().isUsingV5()) {
			boolean setVisible = false;
			if (value < 0.3) {
				setVisible = false;
			} else if (value > .7 && value < 1.3) {
				setVisible = true;
			} else {
				Logger.get().logError("OBS", "Unexpected value received for OBS source filter visibility. Value needs to be either 0, which hides the source filter, or 1 which shows the filter.");
				return;
			}
			
		
			ObsSceneItem item = Obs.get().getSceneItemByName(sourceName);
			if(item != null) {
				item.getFilterByName(filterName).setVisible(setVisible);
			}else {
				ObsSource src = Obs.get().getSourceByNameOrNull(sourceName);
				if(src != null) {
					src.getFilterByName(filterName).setVisible(setVisible);
				}else {
					Logger.get().logError("OBS", "Could not set visibility of source filter. Filter not found: " + sourceName);
				}
			}
		}
	}

	/**
	 * The id joins the constant, the source name, a dash and the filter name; source "Cam" with
	 * filter "Blur" yields DIAL_OBS_SOURCE_FILTER_STATECam-Blur, so each source/filter pair gets
	 * its own dial connector.
	 */
	public static final String DIAL_CONNECTOR_ID = "DIAL_OBS_SOURCE_FILTER_STATE";
	@Override
	public String getDialConnectorId() {
		return DIAL_CONNECTOR_ID + sourceName + "-" + filterName;
	}
	
	/**
	 * Press always shows the filter and release (doButtonUp) always hides it, whatever the stored
	 * visibility field holds; the lookup order matches doAction.
	 */
	@Override
	public void doButtonDown() {
		if (Obs.get().isUsingV5()) {
			
			ObsSceneItem item = Obs.get().getSceneItemByName(sourceName);
			if(item != null) {
				item.getFilterByName(filterName).setVisible(true);
			}else {
				ObsSource src = Obs.get().getSourceByNameOrNull(sourceName);
				if(src != null) {
					src.getFilterByName(filterName).setVisible(true);
				}else {
					Logger.get().logError("OBS", "Could not set visibility of source filter. Filter not found: " + sourceName);
				}
			}
		} else {
			
			Obs.get().getSourceByName(sourceName).getFilterByName(filterName).setVisible(true);
		}
	}

	@Override
	public void doButtonUp() {
		if (Obs.get().isUsingV5()) {
			
			ObsSceneItem item = Obs.get().getSceneItemByName(sourceName);
			if(item != null) {
				item.getFilterByName(filterName).setVisible(false);
			}else {
				ObsSource src = Obs.get().getSourceByNameOrNull(sourceName);
				if(src != null) {
					src.getFilterByName(filterName).setVisible(false);
				}else {
					Logger.get().logError("OBS", "Could not set visibility of source filter. Filter not found: " + sourceName);
				}
			}
		} else {
			
			Obs.get().getSourceByName(sourceName).getFilterByName(filterName).setVisible(false);
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// The key strings here must match those read in fromJsonString or saved settings will not
		// load back.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		
		jsonObject.put(KEY_SOURCE_VALUE, sourceName);
		jsonObject.put(KEY_FILTER_VALUE, filterName);
		jsonObject.put(KEY_VISIBILITY_VALUE, visibility);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Every key is optional, so a missing key leaves the field at its current value, which is
		// "", "" and true on a new instance.
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_FILTER_VALUE)) {
			this.filterName = jsonObject.getString(KEY_FILTER_VALUE);
		}
		if (jsonObject.has(KEY_SOURCE_VALUE)) {
			this.sourceName = jsonObject.getString(KEY_SOURCE_VALUE);
			// A stored source name equal, ignoring case, to the localised "not connected" message
			// is treated as no source and reset to an empty name.
			if (this.sourceName.equalsIgnoreCase(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"))) {
				this.sourceName = "";
			}
		}
		if (jsonObject.has(KEY_VISIBILITY_VALUE)) {
			this.visibility = jsonObject.getBoolean(KEY_VISIBILITY_VALUE);
		}
		if (jsonObject.has("kIEn")) {
			// optBoolean falls back to true when the value is not a boolean.
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		// Example: "[OBS Turn Filter] Source: Cam - Filter: Blur to state: VISIBLE".
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	//#############################################################################
	// Getter / Setter
	//#############################################################################

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getFilterName() {
		return filterName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public boolean isVisibility() {
		return visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;

	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// The stored visibility is shown as VISIBLE when true and HIDDEN when false.
		String isOn = visibility ? "VISIBLE" : "HIDDEN";
		return "Source: " + sourceName + " - Filter: " + filterName + " to state: " + isOn;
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

	//#############################################################################
	// UI
	//#############################################################################

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// Builds the row as prefix label, source picker, filter label, filter list and on/off
		// list; the outer corners come from the caller's radius overrides on the left and a fixed
		// 10 on the right.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");
		// The source is picked through a popup rather than a list; the click opens
		// showSourcesMenu, which needs multiSourceSelector to be assigned here first.
		multiSourceSelector = new DropDownMultiLevel(new DropDownMultiLevel.OnDrowDownClickedListener() {
			@Override
			public void onClick(DropDownMultiLevel view) {
				showSourcesMenu();

			}
		});
		multiSourceSelector.setColor(colorSecond, color);
		multiSourceSelector.setText(sourceName);

		sourceContainer.getChildren().add(multiSourceSelector);
		line.getChildren().add(sourceContainer);
		
		
		Label filterPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.filter_prefix"));
		filterPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(filterPrefix);

		StackPane filterContainer = new StackPane();
		filterContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

		filterCombobox = new ComboBox<String>();
		filterCombobox
				.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
						+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
		filterCombobox.setCellFactory(c -> {
			return createFilterCell(colorSecond,c);
		});
		// Only a non-null selection is copied into filterName, then the inherited errorLabel is
		// re-checked against the new choice.
		filterCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if(filterCombobox.getValue() != null)
					setFilterName(filterCombobox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// The reload runs later on the FX thread, after this handler and the cell factory are in
		// place.
		reloadFilters();

		filterContainer.getChildren().add(filterCombobox);
		line.getChildren().add(filterContainer);

		StackPane switchContainer = new StackPane();
		switchContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");
		visibilityCombobox = new ComboBox<String>();
		visibilityCombobox
				.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
						+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
		visibilityCombobox.setCellFactory(c -> {
			return createVisibilityCell(colorSecond, c);
		});
		// Any value other than "On" stores false. Because the handler is installed before setValue
		// below, that setValue triggers it with the value just read from the field.
		visibilityCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if(visibilityCombobox.getValue() != null)
					setVisibility(visibilityCombobox.getValue().equals("On"));
			}
		});
		// The value is set before the items are added; a ComboBox shows a value even when it is
		// not among its items.
		visibilityCombobox.setValue(visibility ? "On" : "Off");
		visibilityCombobox.getItems().add("On");
		visibilityCombobox.getItems().add("Off");

		switchContainer.getChildren().add(visibilityCombobox);
		line.getChildren().add(switchContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(filterPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(filterContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(switchContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public Pane getDialConnectorLayout() {
		// Builds the dial row in the inherited container. The filter list starts empty and is
		// filled only when a source is picked through showSourcesMenu, which calls reloadFilters.
		container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetSourceFilterVisibility.label_dial_source_prefix"), true);
		multiSourceSelector = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, sourceName, value-> {
			showSourcesMenu();
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSetSourceFilterVisibility.label_dial_filter_prefix"), true);
		filterCombobox = container.addList(InlineActionContainer.SECTION_END, String.class, filterName, new ArrayList<>(), newvalue->{
			if(filterCombobox.getValue() != null)
				setFilterName(filterCombobox.getValue());
		});
		
		return container;
	}
	
	@Override
	public Pane getHoldLayout() {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// The hold row is built once and cached in the inherited line field; later calls return it
		// without re-reading the theme colours.
		if(line != null)
			return line;
		
		line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.hold_prefix")); //$NON-NLS-1$
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;"
						+ "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");
		obsSourcesComboBox = new ComboBox<String>();
		obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
		obsSourcesComboBox.setCellFactory(c -> {
			return createSourceCell(colorSecond, c);
		});
		// Choosing a source clears filterName before reloading, so reloadFilters falls back to the
		// first filter of the new source or to the "no filters" message.
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				filterName = "";
				setSourceName(obsSourcesComboBox.getValue());
				reloadFilters();
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// Source names are added on a later FX pulse, so the list may be empty for a moment while
		// setValue already shows the stored name.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				obsSourcesComboBox.getItems().addAll(Obs.get().getSourcesStrings());
			}
		});
		obsSourcesComboBox.setValue(sourceName);

		sourceContainer.getChildren().add(obsSourcesComboBox);
		// This reload is queued before the filter box below is created. Because reloadFilters
		// reads filterCombobox only when it runs, it still fills the box created at the
		// filterCombobox assignment below.
		if (sourceName != null && !sourceName.isEmpty())
			reloadFilters();
		line.getChildren().add(sourceContainer);
		
		
		Label filterPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.filter_prefix"));
		filterPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(filterPrefix);

		StackPane filterContainer = new StackPane();
		filterContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		filterCombobox = new ComboBox<String>();
		filterCombobox
				.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
						+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
		filterCombobox.setCellFactory(c -> {
			return createHoldFilterCell(colorSecond, c);
		});
		filterCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if(filterCombobox.getValue() != null)
					setFilterName(filterCombobox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
		});
		reloadFilters();

		filterContainer.getChildren().add(filterCombobox);
		line.getChildren().add(filterContainer);


		return line;
	}

	/**
	 * All work is deferred to the FX thread and reads sourceName, filterName and filterCombobox at
	 * run time, so the latest values are used. The list is cleared first, so repeated calls never
	 * duplicate entries.
	 */
	private void reloadFilters() {
		
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				if(filterCombobox == null) return;
				filterCombobox.getItems().clear();
				if (Obs.get().isUsingV5()) {
		
					// scene items take precedence over plain sources
					ArrayList<ObsSourceFilter> filters = null;
					ObsSceneItem item = Obs.get().getSceneItemByName(sourceName);
					if(item != null) {
						filters = item.getFilters();
					}else {
						ObsSource src = Obs.get().getSourceByNameOrNull(sourceName);
						if(src != null) {
							filters = src.getFilters();
						}
					}
					// When neither a scene item nor a source matches, the list stays empty and the
					// shown value is left alone.
					if(filters != null) {

						// The value shown is chosen in order: the saved filterName if set, else
						// the localised "no filters" message for an empty list, else the first
						// filter. With filters [Blur, Mask] and no saved name, Blur is shown.
						if (!Tools.isNullOrEmpty(filterName))
							filterCombobox.setValue(filterName);
						else if (filters.size() < 1 && Tools.isNullOrEmpty(filterName))
							filterCombobox.setValue(Messages.getString("Obs.source_has_no_filters"));
						else if (filters.size() > 0 && Tools.isNullOrEmpty(filterName))
							filterCombobox.setValue(filters.get(0).getName());
						
					
						if (filters.size() > 0) {
							for (ObsSourceFilter filter : filters)
								filterCombobox.getItems().add(filter.getName());
						}
					}
				} else {
					// Without v5 the source is fetched directly and its filters are listed using
					// the same value rules as above.
					ArrayList<ObsSourceFilter> filters = Obs.get().getSourceByName(sourceName).getFilters();
					if (!Tools.isNullOrEmpty(filterName))
						filterCombobox.setValue(filterName);
					else if (filters.size() < 1 && Tools.isNullOrEmpty(filterName))
						filterCombobox.setValue(Messages.getString("Obs.source_has_no_filters"));
					else if (filters.size() > 0 && Tools.isNullOrEmpty(filterName))
						filterCombobox.setValue(filters.get(0).getName());
					if (filters.size() > 0) {
						for (ObsSourceFilter filter : filters)
							filterCombobox.getItems().add(filter.getName());
					}
				}
				
			}
		});

	}

	/**
	 * With no scenes the connection is treated as unusable and only an info message appears.
	 * Otherwise, with v5, the choices are the scene item names followed by the audio source names,
	 * and without v5 they are the plain source names.
	 */
	protected void showSourcesMenu() {
		if (Obs.get().getScenesStrings().size() < 1)
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
		else {
			ArrayList<String> sources = new ArrayList<String>();
			if(Obs.get().isUsingV5()) {
				sources.addAll(Obs.get().getSceneItemsStrings());
				sources.addAll(Obs.get().getObsAudioSources());
			}else
				sources.addAll(Obs.get().getSourcesStrings());
			
			String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
			String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
	
			// A pick stores the source, updates the picker text, clears filterName and reloads the
			// filters, the same reset as the hold row's source list.
			StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, sources, value -> {
				setSourceName(value);
				multiSourceSelector.setText(value);
				filterName = "";
				reloadFilters();
			});
	
			// The popup is placed relative to multiSourceSelector and owned by the main stage, so
			// it opens near the control that triggered it.
			Tools.setLocationStageInScreen(select, 400, 400, multiSourceSelector);
			select.initOwner(MainStage.ref);
			select.show();
		}
	}

	/**
	 * Renders each non-null item as white 14pt text on the row's dark colour; the other three cell
	 * factories build the same graphic for their own lists.
	 */
	private ListCell createFilterCell(final String secondaryColor, ListView listView) {
		return new ListCell<String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null) {
					HBox layout = new HBox();
					Text mainText = new Text();
					layout.setStyle("-fx-background-color: " + secondaryColor + "; -fx-padding: 6");
					mainText.setStyle("-fx-fill: #ffffff; -fx-font-size: 14pt;");

					mainText.setText(item);
					layout.getChildren().addAll(mainText);
					setGraphic(layout);
				}
			}

		};
	}

	private ListCell createVisibilityCell(final String secondaryColor, ListView listView) {
		return new ListCell<String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null) {
					HBox layout = new HBox();
					Text mainText = new Text();

					layout.setStyle("-fx-background-color: " + secondaryColor + "; -fx-padding: 6");
					mainText.setStyle("-fx-fill: #ffffff; -fx-font-size: 14pt;");

					mainText.setText(item);
					layout.getChildren().addAll(mainText);

					setGraphic(layout);
				}
			}
		};
	}

	private ListCell createSourceCell(final String secondaryColor, ListView listView) {
		return new ListCell<String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null) {
					HBox layout = new HBox();
					Text mainText = new Text();

					layout.setStyle("-fx-background-color: " + secondaryColor + "; -fx-padding: 6");
					mainText.setStyle("-fx-fill: #ffffff; -fx-font-size: 14pt;");

					mainText.setText(item);
					layout.getChildren().addAll(mainText);

					setGraphic(layout);
				}
			}
		};
	}
	
	private ListCell createHoldFilterCell(final String secondaryColor, ListView listView) {
		return new ListCell<String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null) {
					HBox layout = new HBox();
					Text mainText = new Text();

					layout.setStyle("-fx-background-color: " + secondaryColor + "; -fx-padding: 6");
					mainText.setStyle("-fx-fill: #ffffff; -fx-font-size: 14pt;");

					mainText.setText(item);
					layout.getChildren().addAll(mainText);

					setGraphic(layout);
				}
			}
		};
	}

}
