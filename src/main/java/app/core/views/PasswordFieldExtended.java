/*
 * Provides a password input with an eye button that toggles between masked and plain display. A
 * PasswordField and a TextField are stacked in a StackPane with their text bound both ways, so
 * both always hold the same value. A boolean property decides which of the two is visible and
 * takes part in layout. The getters and textProperty read the password field, which gives the same
 * result as the plain field because of the binding.
 */
package app.core.views;

import app.utils.ImagePool;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class PasswordFieldExtended  extends HBox {
    
    private final PasswordField passwordField;
    private final TextField textField;
    private final Button toggleButton;
    private final SimpleBooleanProperty isPasswordVisible;

    public PasswordFieldExtended(int height,String colorBackground,String colorBorder,String colorText) {
        passwordField = new PasswordField();
        textField = new TextField();
        toggleButton = new Button();
        isPasswordVisible = new SimpleBooleanProperty(false);


        this.setStyle(
                "\t-fx-text-fill: "+colorText+";"+
                "\t-fx-border-width: 1px;"+
                "\t-fx-border-color: "+colorBorder+"; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"+
                "\t-fx-background-color: "+colorBackground+";"
                
        );

        textField.setStyle("\t-fx-text-fill: "+colorText+"; -fx-font-family: 'Poppins'; -fx-font-size: 14px; -fx-background-color: transparent;");
        passwordField.setStyle("\t-fx-text-fill: "+colorText+"; -fx-font-family: 'Poppins'; -fx-font-size: 14px; -fx-background-color: transparent;");

        // Binding text properties
        textField.setManaged(false);
        textField.setVisible(false);
        textField.textProperty().bindBidirectional(passwordField.textProperty());


        // Configure the toggle button
        ImageView eyeImageView = new ImageView( ImagePool.get().getImageV2("eye_on.png",height-8,height-8,Color.WHITE) );
        eyeImageView.setFitHeight(height-8);
        eyeImageView.setFitWidth(height-8);
        toggleButton.setGraphic(eyeImageView);
        toggleButton.setStyle("-fx-background-color: transparent;"); // Control button style
        
        // Exactly one field is visible and managed at a time. Removing the hidden one from layout
        // keeps it from affecting the box's size. The listener runs only when the value actually
        // changes.
        isPasswordVisible.addListener((observable, wasVisible, isNowVisible) -> {
            if (isNowVisible) {
                textField.setVisible(true);
                textField.setManaged(true);
                passwordField.setVisible(false);
                passwordField.setManaged(false);
            } else {
                textField.setVisible(false);
                textField.setManaged(false);
                passwordField.setVisible(true);
                passwordField.setManaged(true);
            }
        });
        
        toggleButton.setOnAction(event -> 
            isPasswordVisible.set(!isPasswordVisible.get())
        );

        // Stack the password and text fields
        StackPane stackPane = new StackPane(passwordField, textField);        
        StackPane.setAlignment(passwordField, Pos.CENTER_LEFT);
        StackPane.setAlignment(textField, Pos.CENTER_LEFT);
        
        // The stacked fields take all extra width, which keeps the toggle button at the right
        // edge.
        HBox.setHgrow(stackPane, Priority.ALWAYS);
        getChildren().addAll(stackPane, toggleButton);

        // Styling
        setAlignment(Pos.CENTER_LEFT);
    }

    // Getters for the managed fields
    public String getText() {
        return passwordField.getText();
    }

    public void setText(String text) {
        passwordField.setText(text);
        textField.setText(text); // Sync both fields
    }

    public StringProperty textProperty() {
        // Listeners on this property also see typing in the plain field, because the two text
        // properties are bound together.
        return passwordField.textProperty();
    }

    public PasswordField getPasswordField() {
        return passwordField;
    }

    public TextField getTextField() {
        return textField;
    }

}
