/*
 * Describes a state: its id, display name, text or choice type, replacement code, options in three
 * list formats, group and plugin name. Each constructor fills a different set of these fields and
 * records which constructor was used in debugCode, which is read only by toString(). addOption,
 * addOptions and setType return this, so calls can be chained.
 */
package app.core.states;

import app.core.objects.IntStringPair;
import app.core.objects.TranslatableIntStringPair;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds a state's id and its human readable name, along with its type, options and group.
 */
public class StateInfo {
    
    public static final int STATE_TYPE_CHOICE = 0;
    public static final int STATE_TYPE_TEXT = 1;

    public String id;
    public String prettyName;
    /**
     * Three option formats: plain strings, IntStringPair and TranslatableIntStringPair. Each
     * constructor sets at most one of them, and the others stay as empty lists.
     */
    public ArrayList<String> options = new ArrayList<>();
    public ArrayList<IntStringPair> optionsV2 = new ArrayList<>();
    public ArrayList<TranslatableIntStringPair> optionsV3 = new ArrayList<>();

    public int type = STATE_TYPE_TEXT;
    public String code;
    public String group = "";

    public String pluginName = "";
    
    /**
     * Numbered 0 to 6 in the order the constructors appear below.
     */
    private int debugCode = -1; // tells which constructor created this instance

    /**
     * The name "Unknown State" is what makes isUnknownState() return true for an instance built
     * this way.
     */
    public StateInfo() {
        this.id = "0";
        this.prettyName = "Unknown State";    
        debugCode = 0;
    }

    public StateInfo(String id, String prettyName) {
        this.id = id;
        this.prettyName = prettyName;    
        debugCode = 1;
    }

    public StateInfo(String id, String prettyName, String replacementString) {
        this.id = id;
        this.prettyName = prettyName;  
        this.code = replacementString;      
        this.type = STATE_TYPE_TEXT;
        debugCode = 2;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes by the caller show up here.
     * The same holds for the other list constructors and the setters below.
     */
    public StateInfo(String id, String prettyName, ArrayList<String> options) {
        this.id = id;
        this.prettyName = prettyName; 
        this.options = options;
        this.type = STATE_TYPE_CHOICE;   
        debugCode = 3;
    }

    public StateInfo(String id, String prettyName, String replacementString, ArrayList<String> options) {
        this.id = id;
        this.prettyName = prettyName; 
        this.code = replacementString;
        this.options = options;
        this.type = STATE_TYPE_CHOICE;   
        debugCode = 4;
    }

    public StateInfo(String id, String prettyName, String replacementString, ArrayList<IntStringPair> options, int type) {
        this.id = id;
        this.prettyName = prettyName; 
        this.code = replacementString;
        this.optionsV2 = options;
        // Fills optionsV2 and sets the state type to choice.
        this.type = STATE_TYPE_CHOICE;   
        debugCode = 5;
    }

    /**
     * The options parameter comes first here because, after generic erasure, this constructor
     * would otherwise clash with the (String, String, String, ArrayList<String>) constructor
     * above.
     */
    public StateInfo(ArrayList<TranslatableIntStringPair> options, String id, String prettyName, String replacementString) {
        this.id = id;
        this.prettyName = prettyName; 
        this.code = replacementString;
        this.optionsV3 = options;
        this.type = STATE_TYPE_CHOICE;   
        debugCode = 6;
    }

    public StateInfo addOption(String option) {
        // Adds only to the plain string list. optionsV2 and optionsV3 are left unchanged.
        options.add(option);
        return this;
    }

    public StateInfo addOptions(String... options) {
        this.options.addAll(Arrays.asList(options));
        return this;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isUnknownState() {
        // The comparison ignores case and applies to any state given this name, not only
        // default-constructed ones. It throws if prettyName is null.
        return prettyName.equalsIgnoreCase("Unknown State");
    }

    @Override
    public String toString() {

        // Lists only the plain string options. For example, options ["A", "B"] give "( options: A,
        // B, ) ". A null list keeps the "no options set" text.
        String optionsString = "( no options set... ) ";
        if (options != null) {

            if (options.size() > 0) {
                optionsString = "( options: ";
                for(String option: options) {
                    optionsString += option + ", ";
                }
                optionsString += ") ";
            } else {
                optionsString = "( options set is empty ) ";
            }

        }

        return "( id = " + id + " ) (" + 
                " debug = " + debugCode + " ) (" + 
                " code = " + code + " ) (" + 
                " name = " + prettyName + " ) (" + 
                " group = " + group + " ) (" + 
                " plugin = " + pluginName + " ) (" + 
                " type = " + type + " ) " + 
                optionsString;
    }

    /**
     * Sets the group name of this state.
     */
    public void setGroup(String groupName) {
        this.group = groupName;
    }

    /**
     * Returns the state group name or null/empty string
     */
    public String getGroup() {
        // group starts as "" and becomes null only through setGroup(null).
        return group;
    }

    /**
     * Returns STATE_TYPE_CHOICE or STATE_TYPE_TEXT
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the state type. <br>
     * STATE_TYPE_TEXT (default) or STATE_TYPE_CHOICE
     */
    public StateInfo setType(int type) {
        this.type = type;
        return this;
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    public ArrayList<IntStringPair> getOptionsV2() {
        return optionsV2;
    }

    public void setOptionsV2(ArrayList<IntStringPair> optionsV2) {
        this.optionsV2 = optionsV2;
    }

    public ArrayList<TranslatableIntStringPair> getOptionsV3() {
        return optionsV3;
    }

    public void setOptionsV3(ArrayList<TranslatableIntStringPair> optionsV3) {
        this.optionsV3 = optionsV3;
    }

}
