/*
 * Builds an undecorated dialog that creates or edits a MouseClickAction. The user picks a click
 * method, a click type, a duration and a screen location, and the OK handler turns those control
 * values into action fields. The stage registers on the PubSub bus when it is built so that
 * location messages reach onWindowsEventNewMouseLocationMessage, and it unregisters before hiding
 * on OK or Escape. The constructor creates the controls in getLeftControls before fillMouseMethods
 * and fillData fill them. setData writes into those controls, so it can only run after
 * construction, and it switches OK into edit mode. Results go back to the parent, which is either
 * a TouchButtonStage (with resultIndex) or a FlowEditorStage.
 */
package app.categories.input.stages;

import app.categories.input.actions.MouseClickAction;
import app.categories.input.msg.RequestMouseLocation;
import app.categories.input.msg.WindowsEventNewMouseLocationMessage;
import app.core.alert.TpPopup;
import app.core.api.actions.BaseAction;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TPStage;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddMouseClickActionStage extends TPStage
{
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static
    {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private ComboBox<String> typesCombobox;
    private ComboBox<String> methodCombobox;
    private TextField durationField;
    private TextField mouseXField;
    private TextField mouseYField;
    private Label previewLocation;
    private CheckBox useMouseLocation;

    /**
     * Only setData sets this to true. The OK handler then updates editAction in place instead of
     * building a new action.
     */
    private boolean                    isEditing       = false;
    /**
     * Both setData and the OK handler cast this to MouseClickAction, so only that action type can
     * be edited here.
     */
    private BaseAction                 editAction      = null;
    // 1 = default method, 2 = low level method
    private int                        method        = 1;

    /**
     * Passed to TouchButtonStage.addAction for new actions, and it stays -1 when no args are
     * given.
     */
    private int resultIndex = -1;

    public AddMouseClickActionStage(Stage parent, Object[] args)
    {
        super();
        // Registration has to happen before any M press, or the low-level location reply would not
        // reach this stage. Every close path below unregisters again.
        PubSub.get().register(this);

        initStyle(StageStyle.UNDECORATED);
        final StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        // Only the last element of args is read, and it must be an Integer, because the unboxing
        // cast throws for any other type. For example, args {x, 3} gives resultIndex 3.
        if (args != null && args.length > 0)
        {
            resultIndex = (int) args[args.length - 1];
        }

        final BorderPane root = new BorderPane();
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(final ActionEvent event)
            {
                final boolean isUseMouse = useMouseLocation.isSelected();
                // Type and duration must always be filled. Empty X and Y fields are accepted only
                // while the mouse location checkbox is ticked.
                if (typesCombobox.getValue() == null || typesCombobox.getValue().isEmpty() || durationField.getText() == null
                        || durationField.getText().trim().isEmpty() || mouseXField.getText() == null ||
                        (mouseXField.getText().trim().isEmpty() && !isUseMouse) ||
                        mouseYField.getText() == null || (mouseYField.getText().trim().isEmpty() && !isUseMouse))
                {
                    TpPopup.createInfoMessageAndShow(AddMouseClickActionStage.this, Messages
                            .getString("AddMouseClickActionStage.Message_not_selected_all_options")); //$NON-NLS-1$
                } else
                {
                    // 1024 = left, 2048 = middle, 4096 = right, 99 = double left click
                    int mouseClickType = 1024;

                    // The click type starts as left (1024) and is changed only by a
                    // case-insensitive match against the localized labels. The right-click label
                    // gives 4096, and a value that matches none of the three other labels stays a
                    // left click.
                    if (typesCombobox.getValue().equalsIgnoreCase(Messages
                            .getString("Option.Click_type_middle"))) //$NON-NLS-1$
                    {
                        mouseClickType = 2048;
                    } else if (typesCombobox.getValue().equalsIgnoreCase(Messages
                            .getString("Option.Click_type_right"))) //$NON-NLS-1$
                    {
                        mouseClickType = 4096;
                    } else if (typesCombobox.getValue().equalsIgnoreCase(Messages
                            .getString("Option.Click_type_left_double"))) //$NON-NLS-1$
                    {
                        mouseClickType = 99;
                    }

                    // Text that does not parse, such as "1s", keeps the default 100. Any integer
                    // that does parse is stored as typed.
                    int mouseDuration = 100;
                    try
                    {
                        mouseDuration = Integer.parseInt(durationField.getText());
                    } catch (final NumberFormatException e)
                    {
                    }

                    // While the checkbox is ticked, coordinates that fail to parse fall back to 0,
                    // including the empty fields allowed then. In that case the action stores
                    // Point(0, 0). Otherwise the user is told and nothing is saved.
                    int mouseX = 0;
                    int mouseY = 0;

                    try
                    {
                        mouseX = Integer.parseInt(mouseXField.getText());
                    } catch (final NumberFormatException e)
                    {
                        if (!isUseMouse)
                        {
                            TpPopup.createInfoMessageAndShow(AddMouseClickActionStage.this, Messages
                                    .getString("AddMouseClickActionStage.Message_not_selected_all_options")); //$NON-NLS-1$
                            return;
                        }
                    }
                    try
                    {
                        mouseY = Integer.parseInt(mouseYField.getText());
                    } catch (final NumberFormatException e)
                    {
                        if (!isUseMouse)
                        {
                            TpPopup.createInfoMessageAndShow(AddMouseClickActionStage.this, Messages
                                    .getString("AddMouseClickActionStage.Message_not_selected_all_options")); //$NON-NLS-1$
                            return;
                        }
                    }

                    // A new action goes only to a parent of one of the two known stage types. Any
                    // other parent receives nothing, but the dialog still closes.
                    if (!isEditing)
                    {
                        final MouseClickAction action = new MouseClickAction();
                        action.setMouseButton(mouseClickType);
                        action.setClickDuration(mouseDuration);

                        action.setClickLocation(new Point(mouseX, mouseY));
                        action.setUseMouseLocation(useMouseLocation.isSelected());
                        action.setMethod(method);

                        if (parent instanceof TouchButtonStage)
                        {
                            ((TouchButtonStage) parent).addAction(action, resultIndex);
                        } else if (parent instanceof FlowEditorStage)
                        {
                            ((FlowEditorStage) parent).addAction(action);
                        }
                    } else
                    {
                        ((MouseClickAction) editAction).setMouseButton(mouseClickType);
                        ((MouseClickAction) editAction).setClickDuration(mouseDuration);
                        ((MouseClickAction) editAction).setClickLocation(new Point(mouseX, mouseY));
                        ((MouseClickAction) editAction).setUseMouseLocation(useMouseLocation.isSelected());
                        ((MouseClickAction) editAction).setMethod(method);
                        ((MouseClickAction) editAction).resetActionLineViews();

                        // In edit mode nothing is added. The existing action object has already
                        // been changed, so the parent only reloads its actions and events.
                        if (parent instanceof TouchButtonStage)
                        {
                            ((TouchButtonStage) parent).reloadActionsAndEvents();
                        } else if (parent instanceof FlowEditorStage)
                        {
                            ((FlowEditorStage) parent).reloadActionsAndEvents();
                        }
                    }
                    // Unregistering before hiding stops later location messages from writing into
                    // the fields of the closed dialog.
                    PubSub.get().unregister(AddMouseClickActionStage.this);
                    self().hide();

                }

            }

        }));

        // The stage is undecorated and has no system title bar, so this custom bar is made
        // draggable to let the user move the window.
        final BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddMouseClickActionStage.Title")); //$NON-NLS-1$
        setDraggable(titleBar);
        root.setTop(titleBar);

        root.setLeft(getLeftControls());

        stageContainer.getChildren().add(root);
        final Scene scene = new Scene(stageContainer, 605, 380);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        // This handler covers the whole scene. Escape closes without saving, M copies the current
        // location into the fields, and every key event reaching here is consumed.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(final KeyEvent event)
            {
                if (event.getCode() == KeyCode.ESCAPE)
                {
                    PubSub.get().unregister(AddMouseClickActionStage.this);
                    self().hide();
                } else if (event.getCode() == KeyCode.M)
                {
                    updateMouseLocationToFields();
                }
                event.consume();
            }

        });

        // These must run after getLeftControls has assigned the combo boxes and the duration
        // field.
        fillMouseMethods();
        fillData();
    }

    /**
     * Lets the anonymous handlers reach the stage, since this inside them refers to the handler
     * object.
     */
    private Stage self()
    {
        return this;
    }

    /**
     * With the low-level method (2), the coordinates arrive later: a request is posted on the bus
     * and the fields change only when the location message comes back. The default method reads
     * the AWT pointer position directly and fills the fields at once.
     */
    private void updateMouseLocationToFields()
    {
        if (method == 2)
        {
            // the location arrives via onWindowsEventNewMouseLocationMessage
            PubSub.get().post(new RequestMouseLocation());
        } else
        {
            final int x = MouseInfo.getPointerInfo().getLocation().x;
            final int y = MouseInfo.getPointerInfo().getLocation().y;
            mouseXField.setText("" + x); //$NON-NLS-1$
            mouseYField.setText("" + y); //$NON-NLS-1$
        }
    }

    // ////////////////////
    // listeners
    // ///////////////////
    @Subscribe
    public void onWindowsEventNewMouseLocationMessage(WindowsEventNewMouseLocationMessage message)
    {
        // Any WindowsEventNewMouseLocationMessage delivered while this stage is registered
        // overwrites both fields with its x and y, whatever method is currently selected.
        int x = message.getX();
        int y = message.getY();
        mouseXField.setText("" + x); //$NON-NLS-1$
        mouseYField.setText("" + y); //$NON-NLS-1$
    }

    /**
     * Creates every form control and assigns the control fields. The result has the explanation
     * label on top and the form column on the left.
     */
    private BorderPane getLeftControls()
    {
        final BorderPane box = new BorderPane();

        final Label info = new Label(Messages.getString("AddMouseClickActionStage.Label_Full_page_explanation")); //$NON-NLS-1$
        info.getStyleClass().add("StandardLabel");
        info.setWrapText(true);
        info.setMaxWidth(585);
        box.setTop(info);


        final VBox vbox = new VBox(0d);

        HBox methodBox = new HBox(10d);
        Label lblMethod = new Label(Messages.getString("AddMouseClickActionStage.Label_mouse_click_method")); //$NON-NLS-1$
        lblMethod.getStyleClass().add("StandardLabel");
        lblMethod.setPrefWidth(200);
        methodBox.getChildren().add(lblMethod);
        methodCombobox = new ComboBox<>();
        methodCombobox.getStyleClass().add("StandardComboBox");
        methodCombobox.setMaxWidth(350);
        methodCombobox.setPrefWidth(350);
        methodCombobox.setMinWidth(350);
        // The null check skips events that carry no selection. A real choice goes through
        // setMethod, which may clear X and Y.
        methodCombobox.setOnAction(event ->
        {
            if (methodCombobox.getValue() != null)
            {
                setMethod(methodCombobox.getValue());
            }
        });
        methodBox.getChildren().add(methodCombobox);
        vbox.getChildren().add(methodBox);

        final HBox clickTypeBox = new HBox(10d);
        Label lblType = new Label(Messages.getString("AddMouseClickActionStage.Label_click_type")); //$NON-NLS-1$
        lblType.getStyleClass().add("StandardLabel");
        lblType.setPrefWidth(200);
        clickTypeBox.getChildren().add(lblType);
        typesCombobox = new ComboBox<>();
        typesCombobox.getStyleClass().add("StandardComboBox");
        typesCombobox.setMaxWidth(350);
        typesCombobox.setPrefWidth(350);
        typesCombobox.setMinWidth(350);
        clickTypeBox.getChildren().add(typesCombobox);
        vbox.getChildren().add(clickTypeBox);

        HBox durationBox= new HBox(10d);
        Label lblDuration = new Label(Messages.getString("AddMouseClickActionStage.Label_click_duration")); //$NON-NLS-1$
        lblDuration.getStyleClass().add("StandardLabel");
        lblDuration.setPrefWidth(200);
        durationBox.getChildren().add(lblDuration);
        durationField = new TextField();
        durationField.getStyleClass().add("StandardTextfield");
        durationField.setMaxWidth(350);
        durationField.setPrefWidth(350);
        durationField.setMinWidth(350);
        durationBox.getChildren().add(durationField);
        vbox.getChildren().add(durationBox);


        previewLocation = new Label(Messages
                .getString("AddMouseClickActionStage.Label_press_m_to_copy_current_mouse_location")); //$NON-NLS-1$
        previewLocation.getStyleClass().add("StandardLabel");
        previewLocation.setPrefWidth(350);
        vbox.getChildren().add(previewLocation);


        HBox locationBox = new HBox(10d);
        Label lblLocation = new Label(Messages.getString("AddMouseClickActionStage.Label_click_location"));
        lblLocation.getStyleClass().add("StandardLabel");
        lblLocation.setPrefWidth(200);
        locationBox.getChildren().add(lblLocation);

        mouseXField = new TextField();
        mouseXField.getStyleClass().add("StandardTextfield");
        mouseXField.setMaxWidth(155);
        mouseXField.setPrefWidth(155);
        mouseXField.setMinWidth(155);
        // Pressing M here fills both fields with the location. The key release handler then strips
        // the typed letter.
        mouseXField.setOnKeyPressed(event ->
        {
            if (event.getCode() == KeyCode.M)
            {
                updateMouseLocationToFields();
            }
        });
        // This runs on every key release, so after any key all lowercase 'm' characters are
        // removed and the caret moves to the end. For example, "12m" becomes "12".
        mouseXField.setOnKeyReleased(event ->
        {
            // remove the "m"
            mouseXField.setText(mouseXField.getText().replace("m", ""));
            // put the cursor at the right position
            mouseXField.positionCaret(mouseXField.getText().length());
        });
        locationBox.getChildren().add(mouseXField);
        Label lblX = new Label("x");
        lblX.getStyleClass().add("StandardLabel");
        lblX.setPrefWidth(15);
        locationBox.getChildren().add(lblX);
        mouseYField = new TextField();
        mouseYField.getStyleClass().add("StandardTextfield");
        mouseYField.setMaxWidth(155);
        mouseYField.setPrefWidth(155);
        mouseYField.setMinWidth(155);
        // The Y field has the same M handling as the X field, so pressing M in either field fills
        // both.
        mouseYField.setOnKeyPressed(event ->
        {
            if (event.getCode() == KeyCode.M)
            {
                updateMouseLocationToFields();
            }
        });
        mouseYField.setOnKeyReleased(event ->
        {
            // remove the "m"
            mouseYField.setText(mouseYField.getText().replace("m", ""));
            // put the cursor at the right position
            mouseYField.positionCaret(mouseYField.getText().length());
        });
        locationBox.getChildren().add(mouseYField);
        vbox.getChildren().add(locationBox);

        // When this is ticked, the OK handler allows X and Y to be empty. The ticked state is
        // stored on the action through setUseMouseLocation.
        useMouseLocation = new CheckBox(Messages
                .getString("AddMouseClickActionStage.checkbox_use_the_mouse_position")); //$NON-NLS-1$
        useMouseLocation.getStyleClass().add("StandardLabel");
        useMouseLocation.setPrefWidth(350);
        vbox.getChildren().add(useMouseLocation);

        BorderPane.setMargin(info, new Insets(10, 10, 10, 10));
        VBox.setMargin(clickTypeBox, new Insets(10, 10, 10, 10));
        VBox.setMargin(locationBox, new Insets(10, 10, 10, 10));
        VBox.setMargin(durationBox, new Insets(10, 10, 10, 10));
        VBox.setMargin(methodBox, new Insets(10, 10, 10, 10));

        HBox.setMargin(lblX, new Insets(2, 0, 0, 5));
        HBox.setMargin(lblType, new Insets(2, 0, 0, 0));
        HBox.setMargin(lblDuration, new Insets(2, 0, 0, 0));
        HBox.setMargin(lblLocation, new Insets(2, 0, 0, 0));
        HBox.setMargin(lblMethod, new Insets(2, 0, 0, 0));
        // The 220 left inset lines these rows up with the input column: 10 row margin plus 200
        // label width plus 10 HBox spacing.
        VBox.setMargin(previewLocation, new Insets(2, 0, 0, 220));
        VBox.setMargin(useMouseLocation, new Insets(2, 0, 0, 220));

        box.setLeft(vbox);

        return box;

    }

    /**
     * Turns the chosen label back into a method id. Only the localized low-level label gives 2,
     * and any other value, including the default label, gives 1. Switching between the two methods
     * empties X and Y, while choosing the current method again keeps them.
     */
    private void setMethod(String value)
    {
        if (value.equalsIgnoreCase(Messages.getString("Option.mouse_method_lowlevel")))
        {
            if (method != 2)
            {
                // new and current method are not the same, reset the fields
                mouseXField.setText("");
                mouseYField.setText("");
            }
            method = 2;
        }
        else
        {
            if (method != 1)
            {
                // new and current method are not the same, reset the fields
                mouseXField.setText("");
                mouseYField.setText("");
            }
            method = 1;
        }
    }

    /**
     * This is the reverse of setMethod for display: id 2 gives the low-level label, and every
     * other id gives the default label.
     */
    private String getMethodName(int id)
    {
        if (id == 2)
        {
            return Messages.getString("Option.mouse_method_lowlevel");
        }

        return Messages.getString("Option.mouse_method_default");
    }

    /**
     * No click type is preselected, so OK refuses to save a new action until one is chosen. The
     * duration starts at 100.
     */
    private void fillData()
    {
        // click types
        typesCombobox.getItems().clear();
        typesCombobox.getItems().add(Messages.getString("Option.Click_type_left")); //$NON-NLS-1$
        typesCombobox.getItems().add(Messages.getString("Option.Click_type_middle")); //$NON-NLS-1$
        typesCombobox.getItems().add(Messages.getString("Option.Click_type_right")); //$NON-NLS-1$
        typesCombobox.getItems().add(Messages.getString("Option.Click_type_left_double")); //$NON-NLS-1$

        // duration
        durationField.setText("100");
    }

    // fills the controls from an existing action to edit it
    public void setData(BaseAction editAction)
    {
        // The cast throws ClassCastException for any BaseAction that is not a MouseClickAction,
        // and in that case editAction is already set.
        this.editAction = editAction;
        MouseClickAction action = (MouseClickAction) editAction;
        isEditing = true;

        // A button code other than 1024, 2048, 4096 or 99 leaves the type unselected, so OK is
        // refused until the user picks one.
        if (action.getMouseButton() == 1024)
        {
            typesCombobox.setValue(Messages.getString("Option.Click_type_left"));
        }
        else if (action.getMouseButton() == 2048)
        {
            typesCombobox.setValue(Messages.getString("Option.Click_type_middle"));
        }
        else if (action.getMouseButton() == 4096)
        {
            typesCombobox.setValue(Messages.getString("Option.Click_type_right"));
        }
        else if (action.getMouseButton() == 99)
        {
            typesCombobox.setValue(Messages.getString("Option.Click_type_left_double"));
        }

        // Setting the combo value can run setMethod through the combo's action handler, which may
        // empty X and Y. The fields are filled below, after that, so the stored location survives,
        // and method is then copied straight from the action.
        methodCombobox.setValue(getMethodName(action.getMethod()));
        method = action.getMethod();

        durationField.setText("" + action.getClickDuration());
        mouseXField.setText("" + action.getClickLocation().x);
        mouseYField.setText("" + action.getClickLocation().y);
        useMouseLocation.setSelected(action.isUseMouseLocation());
    }

    /**
     * The low-level option appears in the list only when OSUtils reports Windows, so on other
     * systems only method 1 can be chosen from it.
     */
    private void fillMouseMethods()
    {
        methodCombobox.getItems().clear();
        methodCombobox.getItems().add(Messages.getString("Option.mouse_method_default"));

        if (OSUtils.isWindowsOs())
        {
            methodCombobox.getItems().add(Messages.getString("Option.mouse_method_lowlevel"));
        }

    }
}
