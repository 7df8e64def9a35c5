/*
 * Shows an undecorated, draggable window that walks the user through building a premade button:
 * the first step picks a visual theme, then one step per replacement in the model asks for a
 * value. The integer step marks the last step shown; refreshStep clamps it and rebuilds
 * currentLayout from scratch with every step from -1 up to it, so earlier answers stay visible.
 * Picking a theme resets step to 0, and choosing a combo box value moves step to the next index,
 * so steps unlock in order. Answers are written straight into the model's replacement items, and
 * Create hands the chosen theme to the listener before closing.
 */
package app.core.premadecontrols.stages;

import app.core.alert.TPAlertInfo;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.premadecontrols.PremadeControlItemReplacement;
import app.core.premadecontrols.PremadeControlStructureModel;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.core.views.TouchButton;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;
import app.section.settings.SettingPremadeControlTheme;
import app.utils.JavaFXUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Point;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;

public class AddPremadeButtonWizardStage extends Stage {

	/**
	 * Used for both the scene width and the centering call; the height of 720 is repeated
	 * literally in both places, so a size change must touch both.
	 */
	public static final double WIDTH = 600; 

	public interface OnWizardResultListener {
		public void onButtonSetupDone(SettingPremadeControlTheme theme);
	}

	/**
	 * Pointer position inside the scene captured on mouse press; while dragging it is subtracted
	 * from the screen position so the window keeps the same grab point.
	 */
	private double xOffset = 0; 
	private double yOffset = 0;
	
	BorderPane root = new BorderPane();
	
	private HBox buttonContainer = null;
	private VBox bottomBox = null;
	
	private Button btnCancel = null;
	private Button btnFinish = null;
	
	/**
	 * Index of the last visible step: -1 is the theme step, and 0 and up index model replacements.
	 * The initial -9 is below range, so the first refreshStep clamps it to -1 and only the theme
	 * step shows at start.
	 */
	private int step = -9;
	
	private PremadeControlStructureModel model = null;
	private VBox currentLayout = null;
	
	private OnWizardResultListener listener;

	/**
	 * Index into themes of the picked theme; -1 means none picked yet, so no preview gets the
	 * highlight border.
	 */
	private int currentThemeSelectedIndex = -1;

	/**
	 * Preset themes first, then custom themes from preferences; preview positions index this list
	 * in that order.
	 */
	private ArrayList<SettingPremadeControlTheme> themes = new ArrayList<SettingPremadeControlTheme>();

	private HBox themesContainer = null;

	private ScrollPane themesScrollPane = null;

	/**
	 * Kept outside the scroll pane because every refreshStep creates a new pane, and this value
	 * restores its horizontal position.
	 */
	private double themesScrollLocation = 0;
	
	/**
	 * Builds the window chrome, loads themes, and only then creates the body and calls
	 * refreshStep, because the theme step reads themes and currentLayout must exist before
	 * refreshStep clears it. The title bar close handler also unregisters this stage from PubSub.
	 */
	public AddPremadeButtonWizardStage(PremadeControlStructureModel premadeControlStructureModel, GridLocation loc, OnWizardResultListener listener) {
		model = premadeControlStructureModel;
		this.listener = listener;
		
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStylesheets().add("onboarding.css");
		stageContainer.getStyleClass().add("baseStage");
		stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

        root.setBottom(addActionBottomControls());
				
        BorderPane titleBar = JavaFXUtils.addTitleBar(
        		this, 
        		Messages.getString("PremadeControls.title_create_premade_button_window"), 
        		event -> {
					PubSub.get().unregister(this);
					close();
				}
        	);
        setDraggable(titleBar);
        root.setTop(titleBar);
        
        BorderPane.setMargin(titleBar, new Insets(0, 2, 0, 2));    
                
        // Must run before refreshStep, which draws one preview per loaded theme.
        loadThemes();        
        
        stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, WIDTH, 720);
		scene.setFill(Color.valueOf("#1e1e1e"));
		
		setScene(scene);
		
		Point p = Tools.getStartLocation(MainStage.ref, WIDTH, 720);
		setX(p.x);
		setY(p.y);        
        
        root.setCenter(createWizardBody());	
        
        refreshStep();
	}
	
	/**
	 * Clears themes first so a repeat call does not duplicate entries, then adds the presets, then
	 * parses each object of the JSON array string from preferences into a theme. The preference
	 * string must be a valid JSON array; otherwise the JSONArray constructor throws and the
	 * exception leaves this stage's constructor.
	 */
	private void loadThemes() {
		this.themes.clear();
		this.themes.addAll(SettingPremadeControlTheme.presetThemes);		
		
		ArrayList<SettingPremadeControlTheme> arr = new ArrayList<SettingPremadeControlTheme>();
		String raw = Pref.get().getCustomPremadeControlThemes();
	
		JSONArray data = new JSONArray(raw);
		for(int indx = 0; indx < data.length(); indx++) {	
			themes.add(SettingPremadeControlTheme.fromJson(data.getJSONObject(indx)));
		}
	}

	/**
	 * The body is the model name label above currentLayout, the container that refreshStep empties
	 * and refills.
	 */
	private VBox createWizardBody() {
		VBox result = new VBox(20);
		
		Label lblNotSetup = new Label(model.getName());
		lblNotSetup.setWrapText(true);
		VBox.setMargin(lblNotSetup, new Insets(0, 0, 0, 10));
		
		lblNotSetup.getStyleClass().add("IntegrationOnboardingNotSetupLabel");
		
		result.getChildren().add(lblNotSetup);
		
		currentLayout = new VBox();
		currentLayout.setPadding(new Insets(20, 40, 20, 20));
		result.getChildren().add(currentLayout);
		
		return result;
	}
	
	/**
	 * Clamps, then redraws. With 3 replacements and step 5, step becomes 2 and steps -1, 0, 1 and
	 * 2 are added; with step -9 it becomes -1 and only the theme step is drawn. With no
	 * replacements the upper clamp already gives -1.
	 */
	private void refreshStep() {
		if(step > model.getReplacements().size()-1) {
			step = model.getReplacements().size()-1;
		}
		if(step < -1) {
			step = -1;
		}
		
		currentLayout.getChildren().clear();
		
		// Runs from -1 through step inclusive, so each rebuild re-creates every earlier step;
		// those widgets show the values already stored in the items.
		for (int i = -1; i < (step+1); i++) {
			addStep(i);
		}
		
	}
	
	/**
	 * Negative indexes go to the general steps, others index model replacements directly.
	 */
	private void addStep(int i) {
		if(i < 0) {
			addStepGeneral(i);
		}else {
			addStepButtonSpecific(i);
		}
	}

	/**
	 * Only i equal to -1 draws anything; any other negative value adds nothing.
	 */
	private void addStepGeneral(int i) {
		if(i == -1) {
			HBox stepContainer = new HBox();
			VBox.setMargin(stepContainer, new Insets(0, 0, 30, 0));

			// The total counts the theme step as well, so 3 replacements gives Step 1 / 4.
			Label lblStep = new Label(Messages.getString("General.step") + " " + (1) + " / " + (model.getReplacements().size() + 1));
			lblStep.setStyle("-fx-font-size:13px;"
					+ "-fx-text-fill: #b4b4b4;");
			JavaFXUtils.setNodeExactWidth(lblStep, 100);

			stepContainer.getChildren().add(lblStep);
			
			VBox gridContainer = new VBox();
			
			Label lblDesc = new Label(Messages.getString("PremadeControls.desciption_select_button_theme"));
			lblDesc.setStyle("-fx-font-size:13px;"
					+ "-fx-text-fill: #efefef;");			
			lblDesc.setWrapText(true);
			lblDesc.setPadding(new Insets(0, 0, 10, 0));
			JavaFXUtils.setNodeExactWidth(lblDesc, 440);
			gridContainer.getChildren().add(lblDesc);
			
			themesScrollPane = new ScrollPane();
			
			themesScrollPane.getStyleClass().add("SimpleTransparentPane");
			themesScrollPane.setStyle("-fx-background-color: #1e1e1e;");
			themesScrollPane.setStyle("-fx-background: #1e1e1e;");
			JavaFXUtils.setNodeExactHeight(themesScrollPane, 160);
			gridContainer.getChildren().add(themesScrollPane);
			
			// Both listeners keep themesScrollLocation in step with the pane, and setHvalue
			// restores the position saved before this rebuild.
			themesScrollPane.setOnScrollFinished(event -> {
				themesScrollLocation = themesScrollPane.getHvalue();
			});
			
			themesScrollPane.hvalueProperty().addListener((observable, oldValue, newValue) -> {
				themesScrollLocation = (double)newValue;
			});
			themesScrollPane.setHvalue(themesScrollLocation);
			
			themesContainer = new HBox();		
			themesContainer.getStyleClass().add("SimpleTransparentPane");
			themesContainer.setStyle("-fx-background-color: #1e1e1e;");
			themesContainer.setStyle("-fx-background: #1e1e1e;");	
			themesScrollPane.setContent(themesContainer);
			
			// cnt is the theme's position in themes, and each preview's click handler captures it
			// as its selection index.
			int cnt = 0;
			for (SettingPremadeControlTheme theme : themes) {
				addButtonThemeOption(themesContainer, theme, cnt);
				cnt++;
			}
			
			HBox controlsContainer = new HBox();
			gridContainer.getChildren().add(controlsContainer);
			
			stepContainer.getChildren().add(gridContainer);

			currentLayout.getChildren().add(stepContainer);
		}
	}
	
	/**
	 * Stores the new index and restyles the previews. Only VBox children are counted, so the index
	 * matches the order the previews were added. The match gets a visible border and the others a
	 * transparent border of the same width, so the preview size stays the same.
	 */
	private void reloadSelection(int newSelection) {
		this.currentThemeSelectedIndex = newSelection;
		
		int index = 0;
		for (Node themeContainer : themesContainer.getChildren()) {
			if (themeContainer instanceof VBox) {
				if (index == currentThemeSelectedIndex) {
					themeContainer.setStyle("	-fx-border-color: #d4d4d4;" +
											"	-fx-border-width: 1px;" +
											"	-fx-border-radius: 6px;");
				}else {
					themeContainer.setStyle("	-fx-border-color: transparent;" + 
											"	-fx-border-width: 1px;" + 
											"	-fx-border-radius: 6px;");		
				}
				index++;
			}
		}

	}

	/**
	 * Adds a clickable 100 by 100 TouchButton styled from the theme's default button, with the
	 * theme name below it. A click selects cnt, sets step to 0 and redraws. The first replacement
	 * step then appears, and later steps are hidden while their stored values stay in the items.
	 */
	private void addButtonThemeOption(HBox list, SettingPremadeControlTheme theme, int cnt) {
		VBox previewContainer = new VBox();
		previewContainer.setPadding(new Insets(10));
		HBox.setMargin(previewContainer, new Insets(0, 10, 0, 10));
		previewContainer.setOnMouseClicked(event -> {
			reloadSelection(cnt);
			step = 0;
			refreshStep();
		});

		// Previews are recreated on every refresh, so the highlight for the current selection has
		// to be applied again here.
		if (cnt == currentThemeSelectedIndex) {
			previewContainer.setStyle("	-fx-border-color: #d4d4d4;" +
									"	-fx-border-width: 1px;" +
									"	-fx-border-radius: 6px;");
		}
		
	     TouchButton preview = new TouchButton();
	     preview.setPrefSize(100, 100);
	     JavaFXUtils.setNodeExactHeight(preview, 100);
	     JavaFXUtils.setNodeExactWidth(preview, 100);
	     previewContainer.getChildren().add(preview);
	     preview.setVisualsFrom(theme.getButtonDefault(), 100, 100);
	     
		Label lbl = new Label(theme.getName());
		lbl.setStyle("-fx-text-fill: white;");
		previewContainer.getChildren().add(lbl);
		VBox.setMargin(lbl, new Insets(4, 0, 0, 4));

		
		list.getChildren().add(previewContainer);
	}

	/**
	 * Draws the step for replacement i. The label is numbered i+2 because step 1 is the theme, so
	 * i = 0 with 3 replacements gives Step 2 / 4. Then come the description, an optional link and
	 * the input from addStepControl. The step container joins the layout only when the result is
	 * 0.
	 */
	private void addStepButtonSpecific(int i) {
		PremadeControlItemReplacement item = model.getReplacements().get(i);
		
		int total = model.getReplacements().size();
		
		HBox stepContainer = new HBox();
		VBox.setMargin(stepContainer, new Insets(0, 0, 30, 0));

		Label lblStep = new Label(Messages.getString("General.step") + " " + (i+2) + " / " + (total+1));
		lblStep.setStyle("-fx-font-size:13px;"
				+ "-fx-text-fill: #b4b4b4;");
		JavaFXUtils.setNodeExactWidth(lblStep, 100);

		stepContainer.getChildren().add(lblStep);
		
		VBox dataContainer = new VBox();
		
		stepContainer.getChildren().add(dataContainer);
		
		Label lblDesc = new Label(item.getDescription());
		lblDesc.setStyle("-fx-font-size:13px;"
				+ "-fx-text-fill: #efefef;");			
		lblDesc.setWrapText(true);
		lblDesc.setPadding(new Insets(0, 0, 10, 0));
		JavaFXUtils.setNodeExactWidth(lblDesc, 440);
		dataContainer.getChildren().add(lblDesc);
		
		// A link is shown only when present and non-blank; the description's bottom padding then
		// moves to the link, so the spacing below the text block stays at 10.
		if(item.getLink() != null && !item.getLink().isBlank()) {
			Hyperlink hlink = new Hyperlink(item.getLink());
			hlink.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent e) {
					Tools.openWebsite(item.getLink());
				}} );
			dataContainer.getChildren().add(hlink);
			hlink.setPadding(new Insets(0, 0, 10, 0));
			
			lblDesc.setPadding(new Insets(0, 0, 0, 0));
		}
		
		// 0 = control added, 1 = OBS not connected, 2 = invalid data
		int result = addStepControl(dataContainer, item, i);
		switch(result) {
				case 0:
					currentLayout.getChildren().add(stepContainer);
				break;
				case 1:
					// The alert runs later on the FX thread, after this rebuild returns, and the
					// window closes only once the alert has returned.
					Platform.runLater(() -> {
						TPAlertInfo alert = new TPAlertInfo(Messages.getString("PremadeControls.error_msg.title_cannot_create_button"),
								Messages.getString("PremadeControls.error_msg.obs_not_connect_cannot_create_button"));
						alert.showAwareAndWait();
						close();
					});
				break;
				case 2:
					Platform.runLater(() -> {
						TPAlertInfo alert = new TPAlertInfo(Messages.getString("PremadeControls.error_msg.title_cannot_create_button"),
								Messages.getString("PremadeControls.error_msg.data_invalid"));
						alert.showAwareAndWait();
						close();
					});
				break;
		}
		
	}

	/**
	 * Adds the input that matches item.getType() to container and returns the status code. Types
	 * without a case, and the grouped cases with an empty body, add nothing and return 0, so their
	 * step shows only text.
	 */
	private int addStepControl(VBox container, PremadeControlItemReplacement item, int i) {
		
		switch(item.getType()) {
			case "":
			case "SL_SCENES":
			case "XSPLIT_SCENES":
			case "COLOR_HEX":
				
				break;
			// Data is a pipe-separated list. Each segment's key is its position among all
			// segments, blanks included, but blank segments get no option; "a||b" yields key 0 for
			// a and key 2 for b. Null or blank data returns 2.
			case "INT_STRING_LIST":
				String data = item.getData();
				if(data != null && !data.isBlank()) {
					ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
					int cnt = 0;
					String items [] = data.split("\\|");
					for (int j = 0; j < items.length; j++) {
						if(items[j] != null && !items[j].isBlank()) {
							options.add(new IntStringPair(cnt, items[j]));
						}
						cnt++;
					}
					
					// The initial value is matched against options before the items are added to
					// the combo box.
					ComboBox<IntStringPair> cb = createIntStringCombobox(item, i, options);
					cb.getItems().addAll(options);
					container.getChildren().add(cb);
				}else {
					return 2;
				}
				break;
			// The scene list is read live from OBS, so a connection is required; a disconnected
			// OBS returns 1.
			case "OBS_SCENE":
				if(Obs.get().isConnected()) {
					ComboBox<String> scenesCombobox = createStringCombobox(item, i);					
					scenesCombobox.getItems().addAll(Obs.get().getScenesStrings());					
					container.getChildren().add(scenesCombobox);
				}else {
					return 1;
				}
				break;
			// Sources come from the scene chosen in replacement i-1, so this type cannot be first:
			// i equal to 0 returns 2. The connection is checked first, so a disconnected OBS
			// returns 1 even at i equal to 0.
			case "OBS_SCENE_SOURCE":
				if(Obs.get().isConnected()) {
					if(i == 0) {
						return 2;
					}else {
						String previousSceneName = model.getReplacements().get(i-1).getUserValue();
						ComboBox<String> sourcesCombobox = createStringCombobox(item, i);
						sourcesCombobox.getItems().addAll(Obs.get().getSourceStringsFromScene(previousSceneName));
						container.getChildren().add(sourcesCombobox);
					}
				}else {
					return 1;
				}				
				break;
			// Every edit is written to the item at once. When this is the last visible step, the
			// first edit appends the next step without rebuilding, so the field keeps focus.
			case "TEXT":
				TextField textField = new TextField();
				textField.setText(item.getUserValue());
				textField.textProperty().addListener((observable, oldValue, newValue) -> {
					item.setUserValue(newValue);
					if(step == i && i + 1 < model.getReplacements().size()) {
						step = i + 1;
						addStep(step);
					}
			    });
				container.getChildren().add(textField);
				break;
		}
		
		return 0;
	}
	
	/**
	 * Fixed 440 px combo box that starts with the item's saved value. Choosing a value stores it,
	 * sets step to the next index and redraws; the redraw rebuilds this control too, which is why
	 * the value is read back from the item. Null selections are ignored. On the last replacement,
	 * step goes one past the end and refreshStep clamps it back: 3 replacements gives 3, which
	 * becomes 2.
	 */
	private ComboBox<String> createStringCombobox(PremadeControlItemReplacement item, int currentStep) {
		ComboBox<String> scenesCombobox = new ComboBox<String>();			
		scenesCombobox.getStyleClass().add("StandardComboBox");
		scenesCombobox.setPrefWidth(440);
		scenesCombobox.setMaxWidth(440);
		scenesCombobox.setMinWidth(440);
		scenesCombobox.setValue(item.getUserValue());
		scenesCombobox.setOnAction(event -> {
			if(scenesCombobox.getValue() == null)
				return;
			item.setUserValue(scenesCombobox.getValue());
			step = currentStep + 1;
			refreshStep();
	    });				
		return scenesCombobox;
	}
	/**
	 * Stores the selected pair's key as a decimal string. The initial value comes from
	 * getUserIntValue, with -1 meaning no value, and is looked up in options by that key.
	 */
	private ComboBox<IntStringPair> createIntStringCombobox(PremadeControlItemReplacement item, int currentStep, ArrayList<IntStringPair> options) {
		ComboBox<IntStringPair> cb = new ComboBox<IntStringPair>();			
		cb.getStyleClass().add("StandardComboBox");
		cb.setPrefWidth(440);
		cb.setMaxWidth(440);
		cb.setMinWidth(440);
		
		int v = item.getUserIntValue(-1);
		if(v != -1) {
			cb.setValue(IntStringPair.getFromIntValue(v, options));	
		}
		
        cb.setOnAction(event -> {
			if(cb.getValue() == null)
				return;
			item.setUserValue(""+cb.getValue().getKey());
			step = currentStep + 1;
			refreshStep();
	    });				
		return cb;
	}

	/**
	 * Moves the undecorated window by its title bar: the press stores the offset inside the scene,
	 * and the drag sets the window position to the screen point minus that offset. Pressing at
	 * scene x 50 and dragging to screen x 800 puts the window at x 750.
	 */
	public void setDraggable(BorderPane root) {

        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
         
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                setX(event.getScreenX() - xOffset);
                setY(event.getScreenY() - yOffset);
            }
        });
    }
	

	/**
	 * Cancel closes without notifying the listener. Create passes the theme at
	 * currentThemeSelectedIndex, so a theme must have been picked, then closes; its label is the
	 * shared create message with colons removed and the ends trimmed. Both buttons ask for a width
	 * of 2500 and grow equally, so they split the row between their margins.
	 */
	public VBox addActionBottomControls() {
		bottomBox = new VBox();
	
		buttonContainer = new HBox();
		buttonContainer.setAlignment(Pos.BOTTOM_RIGHT);
		
		// Cancel button
		btnCancel = new Button(Messages.getString("General_cancel"));
		btnCancel.setPrefWidth(2500);
		btnCancel.getStyleClass().add("secundaryButton");
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				close();
			}
		});

		//create button
		btnFinish = new Button(Messages.getString("PageSelector.create").replace(":", "").trim());
		btnFinish.setPrefWidth(2500);
		btnFinish.getStyleClass().add("primaryButton");

		btnFinish.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {	
				if(currentThemeSelectedIndex < 0)
					return;
				if(listener != null)
					listener.onButtonSetupDone(themes.get(currentThemeSelectedIndex));
				close();
			}
		});

		buttonContainer.getChildren().add(btnCancel);
		buttonContainer.getChildren().add(btnFinish);
		
		HBox.setHgrow(btnCancel, Priority.ALWAYS);
		HBox.setHgrow(btnFinish, Priority.ALWAYS);
		
		HBox.setMargin(btnCancel, new Insets(0, 5, 10, 10));
		HBox.setMargin(btnFinish, new Insets(0, 10, 10, 5));
		
		bottomBox.getChildren().add(buttonContainer);
		
		return bottomBox;
	}
	
	
	/**
	 * Returns false only when step already points at the last replacement index; with no
	 * replacements that index is -1, so the theme step alone counts as last.
	 */
	protected boolean canGoToNextStep() {
		if(step == (model.getReplacements().size()-1))
			return false;
		
		return true;
	}


}
