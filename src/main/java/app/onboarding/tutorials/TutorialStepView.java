/*
 * Builds the on-screen card for one tutorial step: a rounded panel with the step's title and
 * message. It has a skip link that ends the whole tutorial, and a confirm button that moves to the
 * next step through the shared TutorialManager. When the step has a non-negative location, an
 * arrow triangle is attached to the card's top, left or right edge, chosen by the step's side
 * code. The arrow sits near the start, middle or end of that edge, chosen by its location code.
 * Sizes are fixed, with the card width taken from the WIDTH field.
 */
package app.onboarding.tutorials;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;

public class TutorialStepView extends BorderPane {

    private TutorialStep step = null;
    /**
     * Used as the card's width and as the top arrow strip's width; the
     * height is fixed at 150 elsewhere.
     */
    private int WIDTH = 432;

    public TutorialStepView(TutorialStep step) {
        super();
        this.step = step;

        setPrefWidth(WIDTH);
        setMaxWidth(WIDTH);
        setPrefHeight(150);
        setMaxHeight(150);
        setCenter( createContent() );

        // Uses the same non-negative test TutorialManager uses for positioning, so arrows appear
        // only on cards pinned to a location.
        if (step.getLocation().getX() > -1 && step.getLocation().getY() > -1) {
            // Side 1 puts the arrow on top, 3 on the left and 4 on the right; 2 and any other
            // value add no arrow.
            switch (step.getArrowPositionSide()) {
                case 1:
                    addTopTriangle();
                    break;
                case 2:
                    break;
                case 3:
                    addLeftTriangle();
                    break;
                case 4:
                    addRightTriangle();
                    break;
            }
        }


    }

    private void addRightTriangle() {
        Polygon triangle = new Polygon();
        triangle.setStyle("-fx-fill: #758797;");

        // The triangle points right: its tip at (16,12) sits 16 px out from a 24 px base along
        // x=0.
        triangle.getPoints().addAll(new Double[]{
                0.0, 0.0,
                0.0, 24.0,
                16.0, 12.0 });

        // The container has the card's 150 px height, so top, center and bottom placement line up
        // with the card's edges.
        BorderPane container = new BorderPane();
        container.setPrefHeight(150);
        container.setMaxHeight(150);
        setRight(container);

        // Location 10 puts the arrow 30 px below the top, 11 centers it and 12 puts it 30 px above
        // the bottom; any other value leaves the container empty.
        switch (step.getArrowPositionLocation()) {
            case 10:
                container.setTop(triangle);
                BorderPane.setMargin(triangle, new Insets(30, 0, 0, 0));
                break;
            case 11:
                container.setCenter(triangle);
                BorderPane.setMargin(triangle, new Insets(0, 0, 0, 0));
                break;
            case 12:
                container.setBottom(triangle);
                BorderPane.setMargin(triangle, new Insets(0, 0, 30, 0));
                break;
        }

    }

    private void addLeftTriangle() {
        Polygon triangle = new Polygon();
        triangle.setStyle("-fx-fill: #758797;");

        // This mirrors the right arrow: the tip at x=0 points left, away from the card.
        triangle.getPoints().addAll(new Double[]{
                16.0, 0.0,
                16.0, 24.0,
                0.0, 12.0 });

        BorderPane container = new BorderPane();
        container.setPrefHeight(150);
        container.setMaxHeight(150);
        setLeft(container);

        // Uses the same location codes and 30 px insets as the right arrow.
        switch (step.getArrowPositionLocation()) {
            case 10:
                container.setTop(triangle);
                BorderPane.setMargin(triangle, new Insets(30, 0, 0, 0));
                break;
            case 11:
                container.setCenter(triangle);
                BorderPane.setMargin(triangle, new Insets(0, 0, 0, 0));
                break;
            case 12:
                container.setBottom(triangle);
                BorderPane.setMargin(triangle, new Insets(0, 0, 30, 0));
                break;
        }

    }

    private void addTopTriangle() {
        Polygon triangle = new Polygon();
        triangle.setStyle("-fx-fill: #758797;");
        // Points upward, with a 24 px base along y=16 and its tip at (12,0).
        triangle.getPoints().addAll(new Double[]{
                0.0, 16.0,
                24.0, 16.0,
                12.0, 0.0 });

        BorderPane container = new BorderPane();
        // The width matches the card, so left and right placement, each inset by 30 px, line up
        // with the card's corners.
        container.setPrefWidth(WIDTH);
        container.setMaxWidth(WIDTH);
        setTop(container);

        switch (step.getArrowPositionLocation()) {
            case 10:
                container.setLeft(triangle);
                BorderPane.setMargin(triangle, new Insets(0, 0, 0, 30));
                break;
            case 11:
                container.setCenter(triangle);
                BorderPane.setMargin(triangle, new Insets(0, 0, 0, 0));
                break;
            case 12:
                container.setRight(triangle);
                BorderPane.setMargin(triangle, new Insets(0, 30, 0, 0));
                break;
        }
    }

    /**
     * Stacks the title and message at the top, and puts an options row at the bottom with the skip
     * link on the left and the confirm button on the right.
     */
    private BorderPane createContent() {
        BorderPane content = new BorderPane();
        content.setStyle("-fx-background-color: #758797; -fx-background-radius: 16px;");

        VBox topContainer = new VBox();
        content.setTop(topContainer);


        Label title = new Label(step.getTitle());
        title.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 20px; -fx-font-family: 'Roboto'; -fx-font-weight: bold;");
        title.setPadding(new Insets(10,0,0,20));
        topContainer.getChildren().add(title);

        Label msg = new Label(step.getMsg());
        msg.setStyle("-fx-text-fill: #e8e8e8; -fx-font-size: 14px; -fx-font-family: 'Roboto';");
        msg.setWrapText(true);
        msg.setPadding(new Insets(0,20,0,20));
        topContainer.getChildren().add(msg);

        BorderPane optionContainer = new BorderPane();

        HBox left = new HBox();
        BorderPane.setMargin(left, new Insets(2,0,0,20));

        Label lblDone = new Label(Messages.getString("General.done")+"?");
        lblDone.setStyle("-fx-text-fill: #bbbbbb; -fx-font-size: 12px; -fx-font-family: 'Roboto';");
        lblDone.setPadding(new Insets(3,0,0,0));

        Hyperlink link = new Hyperlink(Messages.getString("Tutorial.button_skip_tutorial"));
        link.setStyle("-fx-text-fill: #bbbbbb;");
        link.setOnAction(event -> {
            // Goes through the singleton, which clears and hides the parent pane this view sits
            // in.
            TutorialManager.get().endTutorials();
        });

        left.getChildren().addAll(lblDone, link);
        optionContainer.setLeft(left);

        Button next = new Button(Messages.getString("General.got_it"));
        next.setStyle("-fx-background-color: #295571; -fx-text-fill: #ffffff; -fx-font-family: 'Roboto'; ");
        next.setPadding(new Insets(6,20,6,20));
        next.setOnAction(event -> {
            // Passes null because the manager already holds the parent pane from its first call;
            // on the last step this ends the tutorial instead.
            TutorialManager.get().showNextStep(null);
        });
        optionContainer.setRight(next);
        BorderPane.setMargin(next, new Insets(0, 20, 10, 0));

        content.setBottom(optionContainer);

        return content;
    }
}
