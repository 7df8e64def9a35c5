/*
 * Builds an undecorated JavaFX dialog that collects a URL, body data, an authorization header, a
 * content-type header and three name/value custom header pairs for an HttpPutAction. The
 * constructor lays out the form through getLeftControls and wires the bottom save handler. Ten
 * text fields hold all form state between construction and save. Calling setData after
 * construction switches the dialog to editing an existing action in place. Saving either updates
 * that action or creates a new one, hands it to the parent stage, and then hides the dialog.
 */
package app.categories.http.stages;

import app.categories.http.actions.HttpPutAction;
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

/**
 * A separate top-level Stage whose behaviour on save depends on the concrete type of the parent
 * stage given to the constructor.
 */
public class AddHttpPutActionStage extends Stage {

  /**
   * Public, mutable, static set of integer codes shared by every instance; it is filled once when
   * the class loads and is never read inside this class.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(10);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(9);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  /**
   * Lets the anonymous event handlers below reach this stage to hide or move it.
   */
  private AddHttpPutActionStage ref = this;
  /**
   * Scene-space point where the title bar was last pressed; each drag reads it to keep that point
   * under the cursor.
   */
  private double xOffset = 0;
  private double yOffset = 0;
  /**
   * Receives the finished action on save; only TouchButtonStage and FlowEditorStage parents are
   * handled.
   */
  private Stage parent;

  /**
   * The ten fields are created in getLeftControls during construction, so setData and the save
   * handler depend on the constructor having finished.
   */
  private TextField urlTextfield;
  private TextField httpHeaderAuthTextfield;
  private TextField httpHeaderContentTextfield;
  private TextField httpDataTextfield;
  private TextField httpHeaderCustom1field;
  private TextField httpHeaderCustom2field;
  private TextField httpHeaderCustom3field;
  private TextField httpHeaderCustomDesc1field;
  private TextField httpHeaderCustomDesc2field;
  private TextField httpHeaderCustomDesc3field;

  /**
   * Set only by setData and never reset, so once an action is loaded every save edits that action
   * instead of adding a new one.
   */
  private boolean isEditing = false;
  private BaseAction editAction = null;
  /**
   * Insertion position passed to TouchButtonStage.addAction; it stays -1 when no args are given
   * and is ignored for FlowEditorStage parents.
   */
  private int resultIndex = -1;

  public AddHttpPutActionStage(Stage parent, Object[] args) {
    this.parent = parent;
    this.initStyle(StageStyle.UNDECORATED);

    StackPane stageContainer = new StackPane();
        
    JavaFXUtils.applyBaseStyling(stageContainer, this);
    stageContainer.getStylesheets().add("frames.css");
    stageContainer.getStyleClass().add("baseStage");

    if (args != null && args.length > 0) {
      // Only the last element of args is used, unboxed to int; any element that is not an Integer
      // makes this cast throw ClassCastException.
      resultIndex = (int) args[args.length - 1];
    }

    BorderPane root = new BorderPane();
    
    // The save handler reads all ten fields at click time, so edits made after setData are what
    // get stored.
    root.setBottom(JavaFXUtils.addActionBottomControls(this,
        new EventHandler<ActionEvent>() {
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
            // Edit mode changes the existing action object, so the parent must reload its views to
            // show the new values instead of receiving a second action.
            if (isEditing) {
              ((HttpPutAction) editAction).setUrl(inputValue);
              ((HttpPutAction) editAction).setData(data);
              ((HttpPutAction) editAction).setHeaderContentType(headerContent);
              ((HttpPutAction) editAction).setHeaderAuth(headerAuth);
              ((HttpPutAction) editAction).setCustomHeaderDesc1(ch1);
              ((HttpPutAction) editAction).setCustomHeaderDesc2(ch2);
              ((HttpPutAction) editAction).setCustomHeaderDesc3(ch3);
              ((HttpPutAction) editAction).setCustomHeaderValue1(chv1);
              ((HttpPutAction) editAction).setCustomHeaderValue2(chv2);
              ((HttpPutAction) editAction).setCustomHeaderValue3(chv3);
              ((HttpPutAction) editAction).resetActionLineViews();
              // The parent is re-checked against each known stage type; any other parent type gets
              // no reload call.
              if (parent instanceof TouchButtonStage) {
                ((TouchButtonStage) parent).reloadActionsAndEvents();
              } else if (parent instanceof FlowEditorStage) {
                ((FlowEditorStage) parent).reloadActionsAndEvents();
              }
            } else {
              // Add mode builds a fresh action from the same ten values; if the parent is neither
              // known type, the action is never handed anywhere, but the dialog still hides.
              HttpPutAction action = new HttpPutAction();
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
              if (parent instanceof TouchButtonStage) {
                ((TouchButtonStage) parent).addAction(action, resultIndex);
              } else if (parent instanceof FlowEditorStage) {
                ((FlowEditorStage) parent).addAction(action);
              }
            }
            // Runs in both modes after the parent has been updated, so the parent never sees the
            // dialog still open.
            ref.hide();
          }
        }));
    BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHttpPutActionStage.Title"));

    // Because the stage is undecorated, the title bar is the only place it can be dragged from.
    this.setDraggable(titleBar);
    root.setTop(titleBar);

    // The middle and right regions are empty VBoxes, so the whole form lives in the left region.
    root.setLeft(getLeftControls());
    root.setCenter(getMiddelControls());
    root.setRight(getRightControls());

    stageContainer.getChildren().add(root);
    // The scene is fixed at 660 by 450, which the 300-pixel labels and fields in each row are
    // sized to fit.
    Scene scene = new Scene(stageContainer, 660, 450);
    scene.setFill(Color.valueOf("#1e1e1e"));
    this.setScene(scene);

    // Escape hides the dialog without saving, which leaves the parent and any edited action
    // unchanged.
    scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
      public void handle(KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE) {
          ref.hide();
        }
        // Every key event that reaches this scene-level handler is consumed, not only Escape.
        event.consume();
      }
    });

  }
    
  /**
   * Makes the given pane a drag handle for the whole stage. Pressing stores the offset within the
   * scene. Dragging places the stage at the screen point minus that offset. Example: a press at
   * scene (40, 10) followed by a drag to screen (500, 300) moves the stage to (460, 290).
   */
  public void setDraggable(BorderPane root){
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
          ref.setY(event.getScreenY() - yOffset);
      }
    });
  }

  /**
   * Builds four labelled rows with tag buttons (URL, data, authorization, content type), a title
   * label, and three rows of custom header name and value fields, all stacked in one VBox.
   */
  private BorderPane getLeftControls() {
    BorderPane box = new BorderPane();
    // Used only to fix the optional-headers title label to 52 pixels (26 times 2) of height.
    int SIZE_CORRECTION = 26;
    VBox vbox = new VBox(10);

    HBox urlBox = new HBox();
    Label lblPage = new Label(Messages.getString("AddHttpPutActionStage.Label_http_put"));
    lblPage.getStyleClass().add("StandardLabel");
    // Each label is given the same exact width of 300 as its text field, and the 3-pixel top
    // margin lines its text up with the field beside it.
    JavaFXUtils.setNodeExactWidth(lblPage, 300);
    HBox.setMargin(lblPage, new Insets(3, 0, 0, 0));
    urlBox.getChildren().add(lblPage);
    urlTextfield = new TextField();
    urlTextfield.getStyleClass().add("StandardTextfield");
    urlTextfield.setPrefWidth(300);
    urlTextfield.setMaxWidth(300);
    urlBox.getChildren().add(urlTextfield);

    // A new context menu of dynamic variables is built on every click; picking one appends its
    // code to the end of the URL text, not at the caret.
    Button btnGetAddTag = new Button("+");
    btnGetAddTag.getStyleClass().add("StandardButtonDarker");
    btnGetAddTag.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(null,
            new DynamicVar.TagOptionListener() {

              @Override
              public void onClickedOption(DynamicVar value) {
                String currentValue = urlTextfield.getText();
                urlTextfield.setText(currentValue + value.getCode());
              }
            }, true);
        // The menu opens at the pointer's screen position read through AWT MouseInfo, not at the
        // button's location.
        popup.show(btnGetAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
            MouseInfo.getPointerInfo().getLocation().y);
      }
    });
    urlBox.getChildren().add(btnGetAddTag);

    // Same label, field and append-tag pattern as the URL row, targeting the body data field.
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

    Button btnDataAddTag = new Button("+");
    btnDataAddTag.getStyleClass().add("StandardButtonDarker");
    btnDataAddTag.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(null,
            new DynamicVar.TagOptionListener() {

              @Override
              public void onClickedOption(DynamicVar value) {
                String currentValue = httpDataTextfield.getText();
                httpDataTextfield.setText(currentValue + value.getCode());
              }
            }, true);
        popup.show(btnDataAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
            MouseInfo.getPointerInfo().getLocation().y);
      }
    });
    dataBox.getChildren().add(btnDataAddTag);

    // Same pattern again for the authorization header field.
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

    Button btnAuthAddTag = new Button("+");
    btnAuthAddTag.getStyleClass().add("StandardButtonDarker");
    btnAuthAddTag.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(null,
            new DynamicVar.TagOptionListener() {

              @Override
              public void onClickedOption(DynamicVar value) {
                String currentValue = httpHeaderAuthTextfield.getText();
                httpHeaderAuthTextfield.setText(currentValue + value.getCode());
              }
            }, true);
        popup.show(btnAuthAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
            MouseInfo.getPointerInfo().getLocation().y);
      }
    });
    authBox.getChildren().add(btnAuthAddTag);

    // Same pattern again for the content-type header field.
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

    Button btnHeaderAddTag = new Button("+");
    btnHeaderAddTag.getStyleClass().add("StandardButtonDarker");
    btnHeaderAddTag.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(null,
            new DynamicVar.TagOptionListener() {

              @Override
              public void onClickedOption(DynamicVar value) {
                String currentValue = httpHeaderContentTextfield.getText();
                httpHeaderContentTextfield.setText(currentValue + value.getCode());
              }
            }, true);
        popup.show(btnHeaderAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
            MouseInfo.getPointerInfo().getLocation().y);
      }
    });
    headerBox.getChildren().add(btnHeaderAddTag);
    
    // This title is placed after the data row, so the authorization and content-type rows appear
    // below it together with the custom header rows.
    Label lbloptional = new Label(Messages.getString("HTTP.label_optional_headers"));
    lbloptional.getStyleClass().add("StandardTitle");
    lbloptional.setPrefHeight(SIZE_CORRECTION*2);
    lbloptional.setMinHeight(SIZE_CORRECTION*2);
    lbloptional.setMaxHeight(SIZE_CORRECTION*2);
    
    // Each custom row pairs a 280-wide name field and a 20-pixel right margin with a 300-wide
    // value field. The name fields map to the CustomHeaderDesc setters and the value fields to the
    // CustomHeaderValue setters. The custom rows have no tag button.
    HBox custom1Box = new HBox();
    httpHeaderCustomDesc1field = new TextField();
    httpHeaderCustomDesc1field.getStyleClass().add("StandardTextfield");
    httpHeaderCustomDesc1field.setPrefWidth(280);
    httpHeaderCustomDesc1field.setMaxWidth(280);
    HBox.setMargin(httpHeaderCustomDesc1field, new Insets(0,20,0,0));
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
    HBox.setMargin(httpHeaderCustomDesc2field, new Insets(0,20,0,0));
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
    HBox.setMargin(httpHeaderCustomDesc3field, new Insets(0,20,0,0));
    custom3Box.getChildren().add(httpHeaderCustomDesc3field);
    httpHeaderCustom3field = new TextField();
    httpHeaderCustom3field.getStyleClass().add("StandardTextfield");
    httpHeaderCustom3field.setPrefWidth(300);
    httpHeaderCustom3field.setMaxWidth(300);
    custom3Box.getChildren().add(httpHeaderCustom3field);
    
    // This order sets the top-to-bottom order of the rows on screen.
    vbox.getChildren().addAll(urlBox, dataBox, lbloptional, authBox, headerBox, custom1Box, custom2Box, custom3Box);

    box.setLeft(vbox);

    // The 24-pixel top margin spaces the form below the title bar.
    BorderPane.setMargin(vbox, new Insets(24, 10, 10, 10));
    return box;
  }

  /**
   * Returns an empty box; the center region has no controls.
   */
  private VBox getMiddelControls() {

    VBox box = new VBox(10);

    return box;

  }

  /**
   * Returns an empty box; the right region has no controls.
   */
  private VBox getRightControls() {

    VBox box = new VBox(10);

    return box;

  }

  /**
   * Must be called after the constructor and before the user saves; it switches the dialog to edit
   * mode and copies the action's values into the fields. The argument is cast to HttpPutAction, so
   * any other BaseAction throws ClassCastException here.
   */
  public void setData(BaseAction editAction) {
    this.editAction = editAction;
    isEditing = true;

    // Concatenating with an empty string turns a null getter result into the text "null", so a
    // null URL is shown and would be saved back as "null".
    urlTextfield.setText(((HttpPutAction) editAction).getUrl() + "");
    httpDataTextfield.setText(((HttpPutAction) editAction).getData() + "");
    httpHeaderAuthTextfield.setText(((HttpPutAction) editAction).getHeaderAuth() + "");
    httpHeaderContentTextfield.setText(((HttpPutAction) editAction).getHeaderContentType() + "");
    // The custom header values are passed through as returned, without the concatenation used for
    // the four fields above.
    httpHeaderCustomDesc1field.setText(((HttpPutAction) editAction).getCustomHeaderDesc1());
    httpHeaderCustomDesc2field.setText(((HttpPutAction) editAction).getCustomHeaderDesc2());
    httpHeaderCustomDesc3field.setText(((HttpPutAction) editAction).getCustomHeaderDesc3());
    httpHeaderCustom1field.setText(((HttpPutAction) editAction).getCustomHeaderValue1());
    httpHeaderCustom2field.setText(((HttpPutAction) editAction).getCustomHeaderValue2());
    httpHeaderCustom3field.setText(((HttpPutAction) editAction).getCustomHeaderValue3());

  }

}
