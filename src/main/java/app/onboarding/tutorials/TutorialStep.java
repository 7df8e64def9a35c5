/*
 * One step of the in-app tutorial: a title and message for the card, the card's location in the
 * window ((-1, -1) centres it) and where its arrow points from: the side code (1 top, 3 left,
 * 4 right, other values no arrow) and the location code along that side used by TutorialStepView.
 */
package app.onboarding.tutorials;

import javafx.geometry.Point2D;

public class TutorialStep {

    private String title = "";
    private String msg = "";
    /**
     * Centred until a location is set.
     */
    private Point2D location = new Point2D(-1, -1);
    private int arrowPositionSide = 0;
    private int arrowPositionLocation = 0;

    public TutorialStep() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Point2D getLocation() {
        return location;
    }

    public void setLocation(Point2D location) {
        this.location = location;
    }

    public int getArrowPositionSide() {
        return arrowPositionSide;
    }

    public void setArrowPositionSide(int arrowPositionSide) {
        this.arrowPositionSide = arrowPositionSide;
    }

    public int getArrowPositionLocation() {
        return arrowPositionLocation;
    }

    public void setArrowPositionLocation(int arrowPositionLocation) {
        this.arrowPositionLocation = arrowPositionLocation;
    }
}
