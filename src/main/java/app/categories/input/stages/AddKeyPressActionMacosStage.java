/*
 * A modal-style undecorated window for building or editing a key-press action from macOS raw key
 * definitions. The user clicks on-screen key buttons taken from a layout chosen in a locale combo
 * box; each click appends a RawKeyInfo to the shared buttons list, and the selected keys are
 * redrawn as a "+"-joined row. The confirm handler reads the duration field and either rewrites
 * the action passed to setData or builds a new KeyPressActionV2 and hands it to the parent stage.
 * For editing, setData must be called after the constructor, because it writes into controls the
 * constructor creates.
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

public class AddKeyPressActionMacosStage extends Stage {

    /**
     * Public static set filled once when the class loads; nothing in this class reads it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);

        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private static final int STAGE_WIDTH = 800;

    /**
     * Holds this stage so the anonymous handlers below, where this means the handler, can hide the
     * window or anchor popups to it.
     */
    private AddKeyPressActionMacosStage ref = this;

    private HBox selectedKeys;

    private Label noKeysSelected;

    private TextField durationTextfield;

    private ComboBox<LanguageKeyboardInfo> keyboardLocaleSelector;

    private FlowPane vks;

    /**
     * Scene coordinates of the last mouse press, kept between the press and drag handlers
     * installed by setDraggable.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    private Stage stage = this;

    /**
     * Starting value shown in the duration field in milliseconds; setData replaces it with the
     * edited action's duration.
     */
    private int duration = 100;

    /**
     * Layout code that picks which key list fillAvailableKeys shows; read from Pref at startup and
     * updated by the locale combo box.
     */
    private int languageCode = 0;

    /**
     * Keys chosen so far, in click order, with duplicates allowed: clicking A twice yields A + A.
     * This list is what the confirm handler copies into the action.
     */
    private ArrayList<RawKeyInfo> buttons;

    private boolean isEditing = false;
    private BaseAction editAction = null;

    /**
     * Insert position passed to TouchButtonStage.addAction; stays -1 unless the caller supplies
     * one.
     */
    private int resultIndex = -1;

    public AddKeyPressActionMacosStage(Stage parent, Object[] args) {
        buttons = new ArrayList<>();
        this.initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        // Only the last argument is inspected, and only if it is an Integer; for args {"x", 3}
        // resultIndex becomes 3, for {3, "x"} it stays -1.
        if(args.length > 0 ) {
            if(args[args.length - 1] instanceof Integer) {
                resultIndex = (int) args[args.length - 1];
            }
        }

        BorderPane root = new BorderPane();
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                boolean success = true;
                int time = 0;

                // A non-numeric or empty field makes parseInt throw, so "250" gives 250 ms while
                // "" or "25ms" leads to the error popup and the window stays open. Negative
                // numbers parse and are accepted.
                try {
                    time = Integer.parseInt(durationTextfield.getText());
                }
                catch (NumberFormatException nfe) {
                    success = false;
                }

                if(success) {
                    // When editing, the action's key list is replaced with a fresh empty list
                    // before re-adding every key from buttons, so keys removed with Clear do not
                    // survive. The parent is then told to reload so its action rows reflect the
                    // change.
                    if(isEditing) {
                        ((KeyPressActionV2)editAction).setKeysToPress(new ArrayList<RawKeyInfo>());

                        for(RawKeyInfo key : buttons) {
                            ((KeyPressActionV2)editAction).addKeyValue(key);
                        }
                        ((KeyPressActionV2)editAction).setPressDuration(time);
                        ((KeyPressActionV2)editAction).resetActionLineViews();

                        // Only TouchButtonStage and FlowEditorStage parents are notified; for any
                        // other parent the action is still modified but nothing is reloaded.
                        if(parent instanceof TouchButtonStage) {
                            ((TouchButtonStage)parent).reloadActionsAndEvents();
                        }
                        else if (parent instanceof FlowEditorStage) {
                            ((FlowEditorStage) parent).reloadActionsAndEvents();
                        }
                    }
                    else {
                        // In create mode a new action receives the same keys and duration;
                        // TouchButtonStage also gets resultIndex, while FlowEditorStage's
                        // addAction takes no position.
                        KeyPressActionV2 action = new KeyPressActionV2();
                        for(RawKeyInfo key : buttons) {
                            action.addKeyValue(key);
                        }
                        action.setPressDuration(time);

                        if(parent instanceof TouchButtonStage) {
                            ((TouchButtonStage)parent).addAction(action, resultIndex);
                        }
                        else if (parent instanceof FlowEditorStage) {
                            ((FlowEditorStage) parent).addAction(action);
                        }
                    }
                    // Hidden only after a successful parse, so an invalid duration never closes
                    // the window.
                    ref.hide();
                }
                else {
                    TpPopup.createErrorMessageAndShow(ref, Messages.getString("AddKeyPressActionFrame.message_duration_invalid"));
                }
            }
        }));
        root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddKeyPressActionFrame.Title")));
        root.setLeft(getLeftControls());

        stageContainer.getChildren().add(root);

        int height = 800;

        Scene scene = new Scene(stageContainer, STAGE_WIDTH, height);
        scene.setFill(Color.valueOf("#1e1e1e"));

        // Physical key presses are not recorded as keys; Escape closes the window and any other
        // key shows a hint to use the on-screen buttons.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if(event.getCode() == KeyCode.ESCAPE) {
                    ref.hide();
                }
                else {
                    TpPopup.createInfoMessageAndShow(ref, Messages.getString("AddKeyPressActionFrame.you_need_to_use_the_button"));
                }
            }
        });

        setScene(scene);

        setDraggable(root);
    }

    /**
     * Lets the undecorated window be moved by dragging anywhere on root. The press stores the
     * pointer's scene offset, and each drag places the stage so that point stays under the cursor:
     * press at scene (100, 20), drag to screen (600, 300), and the stage moves to (500, 280).
     */
    public void setDraggable(BorderPane root) {
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            }
        });
    }

    /**
     * Builds the explanation text, the selected-keys row with its Clear button, the duration and
     * locale controls, and the scrollable grid of key buttons. It also assigns the selectedKeys,
     * noKeysSelected, durationTextfield, keyboardLocaleSelector and vks fields that other methods
     * use.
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

        VBox btnCon = new VBox(20);
        btnCon.setPrefWidth(STAGE_WIDTH);
        btnCon.setMaxWidth(STAGE_WIDTH);
        btnCon.setMinWidth(STAGE_WIDTH);

        StackPane keyBox = new StackPane();
        keyBox.setPrefHeight(70);
        keyBox.setMaxHeight(70);
        keyBox.setMinHeight(70);
                keyBox.setPrefWidth(STAGE_WIDTH);
        keyBox.setMaxWidth(STAGE_WIDTH);
        keyBox.setMinWidth(STAGE_WIDTH);

        // Row rebuilt by redrawSelectedButtons; it starts with only the placeholder label.
        selectedKeys = new HBox(20);
        selectedKeys.setAlignment(Pos.CENTER);
        keyBox.getChildren().add(selectedKeys);
        btnCon.getChildren().add(keyBox);

        noKeysSelected = new Label(Messages.getString("KeyPress.msg_no_keys_selected"));
        selectedKeys.getChildren().add(noKeysSelected);

        HBox buttonBox = new HBox();
        javafx.scene.control.Button btnClear = new Button("Clear");
        btnClear.getStyleClass().add("StandardInframeButton");
        btnClear.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Empties both the data and the view, then puts the shared placeholder label back.
                // redrawSelectedButtons never re-adds it, so an empty list shown any other way
                // leaves the row blank.
                buttons.clear();
                selectedKeys.getChildren().clear();
                selectedKeys.getChildren().add(noKeysSelected);
            }
        });
        buttonBox.getChildren().add(btnClear);
        HBox.setMargin(btnClear, new Insets(10,10,10,20));

        btnCon.getChildren().add(buttonBox);

        BorderPane keyBoardActions = new BorderPane();

        HBox durationBox = new HBox(10);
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

        HBox.setMargin(durationLbl, new Insets(13,0,0,0));
        HBox.setMargin(durationTextfield, new Insets(9,0,0,0));
        HBox.setMargin(msLbl, new Insets(13,0,0,0));

        keyBoardActions.setLeft(durationBox);
        BorderPane.setMargin(durationBox, new Insets(0,0,0,20));

        // keyboard locale selector
        Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>> cellBuilder = new Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>>() {
            @Override
            public ListCell<LanguageKeyboardInfo> call(ListView<LanguageKeyboardInfo> listView) {
                // Each cell shows a 32x32 flag loaded from flags/ plus the title. Empty cells drop
                // the graphic, and the background is restyled on every update.
                return new ListCell<LanguageKeyboardInfo>() {
                    @Override
                    protected void updateItem(LanguageKeyboardInfo item, boolean empty) {
                        super.updateItem(item, empty);
                        setStyle("-fx-background-color: #3e3e3e;");
                        if (item == null || empty) {
                            setGraphic(null);
                        }
                        else {
                            setGraphic(new ImageView(ImagePool.get().getImage("flags/" + item.getIcon(), 32, 32)));
                            setText(item.getTitle());
                        }
                    }
                };
            }
        };

        keyboardLocaleSelector = new ComboBox<>();
        // One cell instance from the same factory renders the closed combo box, so the chosen
        // locale shows with its flag as well.
        keyboardLocaleSelector.setButtonCell(cellBuilder.call(null));
        keyboardLocaleSelector.setCellFactory(cellBuilder);
        keyboardLocaleSelector.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Choosing a locale stores the code in preferences, so the next window opens on
                // the same layout, then rebuilds the key grid. Keys already selected are kept, so
                // keys from different layouts can end up in one action.
                if(keyboardLocaleSelector.getValue() != null) {
                    LanguageKeyboardInfo selected = keyboardLocaleSelector.getValue();

                    languageCode = selected.getLangCode();

                    Pref.get().setKeyboardLocale(selected.getLangCode());

                    fillAvailableKeys();
                }
            }
        });

        fillKeyboardLocales();

        // The saved preference decides the starting layout. If it matches no combo box entry, the
        // box keeps no value but the grid is still filled for that code.
        languageCode = Pref.get().getKeyboardLocale();
        loadSelectedKeyboardLocale();

        BorderPane.setMargin(keyboardLocaleSelector, new Insets(0,20,0,20));
        keyboardLocaleSelector.setStyle("-fx-border-width: 1px;"
                + "\t-fx-border-color: #666666;"
                + "\t-fx-background-color: #2a2a2a;"
                + "\t-fx-text-fill: #ffffff;" +
                "-fx-pref-height: 42px;");

        keyBoardActions.setRight(keyboardLocaleSelector);

        btnCon.getChildren().add(keyBoardActions);

        layout.setCenter(btnCon);

        vks = new FlowPane(Orientation.HORIZONTAL,10,10);
        vks.getStyleClass().add("KeyPressButtonContainer");
        vks.setStyle("-fx-background-color: #2e2e2e; -fx-background: #2e2e2e;");
        vks.setMaxWidth(STAGE_WIDTH - 4);
        vks.setPrefWidth(STAGE_WIDTH - 4);

        fillAvailableKeys();

        ScrollPane vksContainer = new ScrollPane();
        vksContainer.setStyle("-fx-background-color: #2e2e2e; -fx-background: #2e2e2e;");
        vksContainer.setContent(vks);

        vksContainer.setFitToWidth(true);
        vksContainer.setFitToHeight(false);

        vksContainer.setMaxWidth(STAGE_WIDTH - 4);
        vksContainer.setPrefWidth(STAGE_WIDTH - 4);

        vksContainer.setMaxHeight(440);
        vksContainer.setPrefHeight(440);

        BorderPane.setMargin(vksContainer, new Insets(0,0,0,2));
        layout.setBottom(vksContainer);

        return  layout;
    }

    /**
     * Offers a fixed list of layouts, each tying a code used by fillAvailableKeys to a translated
     * title and a flag file name.
     */
    private void fillKeyboardLocales() {
        keyboardLocaleSelector.getItems().clear();

        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(0, Messages.getString("keyboard.international"), "US.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(3, Messages.getString("keyboard.spanish"), "ES.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(2, Messages.getString("keyboard.german"), "DE.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(1, Messages.getString("keyboard.french") + " (AZERTY)", "FR.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(7, Messages.getString("keyboard.dutch"), "NL.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(12, Messages.getString("keyboard.portugese"), "PT.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(10, Messages.getString("keyboard.italian"), "IT.png"));
    }

    /**
     * The loop does not stop at a match; with unique codes, as here, at most one item is selected.
     */
    private void loadSelectedKeyboardLocale() {
        for(LanguageKeyboardInfo info : keyboardLocaleSelector.getItems()) {
            if(info.getLangCode() == languageCode) {
                keyboardLocaleSelector.setValue(info);
            }
        }
    }

    /**
     * Replaces every button in the grid with one per key of the list matching languageCode. Code
     * 13 has a list but no combo box entry, so it is reached only through a stored preference; any
     * code without a branch leaves the grid empty.
     */
    private void fillAvailableKeys() {
        vks.getChildren().clear();

        ArrayList<RawKeyInfo> keys = new ArrayList<>();

        if(languageCode == 0) {
            keys.addAll(RawMacKeysTools.keysAllDefault);
        }
        else if(languageCode == 1){
            keys.addAll(RawMacKeysTools.keysAllFrenchAzerty);
        }
        else if(languageCode == 2){
            keys.addAll(RawMacKeysTools.keysAllGerman);
        }
        else if(languageCode == 7){
            keys.addAll(RawMacKeysTools.keysAllDutch);
        }
        else if(languageCode == 10){
            keys.addAll(RawMacKeysTools.keysAllItalian);
        }
        else if(languageCode == 12){
            keys.addAll(RawMacKeysTools.keysAllPortuguese);
        }
        else if(languageCode == 13){
            keys.addAll(RawMacKeysTools.keysAllBritish);
        }
        else if(languageCode == 3){
            keys.addAll(RawMacKeysTools.keysAllSpanish);
        }

        for(RawKeyInfo key : keys) {
            Button keycodeButton = new Button(key.getName());
            keycodeButton.getStyleClass().add("StandardInframeButton");
            // Each button captures its own RawKeyInfo, so a click always appends that key whatever
            // layout is shown later.
            keycodeButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    buttons.add(key);
                    redrawSelectedButtons();
                }
            });
            vks.getChildren().add(keycodeButton);
        }
    }

    /**
     * Rebuilds the row from buttons, putting a "+" label before every key except the first: keys
     * A, B, C give A + B + C. The buttons drawn here are display only and have no click handler.
     */
    protected void redrawSelectedButtons() {
        selectedKeys.getChildren().clear();

        boolean isFirst = true;
        for(RawKeyInfo key : buttons) {

            if(!isFirst) {
                Label plus = new Label("+");
                plus.getStyleClass().add("KeyPressPlus");
                selectedKeys.getChildren().add(plus);
            }
            else {
                isFirst = false;
            }

            Button keycodeButton = new Button(key.getName());
            keycodeButton.getStyleClass().add("KeyPressSelectedButton");
            selectedKeys.getChildren().add(keycodeButton);
        }
    }

    /**
     * Switches the confirm handler to edit mode and loads the action's keys and duration into the
     * window. The action must be a KeyPressActionV2, or the casts throw ClassCastException.
     */
    public void setData(BaseAction editAction) {
        this.editAction = editAction;
        isEditing = true;

        // The list returned by the action becomes the working list, so later clicks and Clear act
        // on that list object directly.
        buttons = ((KeyPressActionV2)editAction).getKeysToPress();
        duration = ((KeyPressActionV2)editAction).getPressDuration();

        durationTextfield.setText("" + duration);

        redrawSelectedButtons();
    }
}
