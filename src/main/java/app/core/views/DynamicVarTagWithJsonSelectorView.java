/*
 * Renders one "$local2{...}" local-state tag as a rounded, colored pill holding a title label, an
 * editable value control and a close button. The constructor parses the tag item's text into a
 * subtype, a display name, the current value and the JSON structure that values may be chosen
 * from. The subtype decides where the name and structure come from: the two Twitch tables, a
 * plugin's registered local state, or an empty fallback. Clicking the value control opens a
 * JsonStructureSelectorStage over that structure. Each pick rewrites the control's text and
 * reports the rebuilt code to the Listener.
 */
package app.core.views;

import app.core.dynamicvar.DynamicVar;
import app.core.objects.TextFieldTagTypeItem;
import app.frames.JsonStructureSelectorStage;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.mainscreen.MainStage;
import app.sdk.Sdk;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import org.json.JSONObject;

public class DynamicVarTagWithJsonSelectorView extends HBox{

    public static final int TAG_HEIGHT = 22;
    public static   final    String DEFAULT_COLOR_HEX = "#4986e7";
    

    /**
     * Callbacks to the owner: removal comes from the close button, and onValueChanged receives the
     * full rebuilt tag code as a String, not only the picked value.
     */
    public interface Listener{
        void onRemoveClicked(DynamicVarTagWithJsonSelectorView view);
        void onValueChanged(DynamicVarTagWithJsonSelectorView view,Object value);
    }

    
    private DynamicVar linkedVar;
    private String displayName = "";
    private int startCharacterIndex = 0;
    private TextFieldTagTypeItem tagItem;
    private Image icon = null;
    private Label label = new Label();
    private Button btnRemove = new Button();
    private DropDownMultiLevelForTags dataControl = null;  
    private String color = "";
    private String secondColor = "";
    /**
     * Tree the selector lets the user pick from. It stays null when no '{' follows the prefix, and
     * is an empty object for a plugin subtype with no registered local state.
     */
    private JSONObject dataStructure = null;
    private String subTypeIdentifier = "";

    public DynamicVarTagWithJsonSelectorView(TextFieldTagTypeItem tagItem,int startCharacterIndex,Listener listener,String color,String secondColor,Node parent){
        this.tagItem = tagItem;
        this.startCharacterIndex = startCharacterIndex;
        this.displayName = "Unknown Tag";
        this.color = color;
        this.secondColor = secondColor;
        

        String userValue = "";
        // Worked example: for "$local2{TwitchPollChoices{abc}}", stripping the prefix leaves
        // "TwitchPollChoices{abc}}". The brace is at 17 and "}}" at 21, so the subtype is
        // "TwitchPollChoices" and the value is substring(18, 21) = "abc". replace removes every
        // occurrence of the prefix, not only the leading one.
        String subTypeRaw = tagItem.getText().replace("$local2{","");

        String subType = "";
        int indexOfBrace = subTypeRaw.indexOf("{");
        if(indexOfBrace > -1){
            // The first "}}" ends the value, so a value containing "}}" is cut at that point.
            int indexOfEnd = subTypeRaw.indexOf("}}");
            subType = subTypeRaw.substring(0, indexOfBrace);

            // Matching ignores case. The two Twitch subtypes are stored with fixed casing, while
            // any other subtype is kept exactly as written in the tag.
            switch(subType.toLowerCase()){
                case "twitchpredictionoutcomes":{
                    this.subTypeIdentifier = "TwitchPredictionOutcomes";
                    this.displayName = Messages.getString("Twitch.local_prediction_outcomes");
                    userValue = subTypeRaw.substring(subType.length()+1,indexOfEnd);
                    this.dataStructure = TwitchApi.DATASTRUCTURE_PRIDICTION_OUTCOMES_COLLECTION;
                    break;
                }
                case "twitchpollchoices":{
                    this.subTypeIdentifier = "TwitchPollChoices";
                    this.displayName = Messages.getString("Twitch.local_poll_choices");
                    userValue = subTypeRaw.substring(subType.length()+1,indexOfEnd);
                    this.dataStructure = TwitchApi.DATASTRUCTURE_POLL_CHOICES_COLLECTION;
                    break;
                }
                default:{
                    //Check if is from a plugin
                    String key = tagItem.getText().replace("$local2{","");
                    // The key is computed the same way as subType, so plugin states are looked up
                    // by the subtype text as written.
                    key = key.substring(0, key.indexOf("{"));
                    //Locate the correct one
                    JSONObject localState = Sdk.get().getLocalStatesInfoFor(key);
                    if(localState != null){
                        subTypeIdentifier = subType;
                        this.displayName = localState.optString("name","Unknown Plugin Tag");
                        userValue = subTypeRaw.substring(subType.length()+1,indexOfEnd);
                        this.dataStructure = localState.optJSONObject("structure");
                    }else{
                        // No plugin registers this subtype, so the tag keeps its value but offers
                        // an empty structure to pick from.
                        subTypeIdentifier = subType;
                        this.displayName = "Unknown Plugin Tag";
                        userValue = subTypeRaw.substring(subType.length()+1,indexOfEnd);
                        this.dataStructure = new JSONObject();
                    }
                    break;
                }
            }

        }

        //Style
        String css = "-fx-background-radius: 10;-fx-cursor: hand;";
        css += "-fx-background-color: "+color+";";
        setStyle(css);

        //Label text
        label.setUserData(301);
        label.setText(displayName);
        label.setStyle("-fx-text-fill: #ffffff;");
        label.setFont(new Font("Roboto",13));
        label.setPadding(new Insets(0,0,2,10));
        
        //Build data control
        this.dataControl = new DropDownMultiLevelForTags(e->showStateMenu(listener));
        this.dataControl.setColor("#00000044",color);
        this.dataControl.setText(userValue);
        // Resizing to the text is deferred to a later run on the FX thread, after the constructor
        // and the caller's current work have finished.
        Platform.runLater(()->{
            this.dataControl.fit();
        });

        HBox.setMargin(this.dataControl, new Insets(2,0,3,4));
        
        //Buttons
        btnRemove.setOnAction(e->{
            if(listener != null) listener.onRemoveClicked(this);
        });
        btnRemove.setStyle("-fx-background-color: transparent;");
        btnRemove.setGraphic(new ImageView(ImagePool.get().getImage("icon_close.png",14,14)));
        btnRemove.setPadding(new Insets(0, 0,2,0));


        //Self sizing
        JavaFXUtils.setNodeExactHeight(this, TAG_HEIGHT);

        //Label sizing
        JavaFXUtils.setNodeExactHeight(label, TAG_HEIGHT);

        //Button sizing
        JavaFXUtils.setButtonSize(btnRemove,TAG_HEIGHT,TAG_HEIGHT);        

        //Add controls
        if(icon != null) this.getChildren().add(new ImageView(icon));
        this.getChildren().addAll(label,this.dataControl,btnRemove);
    }

    /**
     * Opens a 400 by 400 selector placed relative to the value control and owned by the main
     * stage; the two colors are passed in the opposite order from the constructor. On each pick
     * the control shows the chosen value, and the listener receives "$local2{" + subtype + "{" +
     * value + "}}".
     */
    private void showStateMenu(Listener listener){
        
        JsonStructureSelectorStage select = new JsonStructureSelectorStage(
            400,
            400,
            this.secondColor,
            this.color,
            this.dataStructure,
            (v)->{
                this.dataControl.setText(v);
                String result = "$local2{"+this.subTypeIdentifier+"{"+ v +"}}";

                if(listener != null) listener.onValueChanged(this,result);
            });



        Tools.setLocationStageInScreen(select, 400, 400, this.dataControl);
        select.initOwner(MainStage.ref);
        select.show();
    }

    /**
     * Reads the value from the text field, so text typed directly into the control is included,
     * not only selector picks. The linkedVar and displayName branches apply only when tagItem is
     * null.
     */
    public String getCode(){
        if(tagItem != null)
            return  "$local2{"+this.subTypeIdentifier+"{"+ this.dataControl.getTextFieldPart().getText() +"}}";
        if(linkedVar != null)
            return linkedVar.getCode();
        return this.displayName;
    }

    public int getStartCharacterIndex(){
        return this.startCharacterIndex;
    }



}
