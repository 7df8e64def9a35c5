/*
 * A numbered, named list of actions that can be written to JSON and rebuilt from it through
 * ActionFactory. The other methods walk the action list to find called templates, images used by
 * visual actions, and references to values or flows, mostly by delegating to Tools. makeUnique and
 * getAllSubFlows look templates up in TemplateManager, so their results depend on its current
 * contents.
 */
package app.section.flows;

import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.objects.FindResult;
import app.section.values.model.Value;
import app.utils.ExportTools;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowTemplate {
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_FLOW = "flow";
    /**
     * Stays -1 when createFromJson finds no id in the JSON.
     */
    private int id = -1;
    private String name;
    /**
     * getFlow and setFlow pass this list itself, so changes made by callers show up here.
     */
    private ArrayList<BaseAction> flow = new ArrayList<BaseAction>();

    public FlowTemplate() {
        super();
    }

    public FlowTemplate(int id, String name, ArrayList<BaseAction> flow) {
        this.id = id;
        this.name = name;
        this.flow = flow;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Missing keys leave the defaults: id -1, a null name and an empty action list. Each action
     * element is turned back into a string and parsed by ActionFactory.
     */
    public static FlowTemplate createFromJson(JSONObject json) {
        FlowTemplate val = new FlowTemplate();
        if (json.has(KEY_ID)) {
            val.setId(json.getInt(KEY_ID));
        }
        if (json.has(KEY_NAME)) {
            val.setName(json.getString(KEY_NAME));
        }

        if (json.has(KEY_FLOW)) {
            JSONArray array = json.getJSONArray(KEY_FLOW);

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    BaseAction action = ActionFactory.getActionFromJsonString(array.getJSONObject(i).toString());
                    val.addActionToFlow(action);
                }
            } else {
                return val;
            }
        } else
            return val;
        return val;
    }

    private void addActionToFlow(BaseAction action) {
        flow.add(action);
    }

    /**
     * Writes the same three keys that createFromJson reads, with each action serialized by its own
     * toJson.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        result.put(KEY_ID, id);
        result.put(KEY_NAME, name);
        JSONArray array = new JSONArray();

        for (BaseAction action : flow) {
            array.put(action.toJson());
        }
        result.put(KEY_FLOW, array);
        return result;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<BaseAction> getFlow() {
        return flow;
    }

    public void setFlow(ArrayList<BaseAction> flow) {
        this.flow = flow;
    }

    /**
     * Collects, depth first into the caller's list, every template reached through
     * ExecuteFlowTemplateAction. An id already in the list is not added or visited again, which
     * also ends cycles. For example, if A calls B and B calls A, starting from A with an empty
     * list gives B and then A, and the walk stops when A finds B already present.
     */
    public void getAllSubFlows(ArrayList<FlowTemplate> flows) {
        for (BaseAction action : flow) {
            if (action instanceof ExecuteFlowTemplateAction) {
                boolean isNew = true;
                for (FlowTemplate tempFlow : flows) {
                    if (((ExecuteFlowTemplateAction) action).getFlowId() == tempFlow.getId()) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction) action).getFlowId());
                    if (newFlow != null) {
                        flows.add(newFlow);
                        newFlow.getAllSubFlows(flows);
                    }
                }
            }
        }
    }

    public boolean changeValueReferences(String oldValueName, String newValueName) {
        return Tools.changeValueReference(flow, oldValueName, newValueName);
    }

    public boolean changeFlowReferences(String oldValueName, String newValueName) {
        return Tools.changeFlowReference(flow, oldValueName, newValueName);
    }

    public boolean changeExternalReferences(String oldFileName, String newFilePath) {
        return Tools.changeExternalFile(flow, oldFileName, newFilePath);
    }

    public boolean changeFlowIds(Integer key, Integer value) {
        return Tools.changeFlowId(flow, key, value);
    }

    /**
     * Compares the filename of each ChangeButtonVisualsAction case-insensitively and returns true
     * on the first match.
     */
    public boolean isImageInUse(String filename) {
        for (BaseAction action : flow) {
            if (action instanceof ChangeButtonVisualsAction) {
                String img = ((ChangeButtonVisualsAction) action).getFilename();
                if (img.equalsIgnoreCase(filename))
                    return true;
            }
        }
        return false;
    }

    /**
     * Each result from Tools is stamped with this template's id, both as a number and as a string.
     */
    public ArrayList<FindResult> findValueReferences(Value value) {
        ArrayList<FindResult> result = new ArrayList<FindResult>();
        result.addAll(Tools.findValueReferences(value, flow, 2, name, -1, -1));
        for (FindResult r : result) {
            r.setEntityId(id);
            r.setEntityIdString("" + id);
        }
        return result;
    }

    public ArrayList<FindResult> findFlowReferences(FlowTemplate value) {
        ArrayList<FindResult> result = new ArrayList<FindResult>();
        result.addAll(Tools.findFlowReferences(value, flow, 2, name, -1, -1));
        for (FindResult r : result) {
            r.setEntityId(id);
            r.setEntityIdString("" + id);
        }
        return result;
    }

    /**
     * Raises the id in steps of 10 until no registered flow has it, so id 5, with 5 and 15 taken,
     * becomes 25. A template already registered under its own id therefore always moves. The name
     * then tries "copy 1", "copy 2" and so on until it is free, and this object is changed in
     * place.
     */
    public int makeUnique() {
        int newId = id;

        while (TemplateManager.get().getFlowById(newId) != null) {
            newId += 10;
        }

        String newName = name;
        int cnt = 0;
        while (TemplateManager.get().hasTemplateWithName(newName)) {
            cnt++;
            newName = name + " copy " + cnt;
        }
        this.id = newId;
        this.name = newName;

        return id;
    }

    /**
     * Gathers the image files that the actions use, through ExportTools.
     */
    public ArrayList<File> getImageFiles() {
        ArrayList<File> result = new ArrayList<File>();
        ExportTools.addActionInternalImages(result, getFlow());
        return result;
    }

}
