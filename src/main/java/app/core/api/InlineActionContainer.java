/*
 * Builds one horizontal row of a coloured, rounded action block. Each add* method wraps a control
 * in a container that carries the row's background colour and the corner radii for its section,
 * appends the container to this HBox, and forwards user edits to a listener the caller passes in.
 * Construction reads the action's colour index and, for multi-row blocks, the row's position;
 * these set the vertical margins and the corner rules that createCssCorners applies to every
 * piece. Callers add pieces from left to right, giving each a section type so that the first piece
 * rounds the left end and the last one rounds the right end. clear empties the row so it can be
 * built again.
 */
package app.core.api;

import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.DropDownMultiLevel;
import app.core.views.IntFieldWithTag;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsMultipleRows;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Color;
import java.awt.MouseInfo;
import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.Callback;
import javafx.util.Pair;
import javafx.util.StringConverter;

/**
 * All styling state (color, colorSecond, isEvent, lineType and the two margins) is set during
 * construction and never changed by this class afterwards, and every add* call reads it. A row
 * cannot change its colours or position without being rebuilt.
 */
public class InlineActionContainer extends HBox {

    /**
     * Position of this row within a block of stacked rows. TOP rounds only the upper outer
     * corners, BOTTOM only the lower ones and MIDDLE none. NORMAL is the default that the
     * one-argument constructor keeps.
     */
    public static final int LINE_TYPE_NORMAL = 0;
    public static final int LINE_TYPE_TOP = 1;
    public static final int LINE_TYPE_BOTTOM = 2;
    public static final int LINE_TYPE_MIDDLE = 3;

    /**
     * Position of one piece within the row, passed to each add* method. createCssCorners turns it
     * into corner radii and addColoredLabel into side padding. SECTION_MIDDLE and any value not
     * listed here get square corners.
     */
    public static final int SECTION_START = 1;
    public static final int SECTION_MIDDLE = 2;
    public static final int SECTION_END = 3;
    public static final int SECTION_FULL = 4;
    public static final int SECTION_FULL_ROUNDED = 5;

    /**
     * Hex string of the theme's primary colour for the action's colour index. It is the background
     * of every piece and the light shade given to the inner controls.
     */
    private String color;
    /**
     * Hex string of the theme's darker colour for the same index. Combo boxes, fields, pickers and
     * buttons inside the pieces use it, and addLabelDark uses it as a label background.
     */
    String colorSecond;

    /**
     * Copied from the action during init. It changes the row's padding and the corners that
     * stand-alone START, END and FULL pieces receive.
     */
    private boolean isEvent = false;
    /**
     * Changed only by the three-argument constructor. createCssCorners compares it when it styles
     * START and END pieces.
     */
    private int lineType = LINE_TYPE_NORMAL;
    /**
     * Top and bottom margins given to most pieces. The constructor zeroes a side that touches a
     * neighbouring row, so stacked rows meet without a gap.
     */
    private int topMargin = 2;
    private int bottomMargin = 2;

    /**
     * Has an effect only when lineType is LINE_TYPE_BOTTOM, both in the constructor and in the
     * START case of createCssCorners.
     */
    private boolean shouldAllowLevelConnect = false; // make the margin bottom 0 on last line

    /**
     * Receives a changed value whose runtime type depends on the control. Text, file, folder,
     * searchable-list, editable-list and checklist pieces send a String. The integer and colour
     * pickers send an Integer, the double picker a Double, and addList its item type T.
     */
    public interface UserActionListener {

        void onValueChanged(Object changedValue);
    }

    /**
     * Called only from the plain text-area branch of addTextArea, with the pixel height that
     * getCalculatedHeight returns after each text change.
     */
    public interface MultiControlListener {

        void onHeightChanged(int newHeight);
    }

    /**
     * Builds a stand-alone row. lineType stays LINE_TYPE_NORMAL and both margins keep their
     * default of 2.
     */
    public InlineActionContainer(final BaseAction action) {

        // init has to run first, because isEvent is only known after it and the padding below
        // depends on it.
        init(action);
        if (isEvent) {
            // An event row gets no bottom padding, so it sits one pixel closer to whatever is
            // drawn beneath it than a normal row does.
            setStyle("-fx-padding: 1 0 0 0");
        } else {
            setStyle("-fx-padding: 1 0 1 0");
        }
    }

    /**
     * Builds one row of a stacked block. The flag is stored before the switch because the
     * LINE_TYPE_BOTTOM case reads it, and createCssCorners reads it again later for every START
     * piece.
     */
    public InlineActionContainer(final BaseAction action, int lineType, boolean isEndBlockOfLevelAction) {
        init(action);
        shouldAllowLevelConnect = isEndBlockOfLevelAction;

        this.lineType = lineType;
        // Example: LINE_TYPE_BOTTOM with the flag true leaves both margins at 0, so the row's
        // bottom touches the next block. With the flag false it keeps a 2-pixel gap below. A
        // lineType that matches no case leaves the style unset and both margins at 2.
        switch (lineType) {

            // NORMAL changes only the padding and keeps the field defaults of 2 for both margins.
            case LINE_TYPE_NORMAL: {
                setStyle("-fx-padding: 1 0 1 0");
            }
            break;

            case LINE_TYPE_TOP: {
                setStyle("-fx-padding: 1 0 0 0");
                topMargin = 2;
                bottomMargin = 0;
            }
            break;

            case LINE_TYPE_BOTTOM: {
                setStyle("-fx-padding: 0 0 0 0");
                if (shouldAllowLevelConnect) {
                    bottomMargin = 0;
                } else {
                    bottomMargin = 2;
                }
                topMargin = 0;
            }
            break;

            case LINE_TYPE_MIDDLE: {
                setStyle("-fx-padding: 0 0 0 0");
                topMargin = 0;
                bottomMargin = 0;
            }
            break;

        }

    }

    /**
     * Reads the colour index once and derives both theme colours from that same index. The info
     * value must be an Integer, or the cast throws ClassCastException.
     */
    private void init(BaseAction action) {
        isEvent = action.isEvent();
        // The primary colour becomes the row background; the dark colour below becomes colorSecond
        // for the inner controls.
        color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(
                (Integer) action.getInfo("kColorIndex")));
        colorSecond = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(
                (Integer) action.getInfo("kColorIndex")));
    }

    /**
     * Empties every ComboBox that is a direct child and drops its cell factory before detaching
     * all children. Only direct children are checked, and the add* methods here place their combo
     * boxes inside a container, so those containers are detached without being emptied first.
     */
    public void clear() {

        for (Node p : getChildren()) {
            if (p instanceof ComboBox) {

                ((ComboBox) p).getItems().clear();
                ((ComboBox) p).setCellFactory(null);
            }
        }

        // After this the row has no children, but its colours, margins and line type stay as they
        // were, so add* calls can rebuild it with the same look.
        getChildren().clear();

    }

    //###########################################
    // add components methods
    //###########################################
    public Label addLabelDark(int typeOfSection, String text) {
        // Same as addLabel but drawn in the darker colour, with the normal side padding for its
        // section.
        return addColoredLabel(typeOfSection, text, colorSecond, false);

    }
    /**
     * Label in the primary colour with the normal side padding for its section.
     */
    public Label addLabel(int typeOfSection, String text) {
        return addColoredLabel(typeOfSection, text, color, false);

    }

    /**
     * removeSideMargins trims the horizontal padding so the text sits close to the pieces next to
     * it. addRangeControls uses this between its two fields.
     */
    public Label addLabel(int typeOfSection, String text, boolean removeSideMargins) {
        return addColoredLabel(typeOfSection, text, color, removeSideMargins);

    }

    /**
     * Builds the style in two parts. First comes side padding chosen from the section and the
     * noSideMargins flag; then a fixed colour, height and font block plus the section's corner
     * radii. Padding values run top, right, bottom, left, so SECTION_START without the flag gives
     * 20 pixels on the left and 10 on the right.
     */
    private Label addColoredLabel(int typeOfSection, String text, String color, boolean noSideMargins) {

        String css = "";
        switch (typeOfSection) {
            case SECTION_START: {
                if (noSideMargins) {
                    css += "-fx-padding: 0 0 0 0;";
                } else {
                    css += "-fx-padding: 0 10 0 20;";
                }

            }
            break;
            case SECTION_END: {
                if (noSideMargins) {
                    css += "-fx-padding: 0 20 0 0;";
                } else {
                    css += "-fx-padding: 0 10 0 10;";
                }

            }
            break;

            case SECTION_FULL:
            // Both full sections get 20 pixels on each side, whichever way the flag is set.
            case SECTION_FULL_ROUNDED: {
                if (noSideMargins) {
                    css += "-fx-padding: 0 20 0 20;";
                } else {
                    css += "-fx-padding: 0 20 0 20;";
                }
            }
            break;

            // SECTION_MIDDLE and any value that is not listed fall through to here.
            default: {
                if (noSideMargins) {
                    css += "-fx-padding: 0 0 0 0;";
                } else {
                    css += "-fx-padding: 0 10 0 10;";
                }
            }
            break;
        }

        final Label label = new Label(text);
        // Every label is 36 pixels high in white 13-pixel text, the same height as the other piece
        // containers, so the pieces line up.
        css += "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-text-fill: #ffffff; -fx-font-size: 13px;";
        css += createCssCorners(typeOfSection);

        label.setStyle(css);
        getChildren().add(label);
        // Vertical margins follow the row's position, so the label lines up with the rest of the
        // row in a stacked block.
        HBox.setMargin(label, new Insets(topMargin, 0.0, bottomMargin, 0));
        return label;

    }

    /**
     * Adds an empty coloured block exactly width pixels wide. It carries its section's corners, so
     * it can open or close a row as well as pad between pieces.
     */
    public void addSpace(int typeOfSection, int width) {

        final HBox spacer = new HBox();
        spacer.setUserData(255);
        {
            String css = "";;
            css += "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-text-fill: #ffffff;";
            css += createCssCorners(typeOfSection);

            spacer.setStyle(css);
            // The width is fixed through JavaFXUtils, and the CSS supplies the 36-pixel preferred
            // height.
            JavaFXUtils.setNodeExactWidth(spacer, width);
        }

        getChildren().add(spacer);
        HBox.setMargin(spacer, new Insets(topMargin, 0.0, bottomMargin, 0));
    }

    /**
     * Returns a -fx-background-radius rule whose four values are top-left, top-right, bottom-right
     * and bottom-left. Only START and END depend on lineType. FULL depends only on isEvent,
     * FULL_ROUNDED always rounds all four corners, and any other value is square.
     */
    private String createCssCorners(int typeOfSection) {
        switch (typeOfSection) {

            case SECTION_START: {
                // In a stacked block only the row's outer corners are rounded. Example: START on a
                // LINE_TYPE_BOTTOM row with level connect off gives leftTop 0 and leftBottom 10,
                // so "0 0 0 10". On a MIDDLE row both stay 0.
                if (lineType != LINE_TYPE_NORMAL) {

                    int leftTop = 0, leftBottom = 0;
                    if (lineType == LINE_TYPE_TOP) {
                        leftTop = 10;
                    }
                    if (lineType == LINE_TYPE_BOTTOM) {
                        if (shouldAllowLevelConnect) {
                            leftBottom = 0;
                        } else {
                            leftBottom = 10;
                        }
                    }
                    return "-fx-background-radius: " + leftTop + " 0 0 " + leftBottom + ";";

                } else {
                    // A stand-alone event row keeps its bottom-left corner square, while other
                    // stand-alone rows round both left corners.
                    if (isEvent) {
                        return "-fx-background-radius: 10 0 0 0;";
                    } else {
                        return "-fx-background-radius: 10 0 0 10;";
                    }
                }
            }

            case SECTION_END: {
                // Mirrors the START case on the right side. Unlike START, a LINE_TYPE_BOTTOM row
                // rounds its bottom-right corner by 10 whatever shouldAllowLevelConnect says.
                if (lineType != LINE_TYPE_NORMAL) {
                    int rightTop = 0, rightBottom = 0;
                    if (lineType == LINE_TYPE_TOP) {
                        rightTop = 10;
                    }
                    if (lineType == LINE_TYPE_BOTTOM) {
                        rightBottom = 10;
                    }
                    return "-fx-background-radius: 0 " + rightTop + " " + rightBottom + " 0;";
                } else {

                    if (isEvent) {
                        return "-fx-background-radius: 0 10 0 0;";
                    } else {
                        return "-fx-background-radius: 0 10 10 0;";
                    }
                }
            }

            // Here the event case rounds all four corners and the non-event case only the top two.
            // This is the reverse of how isEvent affects START and END.
            case SECTION_FULL: {

                if (isEvent) {
                    return "-fx-background-radius: 10 10 10 10;";
                } else {
                    return "-fx-background-radius: 10 10 0 0;";
                }
            }
            case SECTION_FULL_ROUNDED: {
                return "-fx-background-radius: 10 10 10 10;";
            }
            default: {
                return "-fx-background-radius: 0 0 0 0;";
            }
        }
    }

    //###########################################
    // adds a list
    //###########################################
    public <T> ComboBox<T> addList(final int typeOfSection, Class<?> className, T value, ArrayList<T> listOfValues, UserActionListener modeChangeListener) {

        // create view area
        StackPane listContainer = new StackPane();
        // The StackPane supplies the section's background and corners. The darker ComboBox sits
        // inside it, pinned to the top with a 6-pixel gap.
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        listContainer.setStyle(css);

        // create the main object
        final ComboBox<T> listComboBox = new ComboBox<>();
        // The combo is fully rounded and 25 pixels high, so it fits inside the 36-pixel container.
        listComboBox.setStyle("-fx-background-color: " + colorSecond
                + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-pref-height: 25px; -fx-font-size: 13px;");

        // Popup cells show a Pair's value when that value is a String and stay blank otherwise.
        // Any other item shows its toString, and empty or null rows show nothing.
        listComboBox.setCellFactory(new Callback<ListView<T>, ListCell<T>>() {
            @Override
            public ListCell<T> call(ListView<T> listView) {
                return new ListCell<T>() {
                    @Override
                    protected void updateItem(T item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item instanceof Pair<?, ?>) {
                            if (empty || item == null) {
                                setText(null);
                            } else {
                                if (((Pair) item).getValue() instanceof String) {
                                    setText((String) ((Pair) item).getValue());
                                } else {
                                    setText(null);
                                }
                            }
                        } else {
                            if (empty || item == null) {
                                setText(null);
                            } else {
                                setText(item.toString());
                            }
                        }
                    }
                };
            }
        });

        // The converter sets the text of the closed combo and follows the same Pair rule as the
        // cells, falling back to toString, or "" for null. fromString returns null; the combo is
        // left non-editable, so no typed text ever reaches it.
        listComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(T item) {
                if (item instanceof Pair<?, ?> pair) {
                    if (pair.getValue() instanceof String) {
                        return (String) pair.getValue();
                    }
                }
                return (item == null) ? "" : item.toString();
            }

            @Override
            public T fromString(String string) {
                return null;
            }
        });

        // ComboBox fires its action whenever its value changes. Because this handler is installed
        // before setValue below, a non-null starting value is reported once as well.
        // modeChangeListener must not be null.
        listComboBox.setOnAction((event) -> {
            modeChangeListener.onValueChanged(listComboBox.getValue());
        });

        // set current value
        listComboBox.setValue(value);

        // add to UI
        listComboBox.getItems().addAll(listOfValues);
        listContainer.getChildren().add(listComboBox);

        // update UI
        StackPane.setAlignment(listComboBox, Pos.TOP_CENTER);
        // The gap is set on the combo inside the StackPane, and the container gets no HBox margin
        // in this method.
        StackPane.setMargin(listComboBox, new Insets(6, 0, bottomMargin, 0));
        getChildren().add(listContainer);

        return listComboBox;
    }

    //###########################################
    // adds a listV2
    //###########################################
    public <T> ComboBox<T> addListV2(final int typeOfSection, Class<?> className, T value, ArrayList<T> listOfValues, UserActionListener modeChangeListener) {

        // create view area
        VBox listContainer = new VBox();
        // Differs from addList in four ways. The container is a VBox with an HBox margin of 6 on
        // top, and the combo has no preferred height in its style. No converter is set, so the
        // closed combo shows the selected item's toString; for a Pair that is its key=value form
        // rather than the value alone.
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        listContainer.setStyle(css);

        // create the main object
        final ComboBox<T> listComboBox = new ComboBox<>();
        listComboBox.setStyle("-fx-background-color: " + colorSecond
                + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff; -fx-font-size: 13px;");
        // Popup cells use the same Pair-or-toString rule as in addList.
        listComboBox.setCellFactory(new Callback<ListView<T>, ListCell<T>>() {
            @Override
            public ListCell<T> call(ListView<T> listView) {
                return new ListCell<T>() {
                    @Override
                    protected void updateItem(T item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item instanceof Pair<?, ?>) {
                            if (empty || item == null) {
                                setText(null);
                            } else {
                                if (((Pair) item).getValue() instanceof String) {
                                    setText((String) ((Pair) item).getValue());
                                } else {
                                    setText(null);
                                }
                            }
                        } else {
                            if (empty || item == null) {
                                setText(null);
                            } else {
                                setText(item.toString());
                            }
                        }
                    }
                };
            }
        });
        // As in addList, this handler is installed before setValue, so a non-null starting value
        // is reported once.
        listComboBox.setOnAction((event) -> {
            modeChangeListener.onValueChanged(listComboBox.getValue());
        });

        // set current value
        listComboBox.setValue(value);

        // add to UI
        listComboBox.getItems().addAll(listOfValues);
        listContainer.getChildren().add(listComboBox);

        // update UI
        getChildren().add(listContainer);
        HBox.setMargin(listContainer, new Insets(6, 0, bottomMargin, 0));
        return listComboBox;
    }

    //############################################
    // check list helpers
    //############################################
    private String helperGetCheckedFromCheckboxes(VBox container) {
        String result = "";
        for (Node n : container.getChildren()) {
            // Only CheckBox children count; any other child node is skipped.
            if (n instanceof CheckBox cb) {
                if (cb.isSelected()) {
                    result += "," + cb.getId();
                }
            }
        }
        return result.replaceFirst(",", "");
    }

    //###########################################
    // adds a checklist
    //###########################################
    public void addCheckList(final int typeOfSection, ArrayList<IntStringPair> listOfValues, String currentValue, UserActionListener modeChangeListener) {

        // save the current active options
        ArrayList<Integer> activeOptions = new ArrayList<>();
        // Parses currentValue into a list of distinct keys. Blank parts are skipped, parts that
        // are not integers are ignored, and repeats are kept once, so "3,,x,3,7" yields [3, 7].
        // currentValue itself must not be null, since split is called on it directly.
        for (final String s : currentValue.split(",")) {
            if (s != null && !s.isBlank()) {
                try {
                    int val = Integer.parseInt(s);
                    if (!activeOptions.contains(val)) {
                        activeOptions.add(val);
                    }
                } catch (Exception e) {
                }
            }
        }

        // create the ui view area
        final VBox container = new VBox();
        // The corners are fixed to a single rounded top-right corner rather than taken from
        // createCssCorners, so typeOfSection does not change this piece's shape.
        container.setPadding(new Insets(6, 0, 5, 0));
        container.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");

        for (final IntStringPair pair : listOfValues) {

            // Each box is built from the pair's text and later tagged with its integer key as its
            // id. helperGetCheckedFromCheckboxes reads those ids back.
            final CheckBox cb = BaseAction.createCheckBox(pair.getValue(), color, colorSecond);
            // A box starts checked when its key appears in the parsed list; keys in currentValue
            // that match no pair are dropped.
            cb.setSelected(activeOptions.contains(pair.getKey()));
            // On each click the whole selection is rebuilt from the boxes' ids and reported as one
            // string. Unlike most add* methods, a null listener is allowed here.
            cb.setOnMouseClicked((event) -> {

                String updatedSelection = helperGetCheckedFromCheckboxes(container);
                if (modeChangeListener != null) {
                    modeChangeListener.onValueChanged(updatedSelection);
                }

            });
            cb.setId("" + pair.getKey());
            container.getChildren().add(cb);
            VBox.setMargin(cb, new Insets(2, 2, 2, 2));
        }
        getChildren().add(container);
    }

    //###########################################
    // adds a searchable list
    //###########################################
    public DropDownMultiLevel addSearchableList(final int typeOfSection, String value, ArrayList<String> listOfValues, UserActionListener modeChangeListener) {

        // create view area
        StackPane listContainer = new StackPane();
        // The container takes the section colours. The DropDownMultiLevel inside does not list
        // values itself; a click opens a StringSelectorStage through showChoiceView.
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        listContainer.setStyle(css);

        // create the main object
        final DropDownMultiLevel multiSourceSelector = new DropDownMultiLevel(new DropDownMultiLevel.OnDrowDownClickedListener() {
            @Override
            public void onClick(DropDownMultiLevel self) {

                // Passes color as the light shade and colorSecond as the dark one. The chosen
                // string comes back through the stage's callback.
                showChoiceView(self, listOfValues, modeChangeListener, color, colorSecond);

            }
        });
        multiSourceSelector.setColor(colorSecond, color);
        // Only the starting text is set here; later text changes come from showChoiceView.
        multiSourceSelector.setText(value);

        // add to ui
        listContainer.getChildren().add(multiSourceSelector);
        getChildren().add(listContainer);
        // update UI
        HBox.setMargin(listContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return multiSourceSelector;
    }

    /**
     * Opens a 400 by 200 selector over listOfValues. When a string is picked, modeChangeListener
     * receives it first, and then the drop-down's text is set to it.
     */
    protected void showChoiceView(DropDownMultiLevel view, ArrayList<String> listOfValues, UserActionListener modeChangeListener, String colorLight, String colorDark) {

        // show selector view
        StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, listOfValues, (value) -> {
            modeChangeListener.onValueChanged(value);
            view.setText(value);
        });
        // The stage is placed relative to the drop-down view before it is shown.
        Tools.setLocationStageInScreen(select, 400, 400, view);
        // JavaFX accepts an owner only before a stage is first shown, so initOwner must stay ahead
        // of show().
        select.initOwner(MainStage.ref);
        select.show();

    }

    //###########################################
    // adds a text field
    //###########################################
    public HBox addText(final int typeOfSection, String value, UserActionListener modeChangeListener) {

        // create view area
        final StackPane valueContainer = new StackPane();
        // This container is shared by both branches. The preference decides whether the value is
        // edited as visual tags or as plain text.
        String css0 = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css0 += createCssCorners(typeOfSection);
        valueContainer.setStyle(css0);

        // Pref is read on each call, so rows built after the preference changes get the other
        // editor, while rows already built keep theirs.
        if (Pref.get().shouldShowCodesAsTags()) {

            // create the main object
            final TextFieldWithVisualTagsSingleRow valueField = new TextFieldWithVisualTagsSingleRow((newValue) -> {
                // The tag view reports edits through this constructor callback; no text listener
                // is needed in this branch.
                modeChangeListener.onValueChanged(newValue);
            });
            valueField.setColor(colorSecond, color);

            // set current value
            valueField.setValue(value);

            // add to ui
            valueContainer.getChildren().add(valueField);
            getChildren().add(valueContainer);

            StackPane.setAlignment(valueField, Pos.TOP_CENTER);
            // Only the field gets a margin, pinned to the top with a 5-pixel gap. The container
            // gets no HBox margin in either branch.
            StackPane.setMargin(valueField, new Insets(5, 0, bottomMargin, 0));

            return valueField;
        } else {

            // create the main object
            final TextFieldWithTag valueField = new TextFieldWithTag();
            valueField.setColor(colorSecond, color);

            // Installed before setText(value), so setting the starting value below already reports
            // it when it differs from the previous text. Edits that only change letter case are
            // reported too.
            valueField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
                if (oldValue != null && !oldValue.equals(newValue)) {
                    modeChangeListener.onValueChanged(valueField.getTextFieldPart().getText());
                    // re-fit text field if text changes
                    valueField.fit();
                } else if (oldValue == null && newValue != null) {
                    // Covers a null previous text, which the first test cannot handle.
                    modeChangeListener.onValueChanged(valueField.getTextFieldPart().getText());
                    valueField.fit();
                }

            });

            // set current value
            valueField.setText(value);
            // fit is deferred with runLater, so it runs after this method returns and the field is
            // already inside its container and row.
            Platform.runLater(() -> {
                valueField.fit();
            });

            // add to ui
            valueContainer.getChildren().add(valueField);
            getChildren().add(valueContainer);

            StackPane.setAlignment(valueField, Pos.TOP_CENTER);
            StackPane.setMargin(valueField, new Insets(5, 0, bottomMargin, 0));

            return valueField;
        }

    }

    /**
     * Integer version of the plain branch of addText. It uses the same container and the same
     * refit on change, always uses IntFieldWithTag whatever the tag preference says, and reports
     * the text as a String. Its listener is also installed before setText(value), so a starting
     * value that changes the text is reported.
     */
    public IntFieldWithTag addIntAndTag(final int typeOfSection, String value, InlineActionContainer.UserActionListener modeChangeListener) {

        // create view area
        final StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        valueContainer.setStyle(css);

        // create the main object
        final IntFieldWithTag valueField = new IntFieldWithTag();
        // Dark colour for the field, light colour for its tag, as in every other two-colour
        // control here.
        valueField.setColor(colorSecond, color);

        valueField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!oldValue.equals(newValue)) {
                modeChangeListener.onValueChanged(valueField.getTextFieldPart().getText());
                // re-fit text field if text changes
                valueField.fit();
            }

        });

        // set current value
        valueField.setText(value);
        Platform.runLater(() -> {
            valueField.fit();
        });

        // add to ui
        valueContainer.getChildren().add(valueField);
        getChildren().add(valueContainer);

        // update UI
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return valueField;
    }

    //###########################################
    // adds a number picker
    //###########################################
    public ValueSpinner addIntegerPicker(final int typeOfSection, int value, int minimum, int maximum, int jumpStep, InlineActionContainer.UserActionListener modeChangeListener) {

        // create view area
        final StackPane valueContainer = new StackPane();
        // The pickers use 5 pixels of right padding instead of 10.
        String css = "-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        valueContainer.setStyle(css);

        // create the main object
        final ValueSpinner brightnessControl = new ValueSpinner();
        // Limits and step are set on the spinner before both the listener and the starting value.
        brightnessControl.setMinValue(minimum);
        brightnessControl.setMaxValue(maximum);
        brightnessControl.setStepValue(jumpStep);

        brightnessControl.setFieldWidth(50);
        // The spinner passes both new and old values; only the new one is forwarded, cast to int
        // and boxed as an Integer.
        brightnessControl.setListener((newValue, oldValue) -> {
            modeChangeListener.onValueChanged((int) newValue);
        });
        brightnessControl.setColor(colorSecond, color);

        // set current value
        brightnessControl.setValue(value);

        // add to ui
        valueContainer.getChildren().add(brightnessControl);
        getChildren().add(valueContainer);

        // update UI
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return brightnessControl;
    }

    //###########################################
    // adds a double picker
    //###########################################
    public ValueSpinner addDoublePicker(final int typeOfSection, double value, double minimum, double maximum, double jumpStep, InlineActionContainer.UserActionListener modeChangeListener) {

        // create view area
        final StackPane valueContainer = new StackPane();
        String css = "-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        valueContainer.setStyle(css);

        // create the main object
        final ValueSpinner brightnessControl = new ValueSpinner(minimum, maximum, jumpStep, value, 10); // value is multiplied by 10
        brightnessControl.setFieldWidth(50);
        brightnessControl.setListener((newValue, oldValue) -> {
            // Spinner values are read back as tenths: a spinner value of 25 is reported as a
            // Double of 2.5.
            modeChangeListener.onValueChanged(newValue * 0.1);
        });
        brightnessControl.setColor(colorSecond, color);

        // add to ui
        valueContainer.getChildren().add(brightnessControl);
        getChildren().add(valueContainer);

        // update UI
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return brightnessControl;
    }

    //###########################################
    // adds a color picker
    //###########################################
    public ColorPicker addColorPicker(final int typeOfSection, int value, InlineActionContainer.UserActionListener modeChangeListener) {

        // create view area
        final StackPane valueContainer = new StackPane();
        String css = "-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        valueContainer.setStyle(css);

        // create the main object
        final ColorPicker colorPicker = new ColorPicker();

        // value is a packed RGB int. java.awt.Color(int) treats it as opaque, so any alpha bits in
        // value are ignored when the picker is first set.
        final java.awt.Color oldColor = new Color(value);
        javafx.scene.paint.Color javaFxColor = ColorUtil.convertAwtColorToJavaFXColor(oldColor);
        colorPicker.setValue(javaFxColor);
        // Reports the chosen colour as java.awt.Color.getRGB, the same packed int form that value
        // arrives in.
        colorPicker.setOnAction((event) -> {
            java.awt.Color c = ColorUtil.convertFromJavaFXColor(colorPicker.getValue());
            modeChangeListener.onValueChanged(c.getRGB());
        });
        colorPicker.setStyle("-fx-background-color: " + colorSecond
                + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;");

        // Press and release are consumed so they stop at the picker and do not reach handlers on
        // the row or its parents.
        colorPicker.setOnMousePressed((event) -> {
            event.consume();
        });
        colorPicker.setOnMouseReleased((event) -> {
            event.consume();
        });
        colorPicker.setOnMouseClicked((event) -> {

            // A new context menu is built on every secondary click, so it always lists the current
            // set of copied colours.
            if (event.getButton() == MouseButton.SECONDARY) {

                ContextMenu menu = new ContextMenu();
                menu.getStyleClass().add("GenericContextMenu");
                menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

                // Copy stores the picker's current JavaFX colour in ColorUtil's list of copied
                // colours.
                MenuItem menuCopy = new MenuItem();
                menuCopy.setText("Copy");
                menuCopy.setOnAction((menuItemEvent) -> {
                    ColorUtil.storeColor(colorPicker.getValue());
                });
                menu.getItems().add(menuCopy);

                // Each copied colour is inserted at index 1, just below Copy, so the colour
                // iterated last ends up first. With colours A then B the menu reads Copy, B, A,
                // separator.
                int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
                if (copiedColorSize > 0) {
                    menu.getItems().add(new SeparatorMenuItem());

                    for (final javafx.scene.paint.Color c : ColorUtil.getLast10CopiedColors()) {
                        String hex = ColorUtil.colorWithAlphaToRgbaHex(c);
                        MenuItem menuColor = new MenuItem();
                        menuColor.setText(Messages.getString("General.paste") + " " + hex);
                        // show color
                        HBox colorIcon = new HBox();
                        JavaFXUtils.setControlSize(colorIcon, 16, 16);
                        // The 16-by-16 swatch is painted with the same hex string that the item's
                        // label shows.
                        colorIcon.setStyle("-fx-background-color: " + hex);
                        menuColor.setGraphic(colorIcon);
                        menuColor.setOnAction((menuItemEvent) -> {

                            colorPicker.setValue(c);
                            // This local named color hides the color field inside the handler, so
                            // the row's background hex string is not reachable here.
                            java.awt.Color color = ColorUtil.convertFromJavaFXColor(c);
                            modeChangeListener.onValueChanged(color.getRGB());

                        });
                        menu.getItems().add(1, menuColor);
                    }

                }

                // show menu
                menu.show(MainStage.ref, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);

                // Only the secondary button is consumed; other clicks pass on unchanged.
                event.consume();
            }
        });

        // add to ui
        valueContainer.getChildren().add(colorPicker);
        getChildren().add(valueContainer);

        // update UI
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return colorPicker;
    }

    //###########################################
    // adds a multi level selector
    //###########################################
    public DropDownMultiLevel addMultiLevelSelector(final int typeOfSection, String value, DropDownMultiLevel.OnDrowDownClickedListener modeChangeListener) {

        // create view area
        final StackPane valueContainer = new StackPane();
        // Unlike the other pickers, the caller's click listener goes straight to the
        // DropDownMultiLevel, and this method forwards no values of its own.
        String css = "-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-font-size: 13px;-fx-padding: 0 5 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        valueContainer.setStyle(css);

        // create the main object
        final DropDownMultiLevel control = new DropDownMultiLevel(modeChangeListener);
        control.setColor(colorSecond, color);
        control.setText(value);
        // The fit is deferred until after the control has been added to its container below.
        Platform.runLater(() -> {
            control.fit();
        });

        // add to ui
        valueContainer.getChildren().add(control);
        getChildren().add(valueContainer);

        // update UI
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return control;
    }

    //###########################################
    // adds a javafx text field
    //###########################################
    public TextField addSimpleText(final int typeOfSection, String value, UserActionListener modeChangeListener) {

        // create view area
        final StackPane valueContainer = new StackPane();
        // A plain JavaFX TextField that Tools.autoResizeTextField widens to fit its text.
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        valueContainer.setStyle(css);

        // create main object
        final TextField valueField = new TextField();

        // An event filter runs before the field's own handlers, so consuming the request here
        // keeps the field's built-in context menu from opening.
        valueField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, (event) -> {
            event.consume();
        });
        valueField.setStyle("-fx-background-color: " + colorSecond
                + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");

        // Same order as addText: the listener exists before setText(value), so a starting value
        // that changes the text is reported, and so are edits that only change letter case.
        valueField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!oldValue.equals(newValue)) {
                modeChangeListener.onValueChanged(valueField.getText());
                // re-fit text field if text changes
                Tools.autoResizeTextField(valueField);
            }

        });

        // set current value
        valueField.setText(value);
        Platform.runLater(() -> {
            Tools.autoResizeTextField(valueField);
        });

        // add to ui
        valueContainer.getChildren().add(valueField);
        getChildren().add(valueContainer);

        // update UI
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return valueField;
    }

    //########################################################
    // adds a file picker control and popup file browser window
    //########################################################
    public TextFieldWithButton addFile(final int typeOfSection, String value, UserActionListener modeChangeListener) {

        // create view area
        final StackPane valueContainer = new StackPane();

        // A text field plus a "..." button that opens a file dialog for any file type.
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        valueContainer.setStyle(css);

        // create the main object
        final TextFieldWithButton appPathController = new TextFieldWithButton("...");
        appPathController.setColor(colorSecond, color);

        // set current value
        appPathController.setText(value);
        // Fitted once now, and again after layout through runLater below.
        appPathController.fit();

        // Only the dialog reports values. No text listener is attached, so typing into the field
        // does not reach modeChangeListener.
        appPathController.setButtonHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {

                final FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");
                fileChooser.getExtensionFilters().addAll(new ExtensionFilter("All files", "*.*"));

                // Starts in the last folder used for file I/O when that path still exists; an
                // empty or missing path leaves the dialog's default folder.
                String lastUsedPath = Pref.get().getLastPathFileIo();
                if (!lastUsedPath.isEmpty()) {
                    File path = new File(lastUsedPath);
                    if (path.exists()) {
                        fileChooser.setInitialDirectory(new File(lastUsedPath));
                    }
                }

                // A null owner leaves the dialog without a parent window. A null result means the
                // dialog was cancelled, and nothing changes.
                File chosenFile = fileChooser.showOpenDialog(null);
                if (chosenFile != null) {
                    String path = chosenFile.getAbsolutePath();
                    // The listener is told before the field text changes. The parent folder is
                    // then stored for the next file dialog.
                    modeChangeListener.onValueChanged(path);
                    appPathController.getTextFieldPart().setText(path);

                    if (chosenFile.getParent() != null) {
                        Pref.get().setLastPathFileIo(chosenFile.getParent());
                    }

                    // re-fit text field if text changes
                    appPathController.fit();
                }

            }
        });
        Platform.runLater(() -> {
            appPathController.fit();
        });

        // add to ui
        valueContainer.getChildren().add(appPathController);
        getChildren().add(valueContainer);

        // update UI
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return appPathController;
    }

    //###########################################
    // adds a value enabled file picker control
    //###########################################
    public HBox addFileValueEnabled(final int typeOfSection, String value, final ArrayList<String> filters, UserActionListener modeChangeListener, int saveOrReadDialog) {

        final StackPane fileContainer = new StackPane();
        // Like addFile, but with optional extension patterns and a choice of open or save dialog.
        // The tag preference picks the editor type.
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        fileContainer.setStyle(css);

        if (Pref.get().shouldShowCodesAsTags()) {
            // create the main object
            final TextFieldWithVisualTagsAndButtonSingleRow valueField = new TextFieldWithVisualTagsAndButtonSingleRow(new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {
                @Override
                public void onValueChanged(String newValue) {
                    modeChangeListener.onValueChanged(newValue);
                }

                @Override
                public void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow self) {
                    final FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Open file");

                    // A null filters list means all files; otherwise every pattern in filters is
                    // grouped under one "Files" filter.
                    if (filters == null) {
                        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("All files", "*.*"));
                    } else {
                        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("Files", filters));
                    }

                    String lastUsedPath = Pref.get().getLastPathFileIo();

                    if (!lastUsedPath.isEmpty()) {
                        File path = new File(lastUsedPath);
                        if (path.exists()) {
                            fileChooser.setInitialDirectory(path);
                        }
                    }

                    File chosenFile = null;
                    // Only 1 selects the open dialog; 0, 2 or any other number shows a save
                    // dialog.
                    switch (saveOrReadDialog) {

                        case 1: {
                            chosenFile = fileChooser.showOpenDialog(null);
                        }
                        break;

                        default: {
                            chosenFile = fileChooser.showSaveDialog(null);
                        }
                    }

                    final File chosenFileFinal = chosenFile;
                    if (chosenFile != null) {

                        // update ui
                        self.setValue(chosenFileFinal.getAbsolutePath());
                        // The tag view receives the path before the listener hears it, so the view
                        // and the listener agree on the value.
                        modeChangeListener.onValueChanged(chosenFileFinal.getAbsolutePath());

                        // update pref
                        if (chosenFile.getParent() != null) {
                            Pref.get().setLastPathFileIo(chosenFile.getParent());
                        }

                    }

                }
            }, "...");
            valueField.setColor(colorSecond, color);

            // set current value
            valueField.setValue(value);

            // add to ui
            fileContainer.getChildren().add(valueField);
            StackPane.setAlignment(valueField, Pos.TOP_CENTER);
            // The field is pinned to the top with a 5-pixel gap, and the container gets no HBox
            // margin in this method.
            StackPane.setMargin(valueField, new Insets(5, 0, bottomMargin, 0));
            getChildren().add(fileContainer);

            return valueField;
        } else {

            // create the main object
            final TextFieldWithButtonAndTag filePathController = new TextFieldWithButtonAndTag("...");
            filePathController.setButtonHandler(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    final FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Open file");

                    if (filters == null) {
                        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("All files", "*.*"));
                    } else {
                        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("Files", filters));
                    }

                    String lastUsedPath = Pref.get().getLastPathFileIo();

                    if (!lastUsedPath.isEmpty()) {
                        File path = new File(lastUsedPath);
                        if (path.exists()) {
                            fileChooser.setInitialDirectory(path);
                        }
                    }

                    File chosenFile = null;
                    switch (saveOrReadDialog) {

                        case 1: {
                            chosenFile = fileChooser.showOpenDialog(null);
                        }
                        break;

                        default: {
                            chosenFile = fileChooser.showSaveDialog(null);
                        }
                    }

                    // The plain branch reports the choice indirectly: setText fires the text
                    // listener registered below, which forwards the new value.
                    if (chosenFile != null) {
                        filePathController.setText(chosenFile.getAbsolutePath());

                        // save last file path
                        if (chosenFile.getParent() != null) {
                            Pref.get().setLastPathFileIo(chosenFile.getParent());
                        }

                    }

                }
            });
            filePathController.setColor(colorSecond, color);

            // set current value
            filePathController.setText(value);
            Platform.runLater(() -> {
                filePathController.fit();
            });
            // Registered after the initial setText(value), so the starting value is not reported.
            // Later edits and dialog choices are, changes to letter case only included.
            filePathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
                if (!oldValue.equals(newValue)) {
                    modeChangeListener.onValueChanged(newValue);
                    // re-fit text field if text changes
                    filePathController.fit();
                }

            });

            // add to ui
            fileContainer.getChildren().add(filePathController);
            getChildren().add(fileContainer);

            // update UI
            StackPane.setAlignment(filePathController, Pos.TOP_CENTER);
            StackPane.setMargin(filePathController, new Insets(5, 0, bottomMargin, 0));
            return filePathController;
        }

    }

    /**
     * Folder version of addFileValueEnabled. A DirectoryChooser replaces the file dialog, and the
     * parent of the chosen folder is stored as the last folder path.
     */
    public HBox addFolderValueEnabled(final int typeOfSection, String value, UserActionListener modeChangeListener) {

        final StackPane fileContainer = new StackPane();
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        fileContainer.setStyle(css);

        if (Pref.get().shouldShowCodesAsTags()) {

            // create the main object
            final TextFieldWithVisualTagsAndButtonSingleRow valueField = new TextFieldWithVisualTagsAndButtonSingleRow(new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {
                @Override
                public void onValueChanged(String newValue) {
                    modeChangeListener.onValueChanged(newValue);
                }

                @Override
                public void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow self) {
                    final DirectoryChooser directoryChooser = new DirectoryChooser();
                    // The dialog starts in the value given when the row was built, not in the
                    // field's current text. If that path does not exist, the dialog opens at its
                    // default.
                    File startFilePath = new File(value);
                    if (startFilePath.exists()) {
                        directoryChooser.setInitialDirectory(startFilePath);
                    }
                    directoryChooser.setTitle(Messages.getString("AddOpenFolderAction.open_folder_directory_title"));
                    File selectedDirectory = directoryChooser.showDialog(null);
                    if (selectedDirectory != null) {

                        // update ui
                        self.setValue(selectedDirectory.getAbsolutePath());
                        modeChangeListener.onValueChanged(selectedDirectory.getAbsolutePath());

                        // update pref
                        if (selectedDirectory.getParent() != null) {
                            Pref.get().setLastPathFolder(selectedDirectory.getParent());
                        }

                    }
                }
            }, "...");
            valueField.setColor(colorSecond, color);

            // set current value
            valueField.setValue(value);

            // add to ui
            fileContainer.getChildren().add(valueField);
            getChildren().add(fileContainer);

            // update UI
            HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
            return valueField;
        } else {

            // create the main object
            final TextFieldWithButtonAndTag filePathController = new TextFieldWithButtonAndTag("...");
            filePathController.setButtonHandler(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    final DirectoryChooser directoryChooser = new DirectoryChooser();
                    File startFilePath = new File(value);
                    if (startFilePath.exists()) {
                        directoryChooser.setInitialDirectory(startFilePath);
                    }
                    directoryChooser.setTitle(Messages.getString("AddOpenFolderAction.open_folder_directory_title"));
                    File selectedDirectory = directoryChooser.showDialog(null);

                    if (selectedDirectory != null) {
                        // setText fires the listener registered below, which reports the new
                        // folder.
                        filePathController.setText(selectedDirectory.getAbsolutePath());

                        // save last file path
                        if (selectedDirectory.getParent() != null) {
                            Pref.get().setLastPathFolder(selectedDirectory.getParent());
                        }

                    }

                }
            });
            filePathController.setColor(colorSecond, color);

            // set current value
            filePathController.setText(value);
            Platform.runLater(() -> {
                filePathController.fit();
            });
            // Installed after setText(value), so only later changes are reported.
            filePathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
                if (!oldValue.equals(newValue)) {
                    modeChangeListener.onValueChanged(newValue);
                    // re-fit text field if text changes
                    filePathController.fit();
                }

            });

            // add to ui
            fileContainer.getChildren().add(filePathController);
            getChildren().add(fileContainer);

            // update UI
            HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
            return filePathController;
        }
    }

    //#####################################################################
    // adds a text area control (resizes based on number of lines)
    //#####################################################################
    public HBox addTextArea(final int typeOfSection, String value, UserActionListener modeChangeListener, MultiControlListener heightChangeListener, boolean usefixedWidthFont) {

        final int HEIGHT_MARGIN = 6;

        // create view area
        final StackPane valueContainer = new StackPane();
        // The container is attached and given its margin before it has any child; each branch then
        // fills it.
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        getChildren().add(valueContainer);

        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        valueContainer.setStyle(css);

        // The tag branch reports text through its callback only; heightChangeListener is called
        // only from the plain branch.
        if (Pref.get().shouldShowCodesAsTags()) {

            // create the main object
            final TextFieldWithVisualTagsMultipleRows view = new TextFieldWithVisualTagsMultipleRows(new TextFieldWithVisualTagsMultipleRows.OnChangeListener() {
                @Override
                public void onValueChanged(String newValue) {
                    modeChangeListener.onValueChanged(newValue);
                }
            });

            if (usefixedWidthFont) {
                view.setFixedSizedFont();
            }
            view.setColor(colorSecond, color);

            // set current value
            view.setValue(value);

            // add to ui
            valueContainer.getChildren().add(view);

            // Equal 6-pixel gaps above and below, independent of the row's margins.
            StackPane.setMargin(view, new Insets(6, 0, 6, 0));

            return view;

        } else {

            // create the main object
            final TextAreaWithTag dataTextfield = new TextAreaWithTag();
            if (usefixedWidthFont) {
                dataTextfield.setFixedSizedFont();
            }
            dataTextfield.setColor(colorSecond, color);

            // some work for dynamic row height change
            //################################################################################
            dataTextfield.getTextAreaPart().textProperty().addListener((observable, oldValue, newValue) -> {
                // On each change this reports the text, refits the area and then passes
                // getCalculatedHeight to heightChangeListener, so the height is read after the
                // refit. Because this is registered before setText(value), a non-empty starting
                // value takes this path too, and heightChangeListener must not be null.
                if (!oldValue.equals(newValue)) {
                    modeChangeListener.onValueChanged(newValue);
                    // re-fit text field if text changes
                    dataTextfield.fit();
                    int rowHeight = dataTextfield.getCalculatedHeight();
                    heightChangeListener.onHeightChanged(rowHeight);
                }

            }); // #################################################################################
            // set current value
            dataTextfield.setText(value);

            // add to ui
            valueContainer.getChildren().add(dataTextfield);

            StackPane.setMargin(dataTextfield, new Insets(6, 0, 6, 0));

            return dataTextfield;
        }

    }

    /**
     * A grey caption with no section background or corners, indented 20 pixels from the previous
     * piece.
     */
    public Label addClearText(String text) {
        final Label lbl = new Label(text);
        lbl.setStyle(" -fx-pref-height: 36px;-fx-text-fill: #888888;");
        getChildren().add(lbl);
        HBox.setMargin(lbl, new Insets(topMargin, 0, bottomMargin, 20));
        return lbl;
    }

    //###########################################
    // adds range controls which allows user to set range values with different action types
    //###########################################
    public HBox[] addRangeControls(final BaseAction action) {
        // Starts with a MIDDLE label, so the row's rounded left end must come from pieces the
        // caller added earlier. The end field closes the row with SECTION_END.
        addLabel(SECTION_MIDDLE, Messages.getString("General.for_range"), true);

        // Starting values are read from the action's data and must be Strings. Null updates from a
        // field are dropped before updateData is called.
        HBox start = addText(SECTION_MIDDLE, (String) action.getData("kRangeStart"), (newvalue) -> {
            if (newvalue != null) {
                action.updateData("kRangeStart", (String) newvalue);
            }
        });
        addLabel(SECTION_MIDDLE, Messages.getString("General.range_to"), true);

        HBox end = addText(SECTION_END, (String) action.getData("kRangeEnd"), (newvalue) -> {
            if (newvalue != null) {
                action.updateData("kRangeEnd", (String) newvalue);
            }
        });

        // Returns the start and end editors in that order.
        return new HBox[]{start, end};
    }

    //###########################################
    // adds an editable list
    //###########################################
    public ComboBox<String> addEditableList(final int typeOfSection, String value, ArrayList<String> listOfValues, UserActionListener modeChangeListener) {

        // create view area
        final StackPane listContainer = new StackPane();
        // An editable ComboBox of strings whose typed text counts as the value.
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        listContainer.setStyle(css);

        // create the main object
        final ComboBox<String> listComboBox = new ComboBox<String>();
        listComboBox.setEditable(true);
        listComboBox.setStyle("-fx-background-color: " + colorSecond
                + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-pref-height: 25px; -fx-font-size: 13px;");

        // An editable combo draws its text in its own TextField, so the editor needs the same
        // style applied to it separately.
        listComboBox.getEditor().setStyle("-fx-background-color: " + colorSecond
                + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-pref-height: 25px; -fx-font-size: 13px;");

        // custom cell factory
        listComboBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> listView) {
                return new ListCell<String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Text and graphic are cleared first, so a reused cell never keeps an old
                        // item.
                        setText(null);
                        setGraphic(null);

                        if (item != null && !empty) {

                            setText(item);
                        }
                    }
                };
            }
        });

        // set current value
        listComboBox.setValue(value);

        // assign event handler
        listComboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {

            // Every keystroke is reported, and the value is set to the typed text so it always
            // equals what the editor shows, even when no item in listOfValues matches.
            modeChangeListener.onValueChanged(newValue);
            listComboBox.setValue(newValue);
        });

        // add to UI
        listComboBox.getItems().addAll(listOfValues);
        listContainer.getChildren().add(listComboBox);

        // update UI
        StackPane.setAlignment(listComboBox, Pos.TOP_CENTER);
        StackPane.setMargin(listComboBox, new Insets(6, 0, bottomMargin, 0));
        getChildren().add(listContainer);

        // lookup finds skin parts only once the skin exists, so this is deferred with runLater and
        // guarded against null.
        Platform.runLater(() -> {
            Node arrowBtn = listComboBox.lookup(".arrow-button");
            if (arrowBtn != null) {
                arrowBtn.setStyle("-fx-background-color: transparent;");
            }
        });

        return listComboBox;
    }

    //###########################################
    // adds a button
    //###########################################
    public Button addButton(final int typeOfSection, String buttonText, Runnable codeToRun) {

        // create view area layout
        StackPane listContainer = new StackPane();
        String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        css += createCssCorners(typeOfSection);
        listContainer.setStyle(css);

        // create main object
        final Button btn = new Button(buttonText);
        // Each press runs codeToRun on the FX thread; this method reports no value through a
        // listener.
        btn.setOnAction((event) -> {
            codeToRun.run();
        });
        btn.getStyleClass().add("InlineActionButton");
        // Defines the looked-up colour colorDark on this button, which stylesheet rules for the
        // InlineActionButton class can refer to.
        btn.setStyle("colorDark: " + colorSecond + ";");

        // add to ui
        listContainer.getChildren().add(btn);
        getChildren().add(listContainer);

        // update UI
        HBox.setMargin(listContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return btn;
    }

}
