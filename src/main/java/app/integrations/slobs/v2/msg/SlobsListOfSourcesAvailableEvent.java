/*
 * Event carrying a list of source SlobsDataObject entries; the list is stored as passed and
 * returned as is by getSources.
 */
package app.integrations.slobs.v2.msg;

import app.integrations.slobs.SlobsDataObject;

import java.util.ArrayList;

public class SlobsListOfSourcesAvailableEvent {
    private ArrayList<SlobsDataObject> sources;

    public SlobsListOfSourcesAvailableEvent(ArrayList<SlobsDataObject> listOfSources) {
        sources = listOfSources;
    }

    public ArrayList<SlobsDataObject> getSources() {
        return sources;
    }
}
