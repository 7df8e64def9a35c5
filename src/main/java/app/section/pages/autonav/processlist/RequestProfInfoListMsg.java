/*
 * Carries no data; ProcInfoListStage posts it when its window opens.
 */
package app.section.pages.autonav.processlist;

// Message requesting the list of current processes and titles.
public class RequestProfInfoListMsg {

    public RequestProfInfoListMsg() { }
}
