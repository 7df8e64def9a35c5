/*
 * Provides an undecorated dialog for creating or editing an HTTP POST action: a URL, a body, an
 * authorization header, a content-type header and three free-form header pairs. The constructor
 * builds the window, and getLeftControls creates the text fields that the confirm handler later
 * reads. Used as a fresh dialog, confirming builds a new HttpPostAction and hands it to the parent
 * stage. After setData, the same confirm button writes the fields back into the existing action
 * and asks the parent to reload. Either way the dialog hides itself, as it also does on Escape.
 */
package app.categories.http.stages;

import app.categories.http.actions.HttpPostAction;
import app.core.api.actions.BaseAction;
import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicVar;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;

import java.awt.MouseInfo;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddHttpPostActionStage extends Stage {

    /**
     * Filled once in the static initializer when the class loads; being a HashSet, adding the same
     * code twice would leave a single entry.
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

    /**
     * Kept so the anonymous handlers below can reach the stage, since inside those classes plain
     * this means the handler object.
     */
    private AddHttpPostActionStage ref = this;

    /**
     * Where the pointer sat inside the scene when the title bar was pressed; drags subtract it
     * from the screen position so the window keeps its grab point.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    private Stage parent;
    /**
     * Its text is what gets passed to setUrl and filled from getUrl.
     */
    private TextField urlTextfield;

    private TextField httpHeaderAuthTextfield;

    private TextField httpHeaderContentTextfield;

    private TextField httpDataTextfield;

    /**
     * The three value fields pair up by number with the three Desc fields below; each pair is
     * passed to setCustomHeaderValueN and setCustomHeaderDescN.
     */
    private TextField httpHeaderCustom1field;
    private TextField httpHeaderCustom2field;
    private TextField httpHeaderCustom3field;
    private TextField httpHeaderCustomDesc1field;
    private TextField httpHeaderCustomDesc2field;
    private TextField httpHeaderCustomDesc3field;

    /**
     * Both are set only by setData; while isEditing is false, confirming creates a new action
     * instead of changing editAction.
     */
    private boolean isEditing = false;
    private BaseAction editAction = null;

    /**
     * Stays -1 unless the constructor finds args; it is only ever passed to
     * TouchButtonStage.addAction.
     */
    private int resultIndex = -1;

    /**
     * setData must be called after this constructor returns, because the text fields it fills are
     * created here through getLeftControls.
     */
    public AddHttpPostActionStage(Stage parent, Object[] args) {
        this.parent = parent;

        // Set stage style
        this.initStyle(StageStyle.UNDECORATED);

        // create container with default style
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        // A null or empty args array keeps the -1 default; otherwise the last element is unboxed
        // as an Integer, which throws ClassCastException if it holds another type and
        // NullPointerException if it is null.
        if (args != null && args.length > 0) {
            resultIndex = (Integer)args[args.length -1];
        }

        // Set root pane containing information
        BorderPane root = new BorderPane();

        // Add bottom controls
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
            // Runs when the confirm control from addActionBottomControls fires, and reads every
            // field at that moment rather than tracking edits as they happen.
            @Override
            public void handle(ActionEvent event) {
                String inputValue = urlTextfield.getText();
                String headerAuth = httpHeaderAuthTextfield.getText();
                String headerContent = httpHeaderContentTextfield.getText();
                String data = httpDataTextfield.getText();
                String ch1 = httpHeaderCustomDesc1field.getText();
                String ch2 = httpHeaderCustomDesc2field.getText();
                String ch3 = httpHeaderCustomDesc3field.getText();
                String chv1 = httpHeaderCustom1field.getText();
                String chv2 = httpHeaderCustom2field.getText();
                String chv3 = httpHeaderCustom3field.getText();

                // Edit mode changes the existing action in place, so any list holding it sees the
                // new values; resetActionLineViews and the parent reload then redraw them. If the
                // parent is neither stage type, the action still changes but nothing is reloaded.
                if (isEditing) {
                    ((HttpPostAction)editAction).setUrl(inputValue);
                    ((HttpPostAction)editAction).setData(data);
                    ((HttpPostAction)editAction).setHeaderContentType(headerContent);
                    ((HttpPostAction)editAction).setHeaderAuth(headerAuth);

                    ((HttpPostAction)editAction).setCustomHeaderDesc1(ch1);
                    ((HttpPostAction)editAction).setCustomHeaderDesc2(ch2);
                    ((HttpPostAction)editAction).setCustomHeaderDesc3(ch3);
                    ((HttpPostAction)editAction).setCustomHeaderValue1(chv1);
                    ((HttpPostAction)editAction).setCustomHeaderValue2(chv2);
                    ((HttpPostAction)editAction).setCustomHeaderValue3(chv3);
                    ((HttpPostAction)editAction).resetActionLineViews();
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage)parent).reloadActionsAndEvents();
                    }
                    else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage)parent).reloadActionsAndEvents();
                    }
                } else {
                    // Create mode builds a fresh action from the same ten values. A
                    // TouchButtonStage parent receives resultIndex with it, a FlowEditorStage
                    // parent receives only the action, and any other parent receives nothing.
                    HttpPostAction action = new HttpPostAction();
                    action.setUrl(inputValue);
                    action.setData(data);
                    action.setHeaderContentType(headerContent);
                    action.setHeaderAuth(headerAuth);

                    action.setCustomHeaderDesc1(ch1);
                    action.setCustomHeaderDesc2(ch2);
                    action.setCustomHeaderDesc3(ch3);
                    action.setCustomHeaderValue1(chv1);
                    action.setCustomHeaderValue2(chv2);
                    action.setCustomHeaderValue3(chv3);

                    // Check if we are adding action to a TouchButton
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage)parent).addAction(action, resultIndex);
                    }
                    else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage)parent).addAction(action);
                    }
                }
                // Hides the dialog in both modes, with no check that any field is filled.
                ref.hide();
            }
        }));

        // Add panel title
        BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHttpPostActionStage.Title"));
        // The stage is undecorated and so has no system title bar; dragging is wired onto this
        // custom bar so the window can still be moved.
        setDraggable(titleBar);
        root.setTop(titleBar);

        // Add panel content left
        root.setLeft(getLeftControls());

        // root carries the base styling and the baseStage class applied to the container above.
        stageContainer.getChildren().add(root);

        // Define window size and add content
        Scene scene = new Scene(stageContainer, 660, 450);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        // Escape closes without saving. Every key press that reaches this scene handler is
        // consumed, whether or not it was Escape.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    ref.hide();
                }
                event.consume();
            }
        });
    }

    /**
     * Pressing stores the pointer offset inside the scene, and dragging places the window at the
     * screen point minus that offset. For example, a press at scene (40, 10) followed by a drag to
     * screen (500, 300) moves the window to (460, 290).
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
                ref.setX(event.getScreenX() - xOffset);
                ref.setY(event.getScreenY()  - yOffset);
            }
        });
    }

    /**
     * Besides building the layout, this assigns all ten text-field members, so it must run before
     * the confirm handler or setData touches them.
     */
    private BorderPane getLeftControls() {
        BorderPane box = new BorderPane();

        // The optional-headers title is pinned to exactly 2 * 26 = 52 pixels through its
        // preferred, minimum and maximum heights.
        int SIZE_CORRECTION = 26;

        VBox vbox = new VBox(10);

        HBox urlBox = new HBox();
        Label lblPage = new Label(Messages.getString("AddHttpGetActionStage.Label_http_post"));
        lblPage.getStyleClass().add("StandardLabel");
        // Every labelled row gives its label an exact 300-pixel width and a 3-pixel top margin, so
        // the text fields line up in one column.
        JavaFXUtils.setNodeExactWidth(lblPage, 300);
        HBox.setMargin(lblPage, new Insets(3, 0, 0, 0));
        urlBox.getChildren().add(lblPage);

        urlTextfield = new TextField();
        urlTextfield.getStyleClass().add("StandardTextfield");
        urlTextfield.setPrefWidth(300);
        urlTextfield.setMaxWidth(300);
        urlBox.getChildren().add(urlTextfield);

        // Opens a menu of dynamic variables; choosing one appends its code to the end of the URL
        // text, not at the caret.
        Button btnGetAddTag = new Button("+");
        btnGetAddTag.getStyleClass().add("StandardButtonDarker");
        btnGetAddTag.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
                    @Override
                    public void onClickedOption(DynamicVar value) {
                        String currentValue = urlTextfield.getText();
                        urlTextfield.setText(currentValue + value.getCode());
                    }
                }, true);
                // The menu position comes from AWT pointer coordinates in screen space, so it
                // opens at the pointer and not relative to the button.
                popup.show(btnGetAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        urlBox.getChildren().add(btnGetAddTag);

        HBox dataBox = new HBox();
        Label lblData = new Label(Messages.getString("HTTP.label_data"));
        lblData.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(lblData, 300);
        HBox.setMargin(lblData, new Insets(3, 0, 0, 0));
        dataBox.getChildren().add(lblData);

        httpDataTextfield = new TextField();
        httpDataTextfield.getStyleClass().add("StandardTextfield");
        httpDataTextfield.setPrefWidth(300);
        httpDataTextfield.setMaxWidth(300);
        dataBox.getChildren().add(httpDataTextfield);

        // Gives the data field the same variable-menu behaviour as the URL field.
        Button btnDataAddTag = new Button("+");
        btnDataAddTag.getStyleClass().add("StandardButtonDarker");
        btnDataAddTag.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
                    @Override
                    public void onClickedOption(DynamicVar value) {
                        String currentValue = httpDataTextfield.getText();
                        httpDataTextfield.setText(currentValue + value.getCode());
                    }
                }, true);
                popup.show(btnDataAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        dataBox.getChildren().add(btnDataAddTag);

        HBox authBox = new HBox();
        Label lblAuth = new Label(Messages.getString("HTTP.authorization_header"));
        lblAuth.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(lblAuth, 300);
        HBox.setMargin(lblAuth, new Insets(3, 0, 0, 0));
        authBox.getChildren().add(lblAuth);

        httpHeaderAuthTextfield = new TextField();
        httpHeaderAuthTextfield.getStyleClass().add("StandardTextfield");
        httpHeaderAuthTextfield.setPrefWidth(300);
        httpHeaderAuthTextfield.setMaxWidth(300);
        authBox.getChildren().add(httpHeaderAuthTextfield);

        // Gives the authorization-header field the same variable-menu behaviour.
        Button btnAuthAddTag = new Button("+");
        btnAuthAddTag.getStyleClass().add("StandardButtonDarker");
        btnAuthAddTag.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
                    @Override
                    public void onClickedOption(DynamicVar value) {
                        String currentValue = httpHeaderAuthTextfield.getText();
                        httpHeaderAuthTextfield.setText(currentValue + value.getCode());
                    }
                }, true);
                popup.show(btnAuthAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        authBox.getChildren().add(btnAuthAddTag);

        HBox headerBox = new HBox();
        Label lblContent = new Label(Messages.getString("HTTP.content_type_header"));
        lblContent.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(lblContent, 300);
        HBox.setMargin(lblContent, new Insets(3, 0, 0, 0));
        headerBox.getChildren().add(lblContent);

        httpHeaderContentTextfield = new TextField();
        httpHeaderContentTextfield.getStyleClass().add("StandardTextfield");
        httpHeaderContentTextfield.setPrefWidth(300);
        httpHeaderContentTextfield.setMaxWidth(300);
        headerBox.getChildren().add(httpHeaderContentTextfield);

        // Gives the content-type field the same variable-menu behaviour.
        Button btnHeaderAddTag = new Button("+");
        btnHeaderAddTag.getStyleClass().add("StandardButtonDarker");
        btnHeaderAddTag.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
                    @Override
                    public void onClickedOption(DynamicVar value) {
                        String currentValue = httpHeaderContentTextfield.getText();
                        httpHeaderContentTextfield.setText(currentValue + value.getCode());
                    }
                }, true);
                popup.show(btnHeaderAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        headerBox.getChildren().add(btnHeaderAddTag);

        // Because of the order in which the rows are added to vbox, this title sits above the
        // authorization and content-type rows as well as the three custom rows.
        Label lbloptional = new Label(Messages.getString("HTTP.label_optional_headers"));
        lbloptional.getStyleClass().add("StandardTitle");
        lbloptional.setPrefHeight(SIZE_CORRECTION*2);
        lbloptional.setMinHeight(SIZE_CORRECTION*2);
        lbloptional.setMaxHeight(SIZE_CORRECTION*2);


        // The custom rows have no label and no variable button. Each Desc field is 280 pixels wide
        // with a 20-pixel right margin, taking 300 pixels in total, so the value field starts in
        // the same column as the labelled fields above.
        HBox custom1Box = new HBox();
        httpHeaderCustomDesc1field = new TextField();
        httpHeaderCustomDesc1field.getStyleClass().add("StandardTextfield");
        httpHeaderCustomDesc1field.setPrefWidth(280);
        httpHeaderCustomDesc1field.setMaxWidth(280);
        HBox.setMargin(httpHeaderCustomDesc1field, new Insets(0, 20, 0, 0));
        custom1Box.getChildren().add(httpHeaderCustomDesc1field);

        httpHeaderCustom1field = new TextField();
        httpHeaderCustom1field.getStyleClass().add("StandardTextfield");
        httpHeaderCustom1field.setPrefWidth(300);
        httpHeaderCustom1field.setMaxWidth(300);
        custom1Box.getChildren().add(httpHeaderCustom1field);

        HBox custom2Box = new HBox();
        httpHeaderCustomDesc2field = new TextField();
        httpHeaderCustomDesc2field.getStyleClass().add("StandardTextfield");
        httpHeaderCustomDesc2field.setPrefWidth(280);
        httpHeaderCustomDesc2field.setMaxWidth(280);
        HBox.setMargin(httpHeaderCustomDesc2field, new Insets(0, 20, 0, 0));
        custom2Box.getChildren().add(httpHeaderCustomDesc2field);

        httpHeaderCustom2field = new TextField();
        httpHeaderCustom2field.getStyleClass().add("StandardTextfield");
        httpHeaderCustom2field.setPrefWidth(300);
        httpHeaderCustom2field.setMaxWidth(300);
        custom2Box.getChildren().add(httpHeaderCustom2field);

        HBox custom3Box = new HBox();
        httpHeaderCustomDesc3field = new TextField();
        httpHeaderCustomDesc3field.getStyleClass().add("StandardTextfield");
        httpHeaderCustomDesc3field.setPrefWidth(280);
        httpHeaderCustomDesc3field.setMaxWidth(280);
        HBox.setMargin(httpHeaderCustomDesc3field, new Insets(0, 20, 0, 0));
        custom3Box.getChildren().add(httpHeaderCustomDesc3field);

        httpHeaderCustom3field = new TextField();
        httpHeaderCustom3field.getStyleClass().add("StandardTextfield");
        httpHeaderCustom3field.setPrefWidth(300);
        httpHeaderCustom3field.setMaxWidth(300);
        custom3Box.getChildren().add(httpHeaderCustom3field);

        // This order decides what the user sees from top to bottom: URL, data, title,
        // authorization, content type, then the three custom pairs.
        vbox.getChildren().addAll(urlBox, dataBox, lbloptional, authBox, headerBox, custom1Box, custom2Box, custom3Box);
        box.setLeft(vbox);
        // A 24-pixel top margin pushes the form below the title bar, with 10 pixels on the other
        // sides.
        BorderPane.setMargin(vbox, new Insets(24, 10, 10, 10));
        return box;
    }

    /**
     * Switches the dialog into edit mode and copies the action's values into the fields. The
     * argument must be an HttpPostAction, or the first cast throws ClassCastException.
     */
    public void setData(BaseAction editAction) {
        this.editAction = editAction;
        isEditing = true;
        // The empty-string concatenation turns a null getter result into the text "null" for the
        // first four fields; the six custom-header fields receive the getter result unchanged.
        urlTextfield.setText("" + ((HttpPostAction)editAction).getUrl());
        httpDataTextfield.setText("" + ((HttpPostAction)editAction).getData());
        httpHeaderAuthTextfield.setText("" + ((HttpPostAction)editAction).getHeaderAuth());
        httpHeaderContentTextfield.setText("" + ((HttpPostAction)editAction).getHeaderContentType());
        httpHeaderCustomDesc1field.setText(((HttpPostAction)editAction).getCustomHeaderDesc1());
        httpHeaderCustomDesc2field.setText(((HttpPostAction)editAction).getCustomHeaderDesc2());
        httpHeaderCustomDesc3field.setText(((HttpPostAction)editAction).getCustomHeaderDesc3());
        httpHeaderCustom1field.setText(((HttpPostAction)editAction).getCustomHeaderValue1());
        httpHeaderCustom2field.setText(((HttpPostAction)editAction).getCustomHeaderValue2());
        httpHeaderCustom3field.setText(((HttpPostAction)editAction).getCustomHeaderValue3());
    }
}
