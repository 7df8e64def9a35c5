/*
 * Event carrying the name of the scene to switch to, set once.
 */
package app.integrations.slobs.v2.msg;

public class RequestSlobsSceneChangeEvent {
    private String sceneName;

    public RequestSlobsSceneChangeEvent(String scene) {
        sceneName = scene;
    }

    public String getSceneName() {
        return sceneName;
    }
}
