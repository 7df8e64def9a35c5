/*
 * Shows an undecorated popup that asks which content kinds to include in a page export and what to
 * name it, then hands the choices to an OnExportRequestResult callback. The constructor builds the
 * option rows at the top and the Cancel/Add bar at the bottom. Each option row is a label with a
 * Switch, whose state is read only when Add is pressed. The stage closes after Cancel, after an
 * Add with a name, or when it loses focus.
 */
package app.core.pages.stages;

import app.core.views.Switch;
import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PageSelectorExportPageStage extends Stage {

    /**
     * Spacing in pixels on row sides and tops, subtracted twice from width for the inner widths of
     * labels and the name field.
     */
    private final int DEFAULT_MARGIN = 20;

    private int width = 300;
    private int height = 350;

    /**
     * Initial states of the five switches. They are passed into addOption once and not read again.
     */
    private boolean addValues = true;
    private boolean addFlows = true;
    private boolean addExternalImages = true;
    private boolean addExternalAudio = true;
    private boolean addExternalTextFiles = true;

    /**
     * Receives either the export choices or a cancel. Neither is called when the stage closes by
     * losing focus.
     */
    private OnExportRequestResult listener;

    private Switch valuesSwitch;
    private Switch flowsSwitch;
    private Switch externalImagesSwitch;
    private Switch externalAudioSwitch;
    private Switch externalTextSwitch;
    private TextField nameField;

    public interface OnExportRequestResult {
        void onExportRequest(String name, boolean values, boolean flows, boolean externalImages, boolean externalAudio, boolean externalTextFiles);
        void onCancel();
    }

    /**
     * Width and height must be stored before getOptions and getActions run, because every row is
     * sized from them.
     */
    public PageSelectorExportPageStage(int width, int height, OnExportRequestResult listener ) {
        super();

        this.width = width;
        this.height = height;

        this.listener = listener;

        initStyle(StageStyle.UNDECORATED);
        
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        BorderPane root = new BorderPane();
        root.setTop( getOptions() );
        root.setBottom( getActions() );

        stageContainer.getChildren().add( root );

        Scene scene = new Scene(stageContainer, (double) width, (double) height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        // Close this stage if it loses focus
        focusedProperty().addListener(new ChangeListener<Boolean>(){
            // A previous focus value of true means focus was lost, so the stage closes without
            // calling the listener.
            public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
                if( wasFocused ) {
                    close();
                }
            }
        });
    }

    private HBox getActions() {

        // For width 300, each button is 105 wide and the Cancel offset is 90 - 40 = 50, so 50 +
        // 105 + 20 + 105 + 20 fills exactly 300.
        int BUTTON_WIDTH = (int) ( (double) width * 0.35);
        int OFFSET = (int) ( (double) width * 0.30) - DEFAULT_MARGIN - DEFAULT_MARGIN;

        HBox container = new HBox();
        JavaFXUtils.setNodeExactWidth(container, width);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        btnCancel.setStyle("-fx-background-color: #333333;"+
                                           "-fx-text-fill: #ffffff;");
        btnCancel.setOnAction(event -> {

            if( listener != null ) {
                listener.onCancel();
            }
            close();
        });    
        container.getChildren().add(btnCancel);
        JavaFXUtils.setNodeExactWidth(btnCancel, BUTTON_WIDTH);
        // The top margin separates the buttons from the options pane; the Add button uses half the
        // margin at its bottom.
        HBox.setMargin(btnCancel, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, OFFSET));

        Button btnCreate = new Button(Messages.getString("General_add"));
        btnCreate.setStyle("-fx-background-color: #708090;"+
                                           "-fx-text-fill: #ffffff;");
        btnCreate.setOnAction(event -> {

            // A blank name returns without any message and keeps the stage open.
            String name = nameField.getText();
            if (Tools.isNullOrEmpty(name)) {
                return;
            }

            System.out.println("***Saving***");
            System.out.println("Export Values: "+( valuesSwitch.getState() ? "Yes" : "No" ));
            System.out.println("Export Flows: "+( flowsSwitch.getState() ? "Yes" : "No" ));
            System.out.println("Export External images: "+( externalImagesSwitch.getState() ? "Yes" : "No" ));
            System.out.println("Export External audio: "+( externalAudioSwitch.getState() ? "Yes" : "No" ));
            System.out.println("Export External text: "+( externalTextSwitch.getState() ? "Yes" : "No" ));

            // Switch states are read at click time, so the listener receives the toggles made
            // after opening, in the order of the interface's parameters.
            if( listener != null ) {
                listener.onExportRequest(
                    name, 
                    valuesSwitch.getState(), 
                    flowsSwitch.getState(), 
                    externalImagesSwitch.getState(),
                    externalAudioSwitch.getState(),
                    externalTextSwitch.getState() 
                );
            }

            close();
        });    
        container.getChildren().add(btnCreate);
        JavaFXUtils.setNodeExactWidth(btnCreate, BUTTON_WIDTH);
        HBox.setMargin(btnCreate, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN / 2, 0));

        return container;
    }

    private Node getOptions() {

        VBox container = new VBox();
        // Leaves 50 pixels of the stage height for the action bar at the bottom.
        JavaFXUtils.setNodeExactHeight(container, height - 50);
        
        String txt = Messages.getString("PageSelector.export_explain");
        addLabel(container, txt);

        // Switches are kept in fields because the Add handler reads their states later.
        valuesSwitch = addOption(container, Messages.getString("PageSelector.export_values_label"), addValues);

        flowsSwitch = addOption(container, Messages.getString("PageSelector.export_flows_label"), addFlows);

        externalImagesSwitch = addOption(container, Messages.getString("PageSelector.export_external_images_label"), addExternalImages);

        externalAudioSwitch = addOption(container, Messages.getString("PageSelector.export_external_audio_label"), addExternalAudio);

        externalTextSwitch = addOption(container, Messages.getString("PageSelector.export_external_texts_label"), addExternalTextFiles);

        // Name
        addLabel(container, Messages.getString("PageSelector.lbl_name"));
        nameField = new TextField();
        nameField.getStyleClass().add("StandardTextfield");
        JavaFXUtils.setNodeExactWidth(nameField, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
        container.getChildren().add(nameField);
        // Half the usual top margin keeps the name field closer to its label.
        VBox.setMargin(nameField, new Insets(DEFAULT_MARGIN / 2, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        return container;
    }

    private Switch addOption( VBox parent, String lblText, boolean initialValue ) {

        BorderPane container = new BorderPane();

        Label lbl = new Label(lblText);
        lbl.setStyle("-fx-text-fill: #ffffff;");
        container.setLeft(lbl);

        // The switch listener does nothing. The Switch holds its own state, which is read back
        // with getState.
        Switch sw = new Switch(new Switch.SwitchListener(){

            @Override
            public void onValueChanged(boolean newValue) {}
            
        });
        sw.setState(initialValue);
        container.setRight(sw);     

        parent.getChildren().add(container);
        VBox.setMargin(container, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
        return sw;
    }

    private Label addLabel( VBox parent, String lblText ) {

        Label lbl = new Label(lblText);
        lbl.setStyle("-fx-text-fill: #ffffff;");
        // Wrapping lets the longer explanation text run over several lines within the fixed width.
        lbl.setWrapText(true);
        JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
        VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
        parent.getChildren().add(lbl);
        return lbl;
    }
}
