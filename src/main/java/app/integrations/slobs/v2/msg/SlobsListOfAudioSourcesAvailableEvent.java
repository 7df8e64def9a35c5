/*
 * Event carrying a list of audio source SlobsDataObject entries; the list is kept as passed, so
 * later changes by the sender show through getSources.
 */
package app.integrations.slobs.v2.msg;

import app.integrations.slobs.SlobsDataObject;

import java.util.ArrayList;

public class SlobsListOfAudioSourcesAvailableEvent {
    private ArrayList<SlobsDataObject> audioSources;

    public SlobsListOfAudioSourcesAvailableEvent(ArrayList<SlobsDataObject> listOfAudioSources) {
        audioSources = listOfAudioSources;
    }

    public ArrayList<SlobsDataObject> getSources() {
        return audioSources;
    }
}
