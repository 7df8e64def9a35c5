/*
 * Event message announcing that the application has finished loading, with a fixed event type.
 */
package app.section.events.msg;

import app.core.api.events.BaseEventMsg;

public class ApplicationIsInitializedMsg extends BaseEventMsg {

    public ApplicationIsInitializedMsg() {
        setEventType("APPLICATION_LOADED_EVENT");
    }

}
