/*
 * Carries the name of the new preview scene. The constructor stamps the event type from
 * OnOBSPreviewSceneChangedEvent.TYPE, and setScene leaves that type unchanged.
 */
package app.integrations.obs.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.obs.v2.events.OnOBSPreviewSceneChangedEvent;

public class ObsPreviewSceneChangedMsg extends BaseEventMsg {

    private String scene = "";

    public ObsPreviewSceneChangedMsg(String scene) {
        this.scene = scene;
        setEventType(OnOBSPreviewSceneChangedEvent.TYPE);
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }
}
