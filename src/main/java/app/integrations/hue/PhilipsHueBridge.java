/*
 * Keeps the address and user name of one Hue bridge and caches what it reports: lights, rooms,
 * zones, scenes, controllers, sensors, v2 rooms and ignored objects. Each public load method first
 * asks supportsV2, which probes the CLIP v2 resource endpoint. On success it parses v2 JSON itself
 * from PhilipsHueApiV2.doHttpCall; otherwise it hands this bridge to PhilipsHueApi. The load
 * methods only append and never clear, and the getters return the live lists, so callers see every
 * later addition. Lookups match ids case-insensitively, and the sensor pickers return sectioned
 * lists that begin each section with a title entry.
 */
package app.integrations.hue;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.utils.JSONTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhilipsHueBridge {
    /**
     * Three states for the supportsV2 field: unknown at start, then no or yes once a value is
     * stored.
     */
    private static final int V2_AVAILABLE_UNINIT = -1;
    private static final int V2_AVAILABLE_NO = 0;
    private static final int V2_AVAILABLE_YES = 1;
    /**
     * Joins ip and username in toString; SEPARATOR_REGEX escapes it for split because a bare star
     * is a regex quantifier.
     */
    private static final String SEPARATOR = "*";
    private static final String SEPARATOR_REGEX = "\\*";
    
    
    private String ip;
    private String username;  
    /**
     * Filled by addLight, mostly from loadLightsV2; getLights returns this same instance, not a
     * copy.
     */
    private ArrayList<HueSource> hueLights = new ArrayList<>();  
    private ArrayList<HueSource> hueRooms = new ArrayList<>();
    private ArrayList<HueSource> hueZones = new ArrayList<>();
    private ArrayList<HueScene> hueScenes = new ArrayList<>();
    private ArrayList<HueController> controllers = new ArrayList<>();
    private ArrayList<HueSensor> sensors = new ArrayList<>();
    /**
     * Built only on the v2 path, next to hueRooms, from the same room JSON; it supplies the room
     * entries of the sensor pickers and of getSensorById.
     */
    private ArrayList<HueRoomV2> hueRoomsV2 = new ArrayList<>();
    private ArrayList<HueIgnoredObject> ignoredObjects = new ArrayList<>();
    /**
     * Starts unknown, so the first supportsV2 call falls through to the HTTP probe.
     */
    private int supportsV2 = V2_AVAILABLE_UNINIT;


    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
    
     
    /**
     * Reverses toString: "host*user" gives ip "host" and username "user". Any other part count
     * returns null. That includes no star, a username that holds a star, or a trailing star,
     * because split drops trailing empty strings, so "host*" yields one part.
     */
    public static PhilipsHueBridge fromString(String bridgeString) {
        PhilipsHueBridge result = new PhilipsHueBridge();
        
        String[] values = bridgeString.split(SEPARATOR_REGEX);
        if (values.length == 2) {
            result.setIp(values[0]);
            result.setUsername(values[1]);
            return(result);
        }
        
        return(null);
    }
    
    @Override
    public String toString(){
        // A field that was never set prints as the text "null", and fromString would then read it
        // back as that literal text.
        return(ip+SEPARATOR+username);
    }
    
    
    /**
     * Empties only lights, rooms, zones and v2 rooms. Scenes, controllers, sensors and ignored
     * objects keep their entries, and their loaders append to whatever is already there.
     */
    public void clear(){
        hueLights.clear();
        hueRooms.clear();
        hueZones.clear();        
        hueRoomsV2.clear();
    }
    
    public void addLight(HueSource light){
        hueLights.add(light);
    }
    
    public void addRoom(HueSource room){
        hueRooms.add(room);
    }
    
    public void addZone(HueSource zone){
        hueZones.add(zone);
    }
    
    public ArrayList<HueSource> getLights(){
        return(hueLights);
    }
    
    public ArrayList<HueSource> getRooms(){
        return(hueRooms);
    }
    
    public ArrayList<HueSource> getZones(){
        return(hueZones);
    }
    
    public void addScene(HueScene scene) {
        hueScenes.add(scene);
    }
    
    public ArrayList<HueScene> getScenes() {
        return(hueScenes);
    }
    
    /**
     * Returns a new list, empty when nothing matches; the group id comparison ignores case.
     */
    public ArrayList<HueScene> getScenesForGroup(String id) {
        ArrayList<HueScene> retval = new ArrayList<>();
        for(HueScene scene: this.hueScenes) {
            if (scene.getGroupId().equalsIgnoreCase(id)) {
                retval.add(scene);
            }
        }
        
        return(retval);
    }
    
    public void addController(HueController controller){
        this.controllers.add(controller);
    }
    
    public ArrayList<HueController> getControllers(){
        return(this.controllers);
    }
    
    /**
     * Matches on the v2 id, ignoring case, and returns the first hit or null.
     */
    public HueController getControllerById(String id){
        for(HueController ctrl: controllers){
            if (ctrl.getIdv2().equalsIgnoreCase(id)){
                return(ctrl);
            }
        }
        
        return(null);
    }
    
    public void addSensors(HueSensor sensor){
        this.sensors.add(sensor);
    }
    
    public ArrayList<HueSensor> getSensors(){
        return(this.sensors);
    }
    
    public void addRoomV2(HueRoomV2 room){
        this.hueRoomsV2.add(room);
    }    
    
    public ArrayList<HueRoomV2> getRoomsV2(){
        return(this.hueRoomsV2);
    }
    
    
    public ArrayList<HueIgnoredObject> getIgnoredObjects(){
        return(ignoredObjects);
    }
    
    public void addIgnoredObjects(HueIgnoredObject ignoreObject){
        ignoredObjects.add(ignoreObject);
    }

    /**
     * Checks sensors before v2 rooms, so a sensor wins if both share an id. The return type is the
     * common base because either kind can come back, and null means neither list matched.
     */
    public HueBaseObject getSensorById(String currentSourceId) {
        for (HueSensor sensor:sensors){
            if (sensor.getIdv2().equalsIgnoreCase(currentSourceId)){
                return(sensor);
            }
        }
        
        for (HueBaseObject room:hueRoomsV2){
            if (room.getIdv2().equalsIgnoreCase(currentSourceId)){
                return(room);
            }
        }
        
        return(null);
    }

    /**
     * Builds a picker list in two sections, each shown only when it has entries. Sensors come
     * first under LIST_TITLE_MOCKUP_SENSORS, then v2 rooms under LIST_TITLE_MOCKUP_ROOMS. Example:
     * two sensors with light level present and enabled and no such room give [sensors title, s1,
     * s2]. An object needs both the presence flag and the enabled flag.
     */
    public ArrayList<HueBaseObject> getSensorsWithLightLevelDetection() {
        ArrayList<HueBaseObject> result = new ArrayList<>();
        ArrayList<HueBaseObject> subresult = new ArrayList<>();
        for (HueSensor sensor:sensors){
            if (sensor.isHasLightLevelSensor() == true && sensor.isIshasLightLevelSensorEnabled() == true){
                subresult.add(sensor);
            }
        }
        if (subresult.size() > 0){
            result.add(HueBaseObject.LIST_TITLE_MOCKUP_SENSORS);
            result.addAll(subresult);
        }
        
        subresult = new ArrayList<>();
        for (HueBaseObject room:hueRoomsV2){
            if (room.isHasLightLevelSensor() == true && room.isIshasLightLevelSensorEnabled() == true){
                subresult.add(room);
            }
        }
        if (subresult.size() > 0){
            result.add(HueBaseObject.LIST_TITLE_MOCKUP_ROOMS);
            result.addAll(subresult);
        }
        
        return(result);
    }

    /**
     * Same two-section layout as the light level list, filtered on the motion presence and enabled
     * flags.
     */
    public ArrayList<HueBaseObject> getSensorsWithMotionDetection() {
        ArrayList<HueBaseObject> result = new ArrayList<>();
        ArrayList<HueBaseObject> subresult = new ArrayList<>();
        for (HueSensor sensor:sensors){
            if (sensor.isHasMotionSensor() == true && sensor.isIshasMotionSensorEnabled() == true){
                subresult.add(sensor);
            }
        }
        if (subresult.size() > 0){
            result.add(HueBaseObject.LIST_TITLE_MOCKUP_SENSORS);
            result.addAll(subresult);
        }
        
        subresult = new ArrayList<>();
        for (HueBaseObject room:hueRoomsV2){
            if (room.isHasMotionSensor() == true && room.isIshasMotionSensorEnabled() == true){
                subresult.add(room);
            }
        }
        if (subresult.size() > 0){
            result.add(HueBaseObject.LIST_TITLE_MOCKUP_ROOMS);
            result.addAll(subresult);
        }
        
        return(result);
    }

    /**
     * Same two-section layout again, filtered on the temperature presence and enabled flags.
     */
    public ArrayList<HueBaseObject> getSensorsWithTemperatureDetection() {
        ArrayList<HueBaseObject> result = new ArrayList<>();
        ArrayList<HueBaseObject> subresult = new ArrayList<>();
        for (HueSensor sensor:sensors){
            if (sensor.isHasTempertureSensor() == true && sensor.isTempertureSensorEnabled() == true){
                subresult.add(sensor);
            }
        }
        if (subresult.size() > 0){
            result.add(HueBaseObject.LIST_TITLE_MOCKUP_SENSORS);
            result.addAll(subresult);
        }
        
        subresult = new ArrayList<>();
        for (HueBaseObject room:hueRoomsV2){
            if (room.isHasTempertureSensor() == true && room.isTempertureSensorEnabled() == true){
                subresult.add(room);
            }
        }
        if (subresult.size() > 0){
            result.add(HueBaseObject.LIST_TITLE_MOCKUP_ROOMS);
            result.addAll(subresult);
        }
        
        return(result);
    }
    
    
    /**
     * Chooses the parser by bridge capability; the v1 path gives this bridge to
     * PhilipsHueApi.getLights.
     */
    public void loadLights(){
        if (this.supportsV2() == true){
            this.loadLightsV2();
        }
        else{
            PhilipsHueApi.getLights(this);
        }
    }
    
   
    
    /**
     * Answers from the field when it is already known. Otherwise it does one GET on the v2
     * resource root and reports true only for a JSON object with a "data" array.
     */
    public boolean supportsV2() {
        if (this.supportsV2 != V2_AVAILABLE_UNINIT){
            if (this.supportsV2 == V2_AVAILABLE_YES){
                return(true);
            }
            return(false);
        }
        
        // The raw result can be null, empty or the literal "error", and each of these counts as no
        // v2 support.
        String json = PhilipsHueApiV2.doHttpCall("GET", this, "/clip/v2/resource", null).getRawResult();
        if (json == null || json.trim().isEmpty() == true){
            return(false);
        }
        
        if (json.equalsIgnoreCase("error") == true){
            return(false);
        }
        
        try {
            JSONObject root = new JSONObject(json); 
            if (root.has("data") == true && root.optJSONArray("data") != null){
                return(true);
            }

            return(false);
        }
        catch (Exception e){            
            return(false);
        }              
    }

    /**
     * Fetches all v2 lights and adds one HueSource of kind 1 per entry that has a v2 id, with
     * name, archetype, colour xy, on state and brightness.
     */
    private void loadLightsV2() {
        String lightsJson = PhilipsHueApiV2.doHttpCall("GET", this, "/clip/v2/resource/light", null).getRawResult();
        if (lightsJson == null || lightsJson.trim().isEmpty()){
            Logger.get().log("Philips Hue", "The Philips Hue bridge (" + this.getIp() + ") does not have any lights");
            return;
        }
        
        if (lightsJson.equalsIgnoreCase("error") == true){
            Logger.get().logError("Philips Hue", "The Philips Hue bridge (" + this.getIp() + ") cannot be parsed due to an error: " + lightsJson);
            return;
        }

        // Unlike the probe, nothing here catches the exception the JSONObject constructor throws
        // on a body that is not JSON.
        JSONObject root = new JSONObject(lightsJson);         
        JSONArray data = root.optJSONArray("data");
        if (data == null || data.length() == 0){
            Logger.get().log("Philips Hue", "The Philips Hue bridge (" + this.getIp() + ") does not have any lights (2)");
            return;
        }


        for(int i = 0; i < data.length(); i++){
            JSONObject lightObj = data.optJSONObject(i);

            if (lightObj == null){
                continue;
            }

            // A v1 id such as "/lights/3" becomes "3"; without id_v1 it stays empty but the light
            // is still added.
            String idv1 = lightObj.optString("id_v1", "").replace("/lights/", "");
            String idv2 = lightObj.optString("id", "");
            JSONObject metadata = lightObj.optJSONObject("metadata");
            String name = "Unknown name";
            String type = "Unknown Type";
            if (metadata != null){
                name = metadata.optString("name", "Unknown name");
                type = metadata.optString("archetype", "Unknown Type");
            }

            // Entries without a v2 id are skipped silently, since the v2 id is what later lookups
            // and the state key use.
            if (idv2.isEmpty() == false){                
                HueSource light = new HueSource(idv1, name, type, HueSource.SOURCE_TYPE_LIGHT);
                light.setIdv2(idv2);
                
                
                // Colour and dimming sit in nested objects, so the JSONTools traversal helpers
                // read them by path instead of chaining optJSONObject calls.
                double colorX = JSONTools.getTraverseObjectDouble(lightObj, "color", "xy", "x");
                double colorY = JSONTools.getTraverseObjectDouble(lightObj, "color", "xy", "y");
                light.setColorX(colorX);
                light.setColorY(colorY);

                boolean isOn = JSONTools.getTraverseObjectBoolean(lightObj, "on", "on");
                light.setOn(isOn);
                
                double brightness = JSONTools.getTraverseObjectDouble(lightObj, "dimming", "brightness");
                light.setBrightness(brightness);
                
                // Publishes each light's brightness to the shared state manager under
                // "HueBrightness_" plus the v2 id, so other code can read it without this bridge.
                StateAwarenessManager.getInstance().setConnectorState("HueBrightness_"+idv2, brightness, false);
                
                this.addLight(light);
            }
        }        
    }
    
    
    /**
     * On v2, rooms load before zones; the v1 path hands both to PhilipsHueApi.getGroups.
     */
    public void loadGroups(){
        if (this.supportsV2() == true){
            this.loadRoomsV2();
            this.loadZonesV2();
        }
        else{
            PhilipsHueApi.getGroups(this);
        }
    }
    
    
    /**
     * Needs two requests. Grouped lights come first, into a map from id to on flag, and are then
     * joined to each room through the room's grouped_light service.
     */
    private void loadRoomsV2(){   
        String groupsJson = PhilipsHueApiV2.doHttpCall("GET", this, "/clip/v2/resource/grouped_light", null).getRawResult();
        // on/off state per grouped light id
        Map<String, Boolean> groupStates = new HashMap<>();

        // A failed grouped light request only leaves the map empty, so rooms still load and all
        // show as off.
        if (groupsJson != null && !groupsJson.trim().isEmpty() && !groupsJson.equalsIgnoreCase("error")) {
            JSONObject groupRoot = new JSONObject(groupsJson);
            JSONArray groupData = groupRoot.optJSONArray("data");
            if (groupData != null) {
                for (int i = 0; i < groupData.length(); i++) {
                    JSONObject g = groupData.getJSONObject(i);
                    String rid = g.optString("id");
                    JSONObject onObj = g.optJSONObject("on");
                    if (onObj != null) {
                        // A group without an "on" object gets no map entry, and a missing inner
                        // flag reads as false.
                        groupStates.put(rid, onObj.optBoolean("on", false));
                    }
                }
            }
        }        
             
        
        String roomsJson = PhilipsHueApiV2.doHttpCall("GET", this, "/clip/v2/resource/room", null).getRawResult();
        if (roomsJson == null || roomsJson.trim().isEmpty() == true){
            return;
        }
        
        if (roomsJson.equalsIgnoreCase("error") == true){
            return;
        }
        
        JSONObject root = new JSONObject(roomsJson);         
        JSONArray data = root.optJSONArray("data");
        if (data == null){
            return;
        }

        for(int i = 0; i < data.length(); i++){
            JSONObject roomObj = data.optJSONObject(i);

            if (roomObj == null){
                continue;
            }

            // A v1 id such as "/groups/5" becomes "5"; rooms without id_v1 are rejected further
            // down.
            String id = roomObj.optString("id_v1", "").replace("/groups/", "");
            JSONObject metadata = roomObj.optJSONObject("metadata");
            String name = "Unknown name";
            String type = "Room";
            String groupedLightId = "";
            if (metadata != null){
                name = metadata.optString("name", "Unknown name");
                type = metadata.optString("archetype", "Room");
            }

            
                        
            
            // Only the first service with rtype grouped_light is kept, and it stays empty when the
            // room lists none.
            JSONArray services = roomObj.optJSONArray("services");
            if (services != null){
                for(int j = 0; j < services.length(); j++){
                    JSONObject service = services.optJSONObject(j);
                    if (service != null){
                        String serviceRType = service.optString("rtype", "");
                        if ("grouped_light".equalsIgnoreCase(serviceRType) == true){
                            groupedLightId = service.optString("rid", "");
                            break;
                        }
                    }
                }
            }
            
            
            
            // The v1 id decides acceptance, so a room with a v2 id but no id_v1 is logged and
            // dropped, both from hueRooms and from hueRoomsV2.
            if (id.isEmpty() == false){                
                HueSource room = new HueSource(id, name, type, HueSource.SOURCE_TYPE_ROOM);
                room.setIdv2(roomObj.optString("id", ""));
                room.setGroupedLightId(groupedLightId);

                
                // A room whose grouped light is missing from the map, or which has no grouped
                // light, is reported as off.
                boolean isOn = groupStates.getOrDefault(groupedLightId, false);
                
                room.setOn(isOn);

                this.addRoom(room);
                                
                
                // HueRoomV2 parses the same room JSON on its own, and gets the grouped light id
                // because the join was done here; a null from it adds nothing to hueRoomsV2.
                HueRoomV2 roomv2 = HueRoomV2.from(roomObj);
                if (roomv2 != null){                    
                    roomv2.setGroupedLightId(groupedLightId);
                    this.addRoomV2(roomv2);
                }
            }
            else{
                Logger.get().logError("Philips Hue", "Could not process room: " + roomObj.toString());
            }
        }        
    }
    
    /**
     * Mirrors loadRoomsV2 without the on state step: zones become HueSource kind 3 with v2 id and
     * grouped light id, and none is added to hueRoomsV2.
     */
    private void loadZonesV2(){
        String zonesJson = PhilipsHueApiV2.doHttpCall("GET", this, "/clip/v2/resource/zone", null).getRawResult();
        if (zonesJson == null || zonesJson.trim().isEmpty() == true){
            return;
        }
        
        if (zonesJson.equalsIgnoreCase("error") == true){
            return;
        }
        
        JSONObject root = new JSONObject(zonesJson);         
        JSONArray data = root.optJSONArray("data");
        if (data == null){
            return;
        }

        for(int i = 0; i < data.length(); i++){
            JSONObject zoneObj = data.optJSONObject(i);

            if (zoneObj == null){
                continue;
            }

            String id = zoneObj.optString("id_v1", "").replace("/groups/", "");
            String idv2 = zoneObj.optString("id", "");
            JSONObject metadata = zoneObj.optJSONObject("metadata");
            String name = "Unknown name";
            String type = "Zone";
            String groupedLightId = "";
            if (metadata != null){
                name = metadata.optString("name", "Unknown name");
                type = metadata.optString("archetype", "Zone");
            }
            
            
            JSONArray services = zoneObj.optJSONArray("services");
            if (services != null){
                for(int j = 0; j < services.length(); j++){
                    JSONObject service = services.optJSONObject(j);
                    if (service != null){
                        String serviceRType = service.optString("rtype", "");
                        if ("grouped_light".equalsIgnoreCase(serviceRType) == true){
                            groupedLightId = service.optString("rid", "");
                            break;
                        }
                    }
                }
            }
            
            
            // Zones without a v1 id are dropped without a log entry, unlike rooms.
            if (id.isEmpty() == false){                
                HueSource zone = new HueSource(id, name, type, HueSource.SOURCE_TYPE_ZONE);
                zone.setIdv2(idv2);
                zone.setGroupedLightId(groupedLightId);
                this.addZone(zone);
            }
        }                
    }
    
    
    /**
     * The v1 path hands this bridge to PhilipsHueApi.getScenes.
     */
    public void loadScenes(){
        if (this.supportsV2() == true){
            this.loadScenesV2();
        }
        else{
            PhilipsHueApi.getScenes(this);
        }
    }
    
    
    /**
     * Fetches all v2 scenes and leaves parsing of each entry to HueScene.fromJsonV2. Entries it
     * rejects are logged with their JSON and skipped, so one bad scene does not stop the rest.
     */
    private void loadScenesV2() {
        String scenesJson = PhilipsHueApiV2.doHttpCall("GET", this, "/clip/v2/resource/scene", null).getRawResult();
        if (scenesJson == null || scenesJson.trim().isEmpty()){
            Logger.get().log("Philips Hue", "The Philips Hue bridge (" + this.getIp() + ") does not have any scenes");
            return;
        }
        
        if (scenesJson.equalsIgnoreCase("error") == true){
            Logger.get().logError("Philips Hue", "The Philips Hue bridge (" + this.getIp() + ") cannot be parsed due to an error: " + scenesJson);
            return;
        }

        JSONObject root = new JSONObject(scenesJson);         
        JSONArray data = root.optJSONArray("data");
        // An empty data array is logged as having no scenes, the same as an empty body.
        if (data == null || data.length() == 0){
            Logger.get().log("Philips Hue", "The Philips Hue bridge (" + this.getIp() + ") does not have any scenes (2)");
            return;
        }


        for(int i = 0; i < data.length(); i++){
            JSONObject sceneObj = data.optJSONObject(i);

            if (sceneObj == null){
                continue;
            }
            
            HueScene scene = HueScene.fromJsonV2(sceneObj);
            if (scene != null){
                this.addScene(scene);
            }
            else{
                 Logger.get().logError("Philips Hue", "The Philips Hue bridge (" + this.getIp() + ") cannot process scene: " + sceneObj.toString());
            }
        }      
        
    }
    
    
    /**
     * Ignored objects come only from the v2 grouped light level resource, so a bridge without v2
     * gets none.
     */
    public void loadIgnoreObjects(){
        if (this.supportsV2() == true){
            this.loadGroupedLightLevelsV2();
        }
    }
    
    /**
     * Turns each grouped light level entry into a HueIgnoredObject and silently skips entries that
     * are not objects or that from rejects.
     */
    private void loadGroupedLightLevelsV2(){
        
        String json = PhilipsHueApiV2.doHttpCall("GET", this, "/clip/v2/resource/grouped_light_level", null).getRawResult();
        if (json == null || json.trim().isEmpty() == true){
            return;
        }
        
        if (json.equalsIgnoreCase("error") == true){
            return;
        }
        
        JSONObject root = new JSONObject(json);         
        JSONArray data = root.optJSONArray("data");
        if (data == null){
            return;
        }

        for(int i = 0; i < data.length(); i++){
            JSONObject obj = data.optJSONObject(i);

            if (obj == null){
                continue;
            }
            
            // The whole data array is passed along with the entry, so from can look at the other
            // entries while building this one.
            HueIgnoredObject ignoreObject = HueIgnoredObject.from(obj, data);
            if (ignoreObject != null){                
                this.addIgnoredObjects(ignoreObject);
            }
        }       
        
    }
    
    
}
