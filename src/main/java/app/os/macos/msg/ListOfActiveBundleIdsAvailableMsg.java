/*
 * Immutable message carrying a JSON array of active macOS bundle IDs.
 */
package app.os.macos.msg;

import org.json.JSONArray;

public class ListOfActiveBundleIdsAvailableMsg {
  private JSONArray jsonArray = null;

  public ListOfActiveBundleIdsAvailableMsg(JSONArray jsonArray) {
    this.jsonArray = jsonArray;
  }

  public JSONArray getJsonArray() {
    return jsonArray;
  }
}
