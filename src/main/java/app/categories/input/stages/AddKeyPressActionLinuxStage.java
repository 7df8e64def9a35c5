/*
 * Shows an undecorated, draggable 800 by 800 dialog where the user builds a key combination by
 * clicking on-screen key buttons, sets a press duration in milliseconds and picks a keyboard
 * layout. Clicked keys collect in order in the buttons list, and redrawSelectedButtons mirrors
 * that list as a "key + key" row. On OK the duration is parsed, and the keys and duration either
 * go into a new KeyPressActionV2 handed to the parent, or overwrite the action passed earlier to
 * setData. The layout choice is read from and written to Pref, and it decides which key set
 * fillAvailableKeys offers.
 */
package app.categories.input.stages;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.KeyPressActionV2;
import app.core.alert.TpPopup;
import app.core.api.actions.BaseAction;
import app.core.objects.LanguageKeyboardInfo;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.os.macos.RawMacKeysTools;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class AddKeyPressActionLinuxStage extends Stage {
    /**
     * Public static set filled once when the class loads with the values 0, 1, 5 and 4; being a
     * HashSet, it keeps no insertion order and holds each value once.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Points at this instance so the anonymous handlers can call hide on the stage.
     */
    private AddKeyPressActionLinuxStage ref = this;
    private static final int STAGE_WIDTH = 800;

    private HBox selectedKeys;
    private Label noKeysSelected;
    private TextField durationTextfield;
    private ComboBox<LanguageKeyboardInfo> keyboardLocaleSelector;
    private FlowPane vks;

    /**
     * Mouse position within the scene at the last press, kept so a drag can move the window
     * without it jumping under the cursor.
     */
    private double xOffset = 0.0f;
    private double yOffset = 0.0f;

    private Stage stage = this;

    /**
     * Initial text of the duration field: 100 ms for a new action, or the edited action's duration
     * after setData.
     */
    private int duration = 100;
    /**
     * Code of the chosen keyboard layout: 0 selects the default key set and 1 the French AZERTY
     * set in fillAvailableKeys.
     */
    private int languageCode = 0;

    /**
     * Keys chosen so far, in click order; the same key may appear more than once.
     */
    private ArrayList<RawKeyInfo> buttons = new ArrayList<RawKeyInfo>();

    private boolean isEditing = false;
    private BaseAction editAction = null;

    /**
     * Insert position passed to TouchButtonStage.addAction; it stays -1 unless the caller supplies
     * an Integer as the last element of args.
     */
    private int resultIndex = -1;

    public AddKeyPressActionLinuxStage(final Stage parent, Object[] args) {
        initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        // Only the last argument is checked, so an array such as {"x", 3} yields 3 while {3, "x"}
        // leaves -1.
        if (args.length > 0 && args[args.length-1] instanceof Integer) {
            resultIndex = (Integer)args[args.length-1];
        }

        BorderPane root = new BorderPane();

        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // Any text that parseInt rejects, such as an empty field or "12ms", shows an error
                // popup and leaves the dialog open; negative numbers such as "-5" are accepted.
                boolean success = true;
                int time = 0;
                try {
                    time = Integer.parseInt(durationTextfield.getText());
                } catch (NumberFormatException nfe) {
                    success = false;
                }
                
                if (success) {
                    // In edit mode the key list is first replaced with an empty one and then
                    // refilled from buttons in order, so the action ends up with exactly the keys
                    // shown in the dialog.
                    if (isEditing) {
                        ((KeyPressActionV2)editAction).setKeysToPress(new ArrayList<RawKeyInfo>());
                        for (RawKeyInfo key : buttons) {
                            ((KeyPressActionV2)editAction).addKeyValue(key);
                        }
                        ((KeyPressActionV2)editAction).setPressDuration(time);
                        ((KeyPressActionV2)editAction).resetActionLineViews();
                        // Only these two parent types are told to reload or receive the action;
                        // for any other parent the dialog just closes.
                        if (parent instanceof TouchButtonStage)
                            ((TouchButtonStage)parent).reloadActionsAndEvents();
                        else if (parent instanceof FlowEditorStage)
                            ((FlowEditorStage)parent).reloadActionsAndEvents();
                    }
                    else {
                        // new action
                        KeyPressActionV2 action = new KeyPressActionV2();
                        for (RawKeyInfo key : buttons) {
                            action.addKeyValue(key);
                        }
                        action.setPressDuration(time);
                        // A TouchButtonStage also gets resultIndex so it can place the action at a
                        // chosen position; a FlowEditorStage gets the action alone.
                        if (parent instanceof TouchButtonStage)
                            ((TouchButtonStage)parent).addAction(action, resultIndex);
                        else if (parent instanceof FlowEditorStage)
                            ((FlowEditorStage)parent).addAction(action);
                    }
                    ref.hide();
                }
                else {
                    TpPopup.createErrorMessageAndShow(AddKeyPressActionLinuxStage.this, Messages.getString("AddKeyPressActionFrame.message_duration_invalid"));
                }
            }
        }));
        root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddKeyPressActionFrame.Title")));
        root.setLeft(getLeftControls());

        stageContainer.getChildren().add(root);
        // The height is set to STAGE_WIDTH, so the scene is a square 800 by 800.
        int height = STAGE_WIDTH;
        Scene scene = new Scene(stageContainer, STAGE_WIDTH, height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent event) {
                // Typed keys are never recorded; Escape closes the dialog and any other key only
                // shows a hint to use the on-screen buttons.
                if (event.getCode() == KeyCode.ESCAPE) {
                    ref.hide();
                } else  {
                    TpPopup.createInfoMessageAndShow(AddKeyPressActionLinuxStage.this, Messages.getString("AddKeyPressActionFrame.you_need_to_use_the_button"));
                }
            }
        });
        setScene(scene);
        setDraggable(root);    
    }

    /**
     * Moves the window so the point pressed stays under the cursor. For example, a press at scene
     * (100, 20) followed by a drag to screen (600, 320) puts the stage at (500, 300).
     */
    public void setDraggable(BorderPane root) {
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });

        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            }
        });
    }

    /**
     * Builds the whole content area: the explanation text on top, then the selected-keys row, the
     * Clear button, the duration field with the layout selector, and at the bottom a scrollable
     * pane of key buttons.
     */
    private BorderPane getLeftControls() {
        BorderPane layout = new BorderPane();

        VBox topBar = new VBox();
        Label keyPressInfo = new Label(Messages.getString("KeyPressV2.msg_full_explanation"));
        keyPressInfo.getStyleClass().add("KeyPressInfoText");
        keyPressInfo.setPrefWidth(STAGE_WIDTH);
        keyPressInfo.setMaxWidth(STAGE_WIDTH);
        keyPressInfo.setMinWidth(STAGE_WIDTH);
        keyPressInfo.setWrapText(true);
        topBar.getChildren().add(keyPressInfo);
        layout.setTop(topBar);

        VBox btnCon = new VBox(20.0f);
        btnCon.setPrefWidth(STAGE_WIDTH);
        btnCon.setMaxWidth(STAGE_WIDTH);
        btnCon.setMinWidth(STAGE_WIDTH);

        // The selected-keys row is held to a fixed 70 pixels of height, so a long combination
        // cannot push the controls below it down.
        StackPane keyBox = new StackPane();
        keyBox.setPrefHeight(70);
        keyBox.setMaxHeight(70);
        keyBox.setMinHeight(70);
        keyBox.setPrefWidth(STAGE_WIDTH);
        keyBox.setMaxWidth(STAGE_WIDTH);
        keyBox.setMinWidth(STAGE_WIDTH);
        selectedKeys = new HBox(20.0f);
        selectedKeys.setAlignment(Pos.CENTER);
        keyBox.getChildren().add(selectedKeys);

        btnCon.getChildren().add(keyBox);

        noKeysSelected = new Label(Messages.getString("KeyPress.msg_no_keys_selected"));
        selectedKeys.getChildren().add(noKeysSelected);

        HBox buttonBox = new HBox();
        Button btnClear = new Button("Clear");
        btnClear.getStyleClass().add("StandardInframeButton");
        btnClear.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // Empties the chosen keys and puts back the "no keys selected" placeholder label.
                buttons.clear();
                selectedKeys.getChildren().clear();
                selectedKeys.getChildren().add(noKeysSelected);
            }
        });
        buttonBox.getChildren().add(btnClear);
        HBox.setMargin(btnClear, new Insets(10, 10, 10, 20));
        
        btnCon.getChildren().add(buttonBox);

        BorderPane keyBoardActions = new BorderPane();

        HBox durationBox = new HBox(10.0f);
        Label durationLbl = new Label(Messages.getString("KeyPress.duration"));
        durationLbl.getStyleClass().add("StandardLabel");
        durationBox.getChildren().add(durationLbl);
        durationTextfield = new TextField();
        durationTextfield.getStyleClass().add("StandardTextfield");
        durationTextfield.setPrefWidth(50);
        durationTextfield.setMaxWidth(50);
        durationTextfield.setText("" + duration);
        durationBox.getChildren().add(durationTextfield);

        Label msLbl = new Label("ms");
        msLbl.getStyleClass().add("StandardLabel");
        durationBox.getChildren().add(msLbl);

        HBox.setMargin(durationLbl, new Insets(13, 0, 0, 0));
        HBox.setMargin(durationTextfield, new Insets(9, 0, 0, 0));
        HBox.setMargin(msLbl, new Insets(13, 0, 0, 0));
        
        keyBoardActions.setLeft(durationBox);
        BorderPane.setMargin(durationBox, new Insets(0, 0, 0, 20));

        // One cell factory serves both the drop-down list and the closed combo box; each filled
        // cell shows a 32 by 32 flag from "flags/" plus the item's icon name, next to its title.
        Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>> cellBuilder = new Callback<javafx.scene.control.ListView<LanguageKeyboardInfo>, javafx.scene.control.ListCell<LanguageKeyboardInfo>>() {
            public javafx.scene.control.ListCell<LanguageKeyboardInfo> call(javafx.scene.control.ListView<LanguageKeyboardInfo> p) {
                return new ListCell<LanguageKeyboardInfo>() {
                    @Override
                    protected void updateItem(LanguageKeyboardInfo item, boolean empty) {
                        super.updateItem(item, empty);
                        this.setStyle("-fx-background-color: #3e3e3e;");
                        if(item != null && !empty) {
                            setGraphic(new ImageView(ImagePool.get().getImage("flags/"+item.getIcon(), 32, 32)));
                            setText(item.getTitle());
                        }
                        else {
                            setGraphic(null);
                        }
                    }
                };
            }
        };

        keyboardLocaleSelector = new ComboBox<LanguageKeyboardInfo>();
        // The factory never reads its ListView argument, so passing null is enough to build the
        // button cell.
        keyboardLocaleSelector.setButtonCell(cellBuilder.call(null));
        keyboardLocaleSelector.setCellFactory(cellBuilder);
        keyboardLocaleSelector.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // A change of layout is saved to Pref as well as to languageCode, and the key
                // buttons are rebuilt for the new layout.
                if (keyboardLocaleSelector.getValue() != null) {
                    LanguageKeyboardInfo selected = keyboardLocaleSelector.getValue();
                    languageCode = selected.getLangCode();
                    Pref.get().setKeyboardLocale(selected.getLangCode());
                    fillAvailableKeys();
                }
            }
        });
        // The list is filled before the stored layout is read, so loadSelectedKeyboardLocale has
        // items to match against.
        fillKeyboardLocales();
        languageCode = Pref.get().getKeyboardLocale();
        loadSelectedKeyboardLocale();

        BorderPane.setMargin(keyboardLocaleSelector, new Insets(0,20,0,20));
        keyboardLocaleSelector.setStyle("-fx-border-width: 1px;"+
            "	-fx-border-color: #666666;"+
            "	-fx-background-color: #2a2a2a;"+
            "	-fx-text-fill: #ffffff;-fx-pref-height: 42px;");
        keyBoardActions.setRight(keyboardLocaleSelector);
        
        btnCon.getChildren().add(keyBoardActions);
        layout.setCenter(btnCon);

        // Key buttons flow left to right with 10-pixel gaps and wrap onto new rows; the ScrollPane
        // scrolls vertically past 440 pixels of height.
        vks = new FlowPane(Orientation.HORIZONTAL, 10,10);
        vks.getStyleClass().add("KeyPressButtonContainer");
        vks.setMaxWidth(1000);
        vks.setPrefWidth(1000);
        fillAvailableKeys();
        
        ScrollPane vksContainer = new ScrollPane();
        vksContainer.setContent(vks);
        vksContainer.setFitToWidth(true);
        vksContainer.setFitToHeight(false);
        vksContainer.setMaxWidth(STAGE_WIDTH);
        vksContainer.setPrefWidth(STAGE_WIDTH);
        vksContainer.setMaxHeight(440);
        vksContainer.setPrefHeight(440);

        layout.setBottom(vksContainer);

        return layout;
    }

    /**
     * Offers two layouts: code 0 with the US flag and code 1, French AZERTY, with the FR flag.
     */
    private void fillKeyboardLocales() {
        keyboardLocaleSelector.getItems().clear();
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(0, Messages.getString("keyboard.international"), "US.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(1, Messages.getString("keyboard.french")+" (AZERTY)", "FR.png"));
    }

    /**
     * Selects the entry whose code equals languageCode; if no entry matches, the selector keeps no
     * value.
     */
    private void loadSelectedKeyboardLocale() {
        for (LanguageKeyboardInfo info : keyboardLocaleSelector.getItems()) {
            if (info.getLangCode() == languageCode) {
                keyboardLocaleSelector.setValue(info);
            }
        }
    }

    /**
     * Rebuilds the key pane from scratch. A layout code other than 0 or 1 leaves the pane empty.
     */
    private void fillAvailableKeys() {
        vks.getChildren().clear();
        ArrayList<RawKeyInfo> keys = new ArrayList<RawKeyInfo>();
        if (languageCode == 0) {
            keys.addAll(RawMacKeysTools.keysAllDefault);
        }
        else if (languageCode == 1) {
            keys.addAll(RawMacKeysTools.keysAllFrenchAzerty);
        }

        for (RawKeyInfo key : keys) {
            Button keycodeButton = new Button(key.getName());
            keycodeButton.getStyleClass().add("StandardInframeButton");
            keycodeButton.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent act) {
                    // Each click appends the key, so clicking A twice gives "A + A".
                    buttons.add(key);
                    redrawSelectedButtons();
                }
            });
            vks.getChildren().add(keycodeButton);
        }
    }

    /**
     * Rebuilds the selected-keys row from buttons, putting a "+" label before every key but the
     * first; three keys give five nodes: key, +, key, +, key.
     */
    protected void redrawSelectedButtons() {
        selectedKeys.getChildren().clear();
        boolean isFirst = true;
        for (RawKeyInfo key : buttons) {
            if (!isFirst) {
                Label plus = new Label("+");
                plus.getStyleClass().add("KeyPressPlus");
                selectedKeys.getChildren().add(plus);
            }
            else isFirst = false;
            
            Button keycodeButton = new Button(key.getName());
            keycodeButton.getStyleClass().add("KeyPressSelectedButton");
            selectedKeys.getChildren().add(keycodeButton);
        }
    }

    /**
     * Must be called after the constructor, since it writes to durationTextfield, which is built
     * there. It switches the OK handler to edit mode, and the cast throws ClassCastException for
     * any action that is not a KeyPressActionV2.
     */
    public void setData(BaseAction editAction) {
        this.editAction = editAction;
        isEditing = true;
        // From here on, key clicks and Clear work on the list returned by getKeysToPress.
        buttons = ((KeyPressActionV2)editAction).getKeysToPress();
        duration = ((KeyPressActionV2)editAction).getPressDuration();
        durationTextfield.setText(""+duration);

        redrawSelectedButtons();
    }
}
