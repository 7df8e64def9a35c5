/*
 * Names a button grid cell, given either as x and y or as a ready GridLocation.
 */
package app.core.localevents;

import app.core.objects.GridLocation;

public class AskForResettingButtonEvent {

    private GridLocation gridLocation;

    public AskForResettingButtonEvent (int x, int y) {
        gridLocation = new GridLocation(x, y);
    }
    /**
     * Keeps the given location object itself, null included; it does not copy it.
     */
    public AskForResettingButtonEvent (GridLocation loc) {
        gridLocation = loc;
    }

    public GridLocation getGridLocation() {
        return gridLocation;
    }
}
