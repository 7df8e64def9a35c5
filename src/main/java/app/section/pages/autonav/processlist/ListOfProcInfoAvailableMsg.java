/*
 * Carries the process list JSON array on the bus; ProcInfoListStage reads it and treats null or
 * empty as no data.
 */
package app.section.pages.autonav.processlist;

import org.json.JSONArray;

public class ListOfProcInfoAvailableMsg {
    
    private JSONArray procinfoList;
    
    public ListOfProcInfoAvailableMsg(final JSONArray array) {
        this.procinfoList = array;
    }


    public JSONArray getProcinfoList() {
        return this.procinfoList;
    }


    public void setProcinfoList(final JSONArray procinfoList) {
        this.procinfoList = procinfoList;
    }
}
