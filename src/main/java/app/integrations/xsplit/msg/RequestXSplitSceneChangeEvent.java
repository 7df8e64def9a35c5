/*
 * Asks the connection thread to switch XSplit to a scene; the value is sent as the scene select
 * command's argument.
 */
package app.integrations.xsplit.msg;

public class RequestXSplitSceneChangeEvent {
    private String sceneName;

    public RequestXSplitSceneChangeEvent(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getSceneName() {
        return sceneName;
    }
}
