/*
 * An editor that shows text as a row of plain text fields with tag views between them, where each
 * tag is a "$...}" run. setText splits the stored string into segments and rebuilds the row.
 * Editing a field or inserting a tag joins every child back into the string and passes it to the
 * listener. The "+" button opens a DynamicTextCollection menu at the pointer. The chosen code is
 * inserted into the field that last had focus, at its recorded caret index, and then the whole row
 * is rebuilt from the new string. Fields are sized to fit their content, with a minimum of 5
 * pixels.
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

@Deprecated
public class TextFieldWithVisualTags extends HBox {

    private VBox linesContainer = new VBox();
    private HBox line = new HBox();
    private Button btn = new Button("+");
    private String text = "";
    /**
     * The field that receives tag insertions. It is set by focus changes, or by the first plain
     * segment while it is still null. handleTag relies on setText having run so that a target
     * exists.
     */
    private TextField currentTextField = null;
    private int currentPositionInCurrentTextField = 0;
    /**
     * An optional observer, told of every rebuilt string.
     */
    private OnContentChangedListener listener = null;

    public TextFieldWithVisualTags() {
        getChildren().add(linesContainer);
        linesContainer.getChildren().add(line);
        btn.setOnAction((ev) ->
        {
            handleTag();
        });
        getChildren().add(btn);
        JavaFXUtils.setNodeExactHeight(this, 27);

    }

    private void handleTag() {
        ArrayList<DynamicGroup> localEventsGroup = Tools.getPluginEventLocalStatesMenus(this);
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(localEventsGroup, (DynamicVar res) ->
        {
            // The insertion happens in a live field first. Reading all the controls back then
            // produces the new full string, and reloading turns the inserted code into a tag view.
            currentTextField.insertText(currentPositionInCurrentTextField, res.getCode());
            text = controlsToText();
            recreate();
        }, true);
        popup.show(btn.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
    }

    private String controlsToText() {
        String result = "";
        // Children are joined in display order: a field adds its text and a tag view adds its
        // code. Any other node type is skipped.
        for (Node n : line.getChildren()) {
            if (n instanceof TextField) {
                result += ((TextField) n).getText();
            } else if (n instanceof DynamicVarTagView) {
                result += ((DynamicVarTagView) n).getCode();
            }
        }
        // Every call notifies the listener, including calls made during typing and tag insertion.
        if (listener != null){
            listener.onContentChanged(result);
        }
        return result;
    }

    private void recreate() {
        loadItemsFromText();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        loadItemsFromText();
        createChildren();
    }

    private void loadItemsFromText(){
        // The row is thrown away and built again, so old fields and their listeners are dropped
        // each time.
        line.getChildren().clear();
        currentTextField = null;
        ArrayList<String> segments = getStringSegments();
        for (String segment : segments){
            // Any segment that starts with "$" becomes a tag view. This includes a trailing "$..."
            // that has no closing "}".
            if (segment.startsWith("$")){
                DynamicVarTagView part = new DynamicVarTagView(segment, 0, tagView ->
                {
                },"c1");
                line.getChildren().add(part);
            }else{
                TextField tf = new TextField();
                tf.setStyle("-fx-text-fill:#ffffff; -fx-background-color:transparent;");
                tf.setPadding(new Insets(4,0,0,0));
                tf.setText(segment);
                // Like the other tag fields, this captures the caret on focus change. It also
                // makes this field the insertion target.
                tf.focusedProperty().addListener((observable, oldValue, newValue) ->
                {
                    this.currentTextField = tf;
                    this.currentPositionInCurrentTextField = tf.getCaretPosition();
                });

                // This is registered after setText on the field, so loading the segment does not
                // fire it. A change that only alters letter case is reported too.
                tf.textProperty().addListener((observable, oldValue, newValue) ->
                {
                   if  (oldValue == null || (oldValue!= null && !oldValue.equals(newValue))){
                       text = controlsToText();
                       fit(tf, 5);
                   }
                });

                fit(tf, 5);
                line.getChildren().add(tf);
                // The first plain field only becomes the target when no target exists yet. Its
                // index is set to the end of its text.
                if (currentTextField == null){
                    currentTextField = tf;
                    currentPositionInCurrentTextField = currentTextField.getText().length();
                }
            }
        }
    }

    // splits the text into plain parts and "$...}" tag parts
    private ArrayList<String> getStringSegments(){
        // Example: "ab${x}cd" gives "ab", then "${x}", then "cd". "${x}" alone gives "${x}" and
        // then "". The last remainder is always added, so there is always a segment after the last
        // tag.
        ArrayList<String> result = new ArrayList<>();
        String tmpText = this.text;

        int locTagStart;
        int locTagEnd = -1;
        while((locTagStart = tmpText.indexOf("$")) > -1){
            if (locTagStart > 0){
                String normalText = tmpText.substring(0, locTagStart);
                result.add(normalText);
                tmpText = tmpText.substring(locTagStart );
                locTagStart = 0;
            }

            // tmpText starts at the "$" at this point, so this finds the first "}" after it. If
            // none exists, the loop stops and the rest is kept as a single segment.
            locTagEnd = tmpText.indexOf("}");
            if (locTagEnd < 0){
                break;
            }

            String tagString = tmpText.substring(locTagStart, locTagEnd + 1);
            result.add(tagString);
            tmpText = tmpText.substring(locTagEnd + 1);
        }
        result.add(tmpText);
        return result;

    }

    private void createChildren() {
    }

    private Node createLine(String line) {
        HBox lineBox = new HBox();
        String cutRawText = line;
        int varLocation = -1;
        int currentIndex = 0;
        while ((varLocation = cutRawText.indexOf("$")) > -1){
            String before = cutRawText.substring(0, varLocation);
            before.trim().isEmpty();
            cutRawText = cutRawText.substring(varLocation);
        }

        cutRawText.trim().isEmpty();

        return lineBox;
    }

    private ArrayList<String> getLineSegements(String line){
        ArrayList<String> result = new ArrayList<>();

        return result;
    }


    public void fit() {
    }

    public Labeled getTextFieldPart() {
        return null;
    }


    public void setColor(String colorSecond, String color) {
        // Only the first argument is applied, as the container's background with 5 pixel rounded
        // corners.
        setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 5px; ");
    }

    public OnContentChangedListener getListener() {
        return listener;
    }

    public void setListener(OnContentChangedListener listener) {
        this.listener = listener;
    }

    public interface OnContentChangedListener{

        void onContentChanged(String newContent);
    }

    public void fit(TextField textfield, int minimumWidth) {
        Text text = new Text(textfield.getText());
        text.setFont(textfield.getFont()); // Set the same font, so the size is the same
        // A detached Text node with the field's font measures the content. The field's left and
        // right padding are then added, so the text fits without scrolling.
        double width = text.getLayoutBounds().getWidth() // This big is the Text in the TextField
                + textfield.getPadding().getLeft() + textfield.getPadding().getRight(); // Add the padding of the TextField
        width = Math.max(width, minimumWidth); // Set a minimum width
        textfield.setPrefWidth(width); // Set the width
        // Setting preferred, minimum and maximum width to the same value makes the HBox give the
        // field exactly the measured width.
        textfield.setMinWidth(width); // Set the width
        textfield.setMaxWidth(width); // Set the width
        textfield.positionCaret(textfield.getCaretPosition());
    }

}
