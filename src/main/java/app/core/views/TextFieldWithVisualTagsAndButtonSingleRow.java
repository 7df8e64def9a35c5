/*
 * A single-row JavaFX editor for a string that mixes plain text with `$`-prefixed variable codes,
 * showing each code as a tag view between auto-sized borderless TextFields. The raw string in
 * `text` is the source of truth. `getSegments` splits it into typed items, `recreateControls`
 * rebuilds the row from them, and `getTextFromControls` joins the row back into a string after
 * every edit. Tag edits or removals record a character offset first, then rebuild, so focus lands
 * back near the same place. The `+` button inserts a chosen code at the remembered caret, and the
 * `...` button forwards to the listener.
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.TextFieldTagTypeItem;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.Tools;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Holds the editing row plus two fixed-width buttons. Every text or tag change is reported to the
 * listener as the full re-joined raw string.
 */
public class TextFieldWithVisualTagsAndButtonSingleRow extends HBox {

    /**
     * Holds only the rebuilt TextFields and tag views, in string order. The joining and offset
     * methods walk these children, so nothing else may be added here.
     */
    private HBox line = new HBox();

    private Button btn = new Button("+");
    private Button btnAction = new Button("...");

    /**
     * The full raw string, with tags written as their codes. It is rewritten from the controls on
     * every edit and parsed again on each rebuild.
     */
    private String text = "";
    private String color = "";
    private String colorSecond = "";
    /**
     * Darker shade of `colorSecond`, handed to tag views when they are created. It only reaches
     * tags built after `setColor` runs.
     */
    private String colorTags = "";

    /**
     * Counts caret events that found the caret at the end of a field. `RIGHT` jumps to the next
     * field only once this exceeds 1, so the first press at the end stays in place.
     */
    private int isLastCaretPositionCounter = 0;
    private int isFirstCaretPositionCounter = 0;
    /**
     * The field and caret offset where `handleTag` inserts a picked code. They are updated on
     * focus changes and on rebuilds.
     */
    private TextField currentTextField = null;
    private int currentPositionInCurrentTextField = 0;
    /**
     * Character offset in the raw string used to pick the focus field after a rebuild. -1 means no
     * tag edit has set it, so the first field is kept.
     */
    private int currentCursorPosition = -1;
    private OnChangeListener listener = null;

    /**
     * Set by any drag motion inside the row. A release that follows a drag keeps the selection
     * instead of jumping to the last field.
     */
    private boolean isDragging = false;
    private Point2D dragStart = null;
    private void setIsDragging(boolean isDragging){
        this.isDragging = isDragging;
    }

    /**
     * Maps an x position to a caret index as if all characters were equally wide, clamped to
     * 0..length. For example, width 100, length 10 and x 35 give 3.
     */
    private int calculateCaretPosition(TextField textField, double localX) {
        int textLength = textField.getText().length();
        return Math.max(0, Math.min(textLength, (int)((localX / textField.getWidth()) * textLength)));
    }

    //Constructor
    public TextFieldWithVisualTagsAndButtonSingleRow(OnChangeListener listener, String buttonText){
        this.listener = listener;

        // The filter consumes `DRAG_DETECTED` while it passes down to the children, so they don't
        // start their own drag handling. Selection across the row is then done manually below.
        line.addEventFilter(MouseEvent.DRAG_DETECTED, event -> event.consume());
        // Selects text in whichever field lies under the pointer, from the press point to the
        // current point. Both points are mapped into that field's local coordinates.
        line.setOnMouseDragged(event -> {
            setIsDragging(true);
            for (Node child : line.getChildren()) {
                if (child instanceof TextField) {
                    TextField textField = (TextField) child;
                    Point2D localPoint = textField.sceneToLocal(
                            event.getSceneX(),
                            event.getSceneY()
                    );

                    if (textField.contains(localPoint)) {
                        textField.requestFocus();
                        // `dragStart` was set by the press handler, which always runs before any
                        // drag event.
                        Point2D dragStartLocal = textField.sceneToLocal(dragStart);
                        int dragStartCaret = calculateCaretPosition(textField, dragStartLocal.getX());
                        int currentCaret = calculateCaretPosition(textField, localPoint.getX());
                        textField.selectRange(dragStartCaret, currentCaret);
                        break;
                    }
                }
            }
            event.consume();
        });
        // Records the press point in scene coordinates so any field can convert it later. It also
        // clears the drag flag for the new gesture.
        line.setOnMousePressed(event -> {
            dragStart = new Point2D(event.getSceneX(), event.getSceneY());
            setIsDragging(false);
        });

        line.setOnMouseEntered(event -> {
            line.setCursor(Cursor.TEXT);
        });
        line.setOnMouseExited(event -> {
            line.setCursor(Cursor.DEFAULT);
        });

        // A plain click anywhere in the row focuses the last TextField with the caret at its end.
        // The last child is always a text field, because `getSegments` ends with a text item.
        line.setOnMouseReleased(event -> {
            if(!isDragging) {
                //Focus the last TextField and put the caret at its end
                for (int i = line.getChildren().size() - 1; i >= 0; i--) {
                    if (line.getChildren().get(i) instanceof TextField) {
                        int indx = i;
                        // Deferred to a later pulse so the click's own focus handling finishes
                        // first. Otherwise it would override this placement.
                        Platform.runLater(() -> {
                            TextField lastTextField = (TextField) line.getChildren().get(indx);
                            lastTextField.requestFocus();
                            lastTextField.positionCaret(lastTextField.getText().length());
                        });
                        break;
                    }
                }
            }
            setIsDragging(false);
            event.consume();
        });

        line.setMinWidth(50);
        getChildren().add(line);
        // The `+` button opens the variable picker. The second button passes this control to
        // `onButtonClicked`, and its label comes from `buttonText`.
        btn.setOnAction(event -> handleTag());
        getChildren().add(btn);
        btnAction.setText(buttonText);
        btnAction.setOnAction(event -> {
            if(listener != null){
                listener.onButtonClicked(this);
            }
        });
        getChildren().add(btnAction);
        JavaFXUtils.setNodeExactHeight(this, 27);
    }

    //Methods
    public void setValue(String newValue) {
        //Store the value and rebuild the text/tag blocks from it
        text = newValue;
        recreateControls();
    }
    public String getValue() {
        return text;
    }
    /**
     * Rebuilds the row from `text`, one control per segment, and picks which field becomes
     * `currentTextField`. `cnt` is the child index each handler captures for arrow-key navigation.
     */
    private void recreateControls(){
        line.getChildren().clear();
        currentTextField = null;

        if(text == null || text.isBlank()){
            text = "";
        }
        int characterCount = 0;
        int cnt = 0;
        ArrayList<TextFieldTagTypeItem> rawElements = getSegments();
        for(TextFieldTagTypeItem item : rawElements){
            int currentControlIndex = cnt;
            // Running end offset of this segment in the raw string. Tags count with their full
            // code length.
            characterCount += item.getText().length();
            switch (item.getType()){
                case TYPE_TEXT:
                    //Create TextField
                    TextField tf = new TextField();
                    tf.setFont(new Font("Roboto", 13));
                    tf.setStyle("-fx-text-fill:#ffffff; -fx-background-color:transparent;");
                    tf.setPadding(new Insets(3, 0, 0, 0));
                    tf.setText(item.getText());
                    // Fires on both focus gain and focus loss. When the `+` button takes focus,
                    // this still records where the user's caret was, for `handleTag`.
                    tf.focusedProperty().addListener((observable, oldVal, newVal) -> {
                        currentTextField = tf;
                        currentPositionInCurrentTextField = tf.getCaretPosition();
                    });
                    // On any text edit, the whole string is re-joined from all controls. The field
                    // width is refitted and the listener is told.
                    tf.textProperty().addListener((observable, oldValue, newValue) -> {
                        if(oldValue == null || !oldValue.equals(newValue)) {
                            //onChange
                            text = getTextFromControls();
                            //Resize text field
                            fit(tf, 5);
                            if(listener != null){
                                listener.onValueChanged(text);
                            }
                            if(newValue.contains("$")){

                            }
                        }
                    });
                    // `LEFT`/`RIGHT` move to the neighbouring field once the counters show the
                    // caret already rested at that edge. For example, with the caret arriving at
                    // the end (counter 1), one `RIGHT` raises it to 2 and the next one jumps.
                    tf.setOnKeyPressed((event) -> {
                        if (event.getCode() == KeyCode.RIGHT) {
                            if(isLastCaretPositionCounter > 1) {
                                focusNextTextField(currentControlIndex);
                            }
                            else if(isLastCaretPositionCounter > 0) {
                                isLastCaretPositionCounter++;
                            }
                        }
                        else if (event.getCode() == KeyCode.LEFT) {
                            if (isFirstCaretPositionCounter > 1) {
                                focusPreviousTextField(currentControlIndex);
                            } else if (isFirstCaretPositionCounter > 0) {
                                isFirstCaretPositionCounter++;
                            }
                        }
                        else if(event.getCode() == KeyCode.ENTER){
                            // `ENTER` is consumed so the key press doesn't bubble past this field
                            // to parent handlers.
                            event.consume();
                            return;
                        }
                    });
                    // Clicking a field whose caret is already at an edge fires no caret-change
                    // event. The click counts toward the edge counters instead.
                    tf.setOnMouseClicked((event) ->{
                        if(tf.getCaretPosition() == tf.getText().length()){
                            isLastCaretPositionCounter++;
                        }
                        if(tf.getCaretPosition() == 0){
                            isFirstCaretPositionCounter++;
                        }
                    });
                    // Keeps each counter only while the caret stays at its edge. Any move away
                    // resets it to 0.
                    tf.caretPositionProperty().addListener((observable, oldValue, newValue) -> {
                        if(tf.getCaretPosition() == tf.getText().length()){
                            isLastCaretPositionCounter++;
                        }
                        else{
                            isLastCaretPositionCounter = 0;
                        }
                        if(tf.getCaretPosition() == 0){
                            isFirstCaretPositionCounter++;
                        }
                        else{
                            isFirstCaretPositionCounter = 0;
                        }
                    });
                    fit(tf, 5);
                    line.getChildren().add(tf);

                    // With no recorded offset, only the first TextField is taken and only if none
                    // is set. With an offset, the last field whose start is at or before it wins.
                    // For example, after the tag in "ab${x}cd" is removed, offset 2 picks "abcd"
                    // (start 0).
                    if(currentCursorPosition == -1) {
                        if(currentTextField == null){
                            currentTextField = tf;
                            currentPositionInCurrentTextField = currentTextField.getText().length();
                        }
                    }
                    else{
                        if(characterCount - tf.getText().length() <= currentCursorPosition){
                            currentTextField = tf;
                            currentPositionInCurrentTextField = currentTextField.getText().length();
                        }
                    }

                    break;
                case TYPE_TAG:
                    // A plain tag with only a remove action. Removal is deferred, and the offset
                    // is computed before the node is removed, since afterwards the view is no
                    // longer found and the full length would be returned.
                    DynamicVarTagView part = new DynamicVarTagView(item.getText(),0,
                            tagView -> Platform.runLater(() -> {
                                currentCursorPosition = getTagStartInTextLocation(tagView, null, null);
                                line.getChildren().remove(tagView);
                                text = getTextFromControls();
                                if(listener != null){
                                    listener.onValueChanged(text);
                                }
                                recreateControls();
                            }),
                            colorTags);
                    line.getChildren().add(part);
                    break;
                case TYPE_TAG_WITH_CONTROLS:
                    // A tag with inline controls. A value change rebuilds immediately, while
                    // removal is deferred to a later pulse like the plain tag.
                    DynamicVarTagWithControlsView tagWithControls = new DynamicVarTagWithControlsView(item,
                            0, new DynamicVarTagWithControlsView.Listener() {
                        @Override
                        public void onValueChanged(DynamicVarTagWithControlsView tagView, Object newValue) {
                            //Value changed.
                            currentCursorPosition = getTagStartInTextLocation(null, tagView, null);
                            text = getTextFromControls();
                            if(listener != null){
                                listener.onValueChanged(text);
                            }
                            recreateControls();
                        }

                        @Override
                        public void onRemoveClicked(DynamicVarTagWithControlsView tagView) {
                            //Remove
                            Platform.runLater(() -> {
                                currentCursorPosition = getTagStartInTextLocation(null, tagView, null);
                                line.getChildren().remove(tagView);
                                text = getTextFromControls();
                                if (listener != null) {
                                    listener.onValueChanged(text);
                                }
                                recreateControls();
                            });
                        }
                    }, colorTags);
                    line.getChildren().add(tagWithControls);
                    break;
                case TYPE_TAG_WITH_JSON_SELECTOR:
                    // A tag that takes a JSON selector. It also receives the main color and the
                    // row itself, and follows the same offset-then-rebuild sequence.
                    DynamicVarTagWithJsonSelectorView tagWithJsonSelector = new DynamicVarTagWithJsonSelectorView(item,
                            0, new DynamicVarTagWithJsonSelectorView.Listener() {
                        @Override
                        public void onValueChanged(DynamicVarTagWithJsonSelectorView tagView, Object newValue) {
                            //Value changed.
                            currentCursorPosition = getTagStartInTextLocation(null, null, tagView);
                            text = getTextFromControls();
                            if(listener != null){
                                listener.onValueChanged(text);
                            }
                            recreateControls();
                        }

                        @Override
                        public void onRemoveClicked(DynamicVarTagWithJsonSelectorView tagView) {
                            //Remove
                            Platform.runLater(() -> {
                                currentCursorPosition = getTagStartInTextLocation(null, null, tagView);
                                line.getChildren().remove(tagView);
                                text = getTextFromControls();
                                if (listener != null) {
                                    listener.onValueChanged(text);
                                }
                                recreateControls();
                            });
                        }
                    }, colorTags, color, line);
                    line.getChildren().add(tagWithJsonSelector);
                    break;
            }
            cnt++;
        }
    }

    /**
     * Sums the code lengths of the children before the given tag and returns that sum as the tag's
     * start offset in the raw string. Only one argument is expected to be non-null. If the tag
     * isn't found, the total length of all children is returned. For example, children "ab",
     * "${x}" with the tag as target give 2.
     */
    private int getTagStartInTextLocation(DynamicVarTagView tagView, DynamicVarTagWithControlsView tagViewControls,
                                          DynamicVarTagWithJsonSelectorView tagViewJsonSelector){
        int result = 0;
        for(Node n : line.getChildren()){
            if(n instanceof TextField){
                result += ((TextField) n).getText().length();
            }
            else if(n instanceof DynamicVarTagWithControlsView){
                if(tagViewControls != null && n.equals(tagViewControls)){
                    return result;
                }
                else{
                    result += ((DynamicVarTagWithControlsView) n).getCode().length();
                }
            }
            else if(n instanceof DynamicVarTagWithJsonSelectorView){
                if(tagViewJsonSelector != null && n.equals(tagViewJsonSelector)){
                    return result;
                }
                else{
                    result += ((DynamicVarTagWithJsonSelectorView) n).getCode().length();
                }
            }
            else if(n instanceof DynamicVarTagView){
                if(tagView != null && n.equals(tagView)){
                    return result;
                }
                else{
                    result += ((DynamicVarTagView) n).getCode().length();
                }
            }
        }
        return result;
    }

    /**
     * Joins field text and tag codes in child order. This must reproduce the raw string, because
     * `text` is overwritten with the result after every edit.
     */
    private String getTextFromControls(){
        String output = "";
        for(Node n : line.getChildren()){
            if(n instanceof TextField){
                output += ((TextField) n).getText();
            }
            else if(n instanceof DynamicVarTagView){
                output += ((DynamicVarTagView) n).getCode();
            }
            else if(n instanceof DynamicVarTagWithControlsView){
                output += ((DynamicVarTagWithControlsView) n).getCode();
            }
            else if(n instanceof DynamicVarTagWithJsonSelectorView){
                output += ((DynamicVarTagWithJsonSelectorView) n).getCode();
            }
        }
        return output;
    }

    /**
     * Focuses the nearest TextField to the left of `index`, scanning from the end down, and places
     * the caret at its end. The end counter is pre-incremented because the caret now sits at that
     * edge.
     */
    private void focusPreviousTextField(int index) {
        for (int i = line.getChildren().size(); i >= 0; i--) {
            if(i < index)
                if (line.getChildren().get(i) instanceof TextField) {
                    Node n = line.getChildren().get(i);
                    Platform.runLater(() -> {
                        ((TextField) n).requestFocus();
                        ((TextField) n).positionCaret(((TextField) n).getLength());
                        isLastCaretPositionCounter++;
                    });
                    return;
                }
        }
    }

    /**
     * Focuses the first TextField after `index` with the caret at 0. It pre-counts the start edge
     * the same way.
     */
    private void focusNextTextField(int index) {
        int cnt = 0;
        for (Node n : line.getChildren()) {
            if (cnt > index)
                if (n instanceof TextField) {
                    Platform.runLater(() -> {
                        ((TextField)n).requestFocus();
                        ((TextField)n).positionCaret(0);
                        isFirstCaretPositionCounter++;
                    });
                    return;
                }
            cnt++;
        }
    }

    /**
     * Shows the variable menu for this control. The picked code is inserted at the remembered
     * field and caret. The insert changes the field's text, so its text listener notifies the
     * listener, and the rebuild turns the code into a tag.
     */
    private void handleTag(){
        ArrayList<DynamicGroup> localEventsGroup = Tools.getPluginEventLocalStatesMenus(this);
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(localEventsGroup, value -> {
            Platform.runLater(() -> {
                currentTextField.insertText(currentPositionInCurrentTextField, value.getCode());
                text = getTextFromControls();
                recreateControls();

            });
        }, true);
        popup.show(btn.getScene().getWindow(), MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
    }

    /**
     * Re-joins the current controls into `text` and rebuilds them. This re-parses any codes typed
     * directly into a field as tags.
     */
    public void refresh(){
        text = getTextFromControls();
        recreateControls();
    }

    /**
     * Splits `text` at each `$` into alternating text and tag items. Each `$` first adds the text
     * before it, or an empty item, so adjacent tags always have an editable field between them.
     * For example, "Hi ${x} end" gives "Hi ", "${x}", " end".
     */
    private ArrayList<TextFieldTagTypeItem> getSegments(){
        ArrayList<TextFieldTagTypeItem> result = new ArrayList<>();
        String tmpText = text;
        String value = "";
        int locTag = -1, locNextSpace = -1;
        boolean isLastPart = false;
        // Each pass consumes the text before the next `$` and then the tag starting there. Every
        // branch shortens `tmpText`, so the loop ends once no `$` remains.
        while((locTag = tmpText.indexOf("$")) > -1) {
            //Get normal text first
            if(locTag > 0){
                String normalText = tmpText.substring(0, locTag);
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, normalText));
                tmpText = tmpText.substring(locTag);
                locTag = 0;
            }
            else{
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, ""));
            }

            //Case into local{ }
            if(tmpText.startsWith("$local{")){
                //Get part till next }
                value = getTagFromStart(tmpText, "$local{", "}");
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, value));
                tmpText = tmpText.substring(value.length());
                locTag = 0;
                continue;
            }
            else if(tmpText.startsWith("${")){
                //Get part till next }
                value = getTagFromStart(tmpText, "${", "}");
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, value));
                tmpText = tmpText.substring(value.length());
                locTag = 0;
                continue;
            }
            else if(tmpText.startsWith("$AudioOutVolume{")){
                //Get part till next }
                value = getTagFromStart(tmpText, "$AudioOutVolume{", "}");
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, value));
                tmpText = tmpText.substring(value.length());
                locTag = 0;
                continue;
            }
            else if(tmpText.startsWith("$AudioOutMute{")){
                //Get part till next }
                value = getTagFromStart(tmpText, "$AudioOutMute{", "}");
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, value));
                tmpText = tmpText.substring(value.length());
                locTag = 0;
                continue;
            }
            else if(tmpText.startsWith("$AudioInVolume{")){
                //Get part till next }
                value = getTagFromStart(tmpText, "$AudioInVolume{", "}");
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, value));
                tmpText = tmpText.substring(value.length());
                locTag = 0;
                continue;
            }
            else if(tmpText.startsWith("$AudioInMute{")){
                //Get part till next }
                value = getTagFromStart(tmpText, "$AudioInMute{", "}");
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, value));
                tmpText = tmpText.substring(value.length());
                locTag = 0;
                continue;
            }
            else if(tmpText.startsWith("$local2{") && tmpText.indexOf("}}") > -1){
                //Get part till next }}
                value = getTagFromStart(tmpText, "$local2{", "}}");
                value += "}";
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG_WITH_JSON_SELECTOR, value,
                        TextFieldTagTypeItem.TextFieldTagControlType.TYPE_TEXT_FIELD));
                tmpText = tmpText.substring(value.length());
                locTag = 0;
                continue;
            }
            else if(tmpText.startsWith("$DateTimeCustom{")){
                //Get part till next }
                value = getTagFromStart(tmpText, "$DateTimeCustom{", "}");
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG_WITH_CONTROLS, value,
                        "$DateTimeCustom{", "}",
                        TextFieldTagTypeItem.TextFieldTagControlType.TYPE_TEXT_FIELD));
                tmpText = tmpText.substring(value.length());
                locTag = 0;
                continue;
            }

            // Any other `$` takes a candidate up to and including the next space or `$`. For "$abc
            // def" that is "$abc ". If neither follows, the candidate is the whole remainder and
            // `isLastPart` is set.
            value = getTagFromStart(tmpText, "$", " ", "$");
            if(value.length() == tmpText.length())
                isLastPart = true;

            DynamicVar var = DynamicVarManager.get().getDynamicVarByCode(value.trim());
            if(var != null){
                //Tag found
                result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, value.trim()));
                if(isLastPart){
                    tmpText = "";
                    isLastPart = false;
                }
                else {
                    // Keeps the terminating space or `$` in the remainder, so the space stays as
                    // text and a following `$` starts the next pass.
                    tmpText = tmpText.substring(value.length()-1);
                }
                locTag = 0;
            }
            else{
                //Shorten the candidate until it matches a known variable
                String sub = value;
                while(var == null){
                    sub = sub.substring(0, sub.length()-1);
                    var = DynamicVarManager.get().getDynamicVarByCode(sub.trim());
                    if(var != null)
                        isLastPart = false;
                    if(sub.length() < 4){
                        break;
                    }
                }
                if(var != null){
                    //Tag found
                    result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, sub.trim()));
                    if(isLastPart){
                        tmpText = "";
                        isLastPart = false;
                    }
                    else {
                        tmpText = tmpText.substring(sub.length());
                    }
                    locTag = 0;
                }
                else {
                    // No prefix matched, so the leading `$` is kept as plain text before searching
                    // again.
                    TextFieldTagTypeItem lastItem = result.remove(result.size() - 1);
                    result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, lastItem.getText() + "$"));
                    tmpText = tmpText.substring(1);
                }
            }
        }

        if(result.size() > 0 && result.get(0).getType() != TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT) {
            result.add(0, new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, ""));
        }
        // Always ends with a text item, possibly empty, so the row ends with a field the caret can
        // reach.
        result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, tmpText));
        return result;
    }

    /**
     * Returns `text` up to and including the first character of the nearest postfix found after
     * index 0. If none is found, it returns all of `text`. The large number only serves as a "not
     * found" marker.
     */
    private String getTagFromStart(String text, String prefix, String ...postfix){
        int locTagEnd = 9999999, tempEnd;
        for(String s : postfix) {
            tempEnd = text.indexOf(s, 1);
            if (tempEnd < locTagEnd && tempEnd > 0)
                locTagEnd = tempEnd;
        }
        if(locTagEnd < 0 || locTagEnd > 9999998){
            return text;
        }
        return text.substring(0, locTagEnd+1);
    }

    /**
     * Pins the field to its measured text width plus horizontal padding plus 1, at least
     * `minimumWidth`. Setting pref, min and max together keeps the HBox from resizing it. An empty
     * field gets the minimum, for example 5.
     */
    public void fit(TextField textfield, int minimumWidth) {
        Text text = new Text(textfield.getText());
        text.setFont(textfield.getFont());

        double width = text.getLayoutBounds().getWidth() // This big is the text in textfield
                + textfield.getPadding().getLeft() + textfield.getPadding().getRight()
                // Add the padding of the textfield
                + 1d; // Add some spacing
        width = Math.max(width, minimumWidth);
        textfield.setPrefWidth(width);
        textfield.setMinWidth(width);
        textfield.setMaxWidth(width);

        //Update caret position
        textfield.positionCaret(textfield.getCaretPosition());
    }

    /**
     * `colorSecond` is the background and `color` is the button divider line. `Color.web` must
     * accept `colorSecond`, because it is parsed to derive the darker tag color.
     */
    public void setColor(String colorSecond, String color){
        this.colorSecond = colorSecond;
        this.color = color;
        colorTags = ColorUtil.JfxColorToHex(Color.web(colorSecond).darker());
        updateStyle();
    }

    /**
     * Only the second button gets rounded right corners, so the pair forms the control's right
     * end.
     */
    private void updateStyle() {
        setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 5px; ");
        setPadding(new Insets(0,0,0,8));
        line.setPadding(new Insets(3,8,3,0));
        btn.setStyle("-fx-background-color: " + colorSecond + ";" +
                "\t-fx-pref-height: 26px;" +
                "\t-fx-min-height: 26px;" +
                "\t-fx-max-height: 26px;" +
                "\t-fx-pref-width: 26px;" +
                "\t-fx-min-width: 26px;" +
                "-fx-font-size: 16;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white " + color + ";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        btnAction.setStyle("-fx-background-color: " + colorSecond + ";" +
                "\t-fx-pref-height: 26px;" +
                "\t-fx-min-height: 26px;" +
                "\t-fx-max-height: 26px;" +
                "\t-fx-pref-width: 26px;" +
                "\t-fx-min-width: 26px;" +
                "-fx-font-size: 16;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white " + color + ";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 5 5 0;" +
                "-fx-text-fill: #ffffff;");
    }

    /**
     * Same styling as `updateStyle`, but the button height and the row's top and bottom padding
     * come from the caller.
     */
    public void update(int textHeight, int buttonHeight, int topMarginLine, int bottomMarginLine) {
        setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 5px; ");
        setPadding(new Insets(0,0,0,8));
        line.setPadding(new Insets(topMarginLine,8,bottomMarginLine,0));
        btn.setStyle("-fx-background-color: " + colorSecond + ";" +
                "\t-fx-pref-height: " + buttonHeight + "px;" +
                "\t-fx-min-height: " + buttonHeight + "px;" +
                "\t-fx-max-height: " + buttonHeight + "px;" +
                "\t-fx-pref-width: 26px;" +
                "\t-fx-min-width: 26px;" +
                "-fx-font-size: 16;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white " + color + ";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        btnAction.setStyle("-fx-background-color: " + colorSecond + ";" +
                "\t-fx-pref-height: " + buttonHeight + "px;" +
                "\t-fx-min-height: " + buttonHeight + "px;" +
                "\t-fx-max-height: " + buttonHeight + "px;" +
                "\t-fx-pref-width: 26px;" +
                "\t-fx-min-width: 26px;" +
                "-fx-font-size: 16;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white " + color + ";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 5 5 0;" +
                "-fx-text-fill: #ffffff;");
    }

    //Interface
    public interface OnChangeListener {
        /**
         * Receives the full raw string, with tag codes, after each text edit, tag change or tag
         * removal.
         */
        void onValueChanged(String value);
        /**
         * Called from the second button with this control as the source.
         */
        void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow source);
    }
}
