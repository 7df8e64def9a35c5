/*
 * Event carrying a list of scene SlobsDataObject entries; the list is stored as passed and
 * returned as is by getScenes.
 */
package app.integrations.slobs.v2.msg;

import app.integrations.slobs.SlobsDataObject;

import java.util.ArrayList;

public class SlobsListOfScenesAvailableEvent {

    private ArrayList<SlobsDataObject> scenes;

    public SlobsListOfScenesAvailableEvent(ArrayList<SlobsDataObject> listOfScenes) {
        scenes = listOfScenes;
    }

    public ArrayList<SlobsDataObject> getScenes() {
        return scenes;
    }
}
