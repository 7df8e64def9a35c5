/*
 * Builds an undecorated, draggable 800 by 800 dialog in which the user picks a chord of keys from
 * an on-screen keyboard, then either creates a hold-key-press action plus a matching end action or
 * rewrites an existing hold action. Keys are chosen only by clicking buttons built from
 * RawKeyUtils for the keyboard layout selected in the combo box; the chosen layout is saved
 * through Pref and restored when the dialog opens. The ordered list in buttons is the shared
 * state: key buttons append to it, Clear empties it, redrawSelectedButtons renders it, and the
 * confirm handler copies it into actions. Calling setData after construction switches the confirm
 * button from create mode to edit mode.
 */
package app.categories.input.stages;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.core.alert.TpPopup;
import app.core.api.actions.BaseAction;
import app.core.objects.LanguageKeyboardInfo;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.RawKeyUtils;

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

public class AddHoldKeyPressActionStage extends Stage {
    /**
     * Filled once at class load with six integer codes; being a set, lookups ignore insertion
     * order.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    /**
     * Both ref and stage point at this dialog so the anonymous handlers below can reach it without
     * qualified this.
     */
    private AddHoldKeyPressActionStage ref = this;
    private Stage parent;
    private HBox selectedKeys;
    private Label noKeysSelected;
    private ComboBox<LanguageKeyboardInfo> keyboardLocaleSelector;
    private FlowPane vks;
    private double xOffset = 0;
    private double yOffset = 0;
    private Stage stage = this;
    /**
     * Starts at 0 but is overwritten in getLeftControls with the layout stored in Pref, and later
     * by combo box selections.
     */
    private int languageCode = 0;
    private static final int STAGE_WIDTH = 800;
    /**
     * Keys in the order clicked; duplicates are kept, so clicking A twice yields A + A.
     */
    private ArrayList<RawKeyInfo> buttons;
    private boolean isEditing = false;
    private BaseAction editAction = null;
    /**
     * Insert position passed to a TouchButtonStage parent; stays -1 unless the last constructor
     * argument is an Integer.
     */
    private int resultIndex = -1;

    public AddHoldKeyPressActionStage(Stage parent, final Object[] args) {
        super();
        this.parent = parent;
        this.buttons = new ArrayList<>();

        this.initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        if (args != null && args.length > 0) {
            // Only the last element of args is inspected, and only when it is an Integer; any
            // other type leaves resultIndex at -1.
            if (args[args.length - 1] instanceof Integer) {
                resultIndex = (Integer) args[args.length - 1];
            }
        }

        BorderPane root = new BorderPane();
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Edit mode applies only after setData; the cast assumes editAction is a
                // HoldKeyPressAction.
                if (isEditing) {
                    ((HoldKeyPressAction) editAction).setKeysToPress(new ArrayList<RawKeyInfo>());
                    for (RawKeyInfo key : buttons) {
                        ((HoldKeyPressAction) editAction).addKeyValue(key);
                    }
                    ((HoldKeyPressAction) editAction).resetActionLineViews();
                    // The matching end action is found by the hold action's id, then the parent
                    // reloads its list so both actions show the new keys. A parent of any other
                    // type gets no update, though the dialog still closes.
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).updateHoldPressEndWithId(((HoldKeyPressAction) editAction).getId(), buttons);
                        ((TouchButtonStage) parent).reloadActionsAndEvents();
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).updateHoldPressEndWithId(((HoldKeyPressAction) editAction).getId(), buttons);
                        ((FlowEditorStage) parent).reloadActionsAndEvents();
                    }
                } else {
                    // Create mode produces a pair: a press action and an end action holding the
                    // same keys and sharing one id, which ties the end action to its press action.
                    HoldKeyPressAction action = new HoldKeyPressAction();
                    for (RawKeyInfo key : buttons) {
                        action.addKeyValue(key);
                    }

                    // A TouchButtonStage receives explicit positions, resultIndex for the press
                    // and resultIndex + 1 for the end, so with resultIndex 3 the end action lands
                    // directly after the press at 4. A FlowEditorStage receives both actions
                    // without a position.
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).addAction(action, resultIndex);
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).addAction(action);
                    }

                    HoldKeyPressEndAction endaction = new HoldKeyPressEndAction();
                    for (RawKeyInfo key : buttons) {
                        endaction.addKeyValue(key);
                    }
                    // The end action's id is copied after the press action has been handed to the
                    // parent.
                    endaction.setId(action.getId());

                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).addAction(endaction, resultIndex + 1);
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).addAction(endaction);
                    }
                }

                ref.hide();
            }
        }));
        root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddHoldKeyPressActionStage.Title")));

        root.setLeft(getLeftControls());

        stageContainer.getChildren().add(root);
        // The height reuses STAGE_WIDTH, so the scene is square.
        int height = STAGE_WIDTH;
        Scene scene = new Scene(stageContainer, STAGE_WIDTH, height);
        scene.setFill(Color.valueOf("#1e1e1e"));

        // Typed keys are never recorded; Escape closes the dialog and any other key shows a popup
        // telling the user to pick keys with the on-screen buttons.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent ke) {
                if (ke.getCode() == KeyCode.ESCAPE) {
                    ref.hide();
                } else {
                    TpPopup.createInfoMessageAndShow(AddHoldKeyPressActionStage.this,
                            Messages.getString("AddKeyPressActionFrame.you_need_to_use_the_button"));
                }
            }
        });

        this.setScene(scene);

        this.setDraggable(root);
    }

    /**
     * The mouse press stores where the window was grabbed in scene coordinates, and each drag
     * places the window so that point stays under the cursor. For example, a press at sceneX 100
     * followed by a drag to screenX 650 sets the window x to 550.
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
     * Stacks the explanation text, the strip of selected keys, the Clear button, the layout
     * selector and a scrollable grid of key buttons. Call order matters: keyboardLocaleSelector is
     * created and filled before the stored layout is selected, and vks must exist before
     * fillAvailableKeys runs.
     */
    private BorderPane getLeftControls() {
        BorderPane layout = new BorderPane();

        final Label keyPressInfo = new Label(Messages.getString("AddHoldKeyPressActionStage.msg_full_explanation"));
        keyPressInfo.getStyleClass().add("KeyPressInfoText");
        keyPressInfo.setPrefWidth(STAGE_WIDTH);
        keyPressInfo.setMaxWidth(STAGE_WIDTH);
        keyPressInfo.setMinWidth(STAGE_WIDTH);
        keyPressInfo.setWrapText(true);
        layout.setTop(keyPressInfo);

        VBox btnCon = new VBox(20);
        btnCon.setPrefWidth(STAGE_WIDTH);
        btnCon.setMaxWidth(STAGE_WIDTH);
        btnCon.setMinWidth(STAGE_WIDTH);

        // Fixed at 70 pixels high so the dialog does not resize as keys are added or removed.
        final StackPane keyBox = new StackPane();
        keyBox.setPrefHeight(70);
        keyBox.setMaxHeight(70);
        keyBox.setMinHeight(70);
        keyBox.setPrefWidth(STAGE_WIDTH);
        keyBox.setMaxWidth(STAGE_WIDTH);
        keyBox.setMinWidth(STAGE_WIDTH);

        selectedKeys = new HBox(20);
        selectedKeys.setAlignment(Pos.CENTER);
        keyBox.getChildren().add(selectedKeys);
        btnCon.getChildren().add(keyBox);

        // Placeholder shown while no keys are chosen; Clear puts it back, but
        // redrawSelectedButtons never adds it.
        noKeysSelected = new Label(Messages.getString("KeyPress.msg_no_keys_selected"));
        selectedKeys.getChildren().add(noKeysSelected);

        HBox buttonBox = new HBox();

        Button btnClear = new Button("Clear");
        btnClear.getStyleClass().add("StandardInframeButton");
        btnClear.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Empties both the model and the view, then restores the placeholder.
                buttons.clear();
                selectedKeys.getChildren().clear();
                selectedKeys.getChildren().add(noKeysSelected);
            }
        });
        buttonBox.getChildren().add(btnClear);
        HBox.setMargin(btnClear, new Insets(10, 10, 10, 20));
        btnCon.getChildren().add(buttonBox);
        BorderPane keyBoardActions = new BorderPane();

        // One factory draws both the closed combo box face (called with a null list view) and each
        // popup row, showing a 32 by 32 flag image from flags/ plus the layout title.
        Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>> cellBuilder =
                new Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>>(){
            @Override
            public ListCell<LanguageKeyboardInfo> call(ListView<LanguageKeyboardInfo> listView) {
                return new ListCell<LanguageKeyboardInfo>() {
                      @Override
                      protected void updateItem(LanguageKeyboardInfo item, boolean empty) {
                            super.updateItem(item, empty);
                            setStyle("-fx-background-color: #3e3e3e;");
                            if (item == null || empty) {
                                  setGraphic(null);
                            } else {
                                  setGraphic(new ImageView(ImagePool.get().getImage("flags/" + item.getIcon(), 32, 32)));
                                  setText(item.getTitle());
                            }
                      }
                };
            }

        };
        keyboardLocaleSelector = new ComboBox<>();
        keyboardLocaleSelector.setButtonCell(cellBuilder.call(null));
        keyboardLocaleSelector.setCellFactory(cellBuilder);
        keyboardLocaleSelector.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A null value is skipped. Otherwise the layout code is stored, saved as the
                // preferred layout and used to rebuild the key grid. Keys already chosen stay in
                // buttons even when they come from another layout.
                if (keyboardLocaleSelector.getValue() != null && vks != null) {
                    LanguageKeyboardInfo selected = keyboardLocaleSelector.getValue();
                    languageCode = selected.getLangCode();
                    Pref.get().setKeyboardLocale(selected.getLangCode());
                    fillAvailableKeys();
                }
            }
        });

        this.fillKeyboardLocales();
        // The saved layout code replaces the default 0 before the matching combo box entry is
        // selected.
        languageCode = Pref.get().getKeyboardLocale();
        this.loadSelectedKeyboardLocale();

        BorderPane.setMargin(keyboardLocaleSelector, new Insets(0, 20, 0, 20));
        keyboardLocaleSelector.setStyle("-fx-border-width: 1px;"
            + "\t-fx-border-color: #666666;"
            + "\t-fx-background-color: #2a2a2a;"
            + "\t-fx-text-fill: #ffffff;"
            + "-fx-pref-height: 42px;");
        keyBoardActions.setRight(keyboardLocaleSelector);
        btnCon.getChildren().add(keyBoardActions);

        layout.setCenter(btnCon);

        vks = new FlowPane(Orientation.HORIZONTAL, 10, 10);
        vks.getStyleClass().add("KeyPressButtonContainer");
        vks.setMaxWidth(1000);
        vks.setPrefWidth(1000);
        this.fillAvailableKeys();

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
     * The list order is the display order and differs from the numeric codes, so entries are
     * matched by code rather than by position. The list is cleared first so a repeat call cannot
     * duplicate entries.
     */
    private void fillKeyboardLocales() {
        keyboardLocaleSelector.getItems().clear();
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(0, Messages.getString("keyboard.international"), "US.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(3, Messages.getString("keyboard.spanish"), "ES.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(2, Messages.getString("keyboard.german"), "DE.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(1, Messages.getString("keyboard.french"), "FR.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(7, Messages.getString("keyboard.dutch"), "NL.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(12, Messages.getString("keyboard.portugese"), "PT.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(4, Messages.getString("keyboard.danish"), "DK.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(5, Messages.getString("keyboard.finnish"), "FI.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(6, Messages.getString("keyboard.swedish"), "SE.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(11, Messages.getString("keyboard.norwegian"), "NO.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(8, Messages.getString("keyboard.belgium"), "BE.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(9, Messages.getString("keyboard.canadian_french"), "CA.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(10, Messages.getString("keyboard.italian"), "IT.png"));
        keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(13, Messages.getString("keyboard.united_kingdom"), "EN.png"));
    }

    /**
     * Scans every entry and selects each one whose code matches; if no code matches, the combo box
     * stays empty.
     */
    private void loadSelectedKeyboardLocale() {
        for (LanguageKeyboardInfo info : keyboardLocaleSelector.getItems()) {
            if (info.getLangCode() == languageCode) {
                keyboardLocaleSelector.setValue(info);
            }
        }
    }

    /**
     * The grid is cleared before refilling so switching layouts replaces the buttons instead of
     * appending to them. Each button captures its own key, so one click appends that key to
     * buttons and redraws the selection strip.
     */
    private void fillAvailableKeys() {
        vks.getChildren().clear();
        for (final RawKeyInfo key : RawKeyUtils.getRawKeysForCountry(languageCode)) {
            Button keycodeButton = new Button(key.getName());
            keycodeButton.getStyleClass().add("StandardInframeButton");
            keycodeButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    buttons.add(key);
                    redrawSelectedButtons();
                }
            });
            vks.getChildren().add(keycodeButton);
        }
    }

    /**
     * Rebuilds the strip from buttons, putting a "+" label before every key except the first, so
     * keys A, B and C render as A + B + C. With an empty list the strip is left empty.
     */
    protected void redrawSelectedButtons() {
        selectedKeys.getChildren().clear();
        boolean isFirst = true;
        for (RawKeyInfo key : buttons) {
            if (!isFirst) {
                Label plus = new Label("+");
                plus.getStyleClass().add("KeyPressPlus");
                selectedKeys.getChildren().add(plus);
            } else {
                isFirst = false;
            }
            Button keycodeButton = new Button(key.getName());
            keycodeButton.getStyleClass().add("KeyPressSelectedButton");
            selectedKeys.getChildren().add(keycodeButton);
        }
    }

    /**
     * Must be called after construction to enter edit mode. The cast means any action other than
     * HoldKeyPressAction throws ClassCastException, and buttons takes whatever list getKeysToPress
     * returns.
     */
    public void setData(BaseAction editAction) {
        this.editAction = editAction;
        isEditing = true;
        buttons = ((HoldKeyPressAction) editAction).getKeysToPress();
        redrawSelectedButtons();
    }
}
