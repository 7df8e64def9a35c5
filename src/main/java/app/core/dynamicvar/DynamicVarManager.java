/*
 * Keeps one shared registry of dynamic variables and variable groups, split into a local map and a
 * global map keyed by category name or by a "pid_"-prefixed plugin id. The first get() builds the
 * instance and then runs the load hooks of each integration, the value manager and the SDK, while
 * entries reach the maps only through the add*ForKey methods, which all funnel into
 * addGroupForKey. replaceAllCodesWithVars expands $local{...} and $local2{...} tokens from a
 * LocalStates object, then passes the text through every global entry's format. The menu builders
 * and the lookup methods walk the same two maps, filtering by a DynamicVarCriteria or matching by
 * code or id.
 */
package app.core.dynamicvar;

import app.core.api.ApiUtils;
import app.core.objects.JsonDataStructure;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopTool;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.twitch.TwitchApi;
import app.integrations.xsplit.XSplitApi;
import app.sdk.Plugin;
import app.sdk.Sdk;
import app.section.values.ValueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

public class DynamicVarManager
{
    /**
     * Each list holds a mix of DynamicGroup and DynamicVar objects; every loop in this class
     * checks for those two types and silently skips anything else. Keys are category names such as
     * "obs" or "twitch", or plugin keys that start with "pid_", which getAllPids relies on to find
     * plugins.
     */
    HashMap<String,ArrayList<Object>> localStatesMap = new HashMap<>();
    /**
     * Global entries are the only ones applied by format(), so a variable registered only here is
     * expanded in every replaceAllCodesWithVars call, whatever LocalStates is passed.
     */
    HashMap<String,ArrayList<Object>> globalStatesMap = new HashMap<>(); 

    /**
     * Set once by get() and never cleared, so every caller shares the same two maps.
     */
    private static volatile DynamicVarManager instance;

    private DynamicVarManager()
    {

    }
    /**
     * The instance is assigned before load() runs, so any get() call made while load() is still
     * running sees a non-null instance and returns it without building or loading another.
     */
    public static DynamicVarManager get()
    {
        if (instance == null)
        {
            synchronized (DynamicVarManager.class)
            {
                if (instance == null)
                    instance = new DynamicVarManager();
            }
            if (instance != null)
            {
                // loading happens outside the constructor, once the instance is set
                instance.load();
            }
        }
        return instance;
    }

    /**
     * Calls LocalStatesManager.get() before any integration loader so that manager exists first,
     * and runs Obs.reloadDynamicVars() only after every other loader, including the SDK, has run.
     */
    private void load()
    {
        LocalStatesManager.get();

        
        Obs.loadLocalDynamicVars();
        StreamlabsOBS.loadDynamicVars();
        Photoshop.loadDynamicVars();
        Lightroom.loadDynamicVars();

        TwitchApi.loadDynamicVars();
        XSplitApi.loadDynamicVars();

        ApiUtils.loadDynamicVars();
        ValueManager.get().loadDynamicVars();
        Sdk.get().loadDynamicVars();

        Obs.reloadDynamicVars();
    }

    public boolean register (DynamicVar dynamicVar)
    {


        return false;
    }


    /**
     * Expands $local{name} tokens first, then $local2{Sub{path}} tokens, and finally applies all
     * global variables through format(). With a null localStates both token passes are skipped and
     * only the global pass runs.
     */
    public String replaceAllCodesWithVars(String retVal, LocalStates localStates)
    {
        if (retVal.contains("$local{") && localStates != null)
        {
            // Example: "A $local{x} B" with x stored as "1" gives key "$local{x}", which is looked
            // up as is and then as "x", and the text becomes "A 1 B".
            int locationLocalState = retVal.indexOf("$local{");
            while(locationLocalState > -1)
            {
                int locationEnd = retVal.indexOf("}",locationLocalState);
                if (locationEnd > -1)
                {
                    // The key keeps the whole token including its closing brace, so the replace
                    // calls below swap out the complete token.
                    String key = retVal.substring(locationLocalState, (locationEnd+1));
                    
                    String val = localStates.get(key);
                    if (val == null)
                    {
                        // fall back to the bare name without the $local{...} wrapper
                        val = localStates.get(key.replace("$local{", "").replace("}",""));
                    }
                    if (val != null)
                    {
                        // A value equal to its own token is written as "-". Only this token is
                        // replaced and the search goes on after the value, so a value that holds
                        // its own token, such as a chat message quoting "$local{TwitchMessage}",
                        // is not expanded again.
                        if (key.equalsIgnoreCase(val))
                            val = "-";
                        retVal = retVal.substring(0, locationLocalState) + val + retVal.substring(locationEnd + 1);
                        locationLocalState += val.length();
                    }
                    else
                    {
                        //local State with that name is not found
                        //just remove state so we do not output $local...}
                        retVal = retVal.replace(key, "");
                    }
                    // After a removal the search restarts at the same index rather than one past
                    // it, because the next token may now begin at that position.
                    locationLocalState = retVal.indexOf("$local{",locationLocalState);
                }
                else
                    break;
            }
        }

        // Tokens use a two-level form such as "$local2{Sub{path}}", where Sub picks the handler
        // and path is passed to it.
        if (retVal.contains("$local2{") && localStates!= null)
        {
            int locationLocalState = retVal.indexOf("$local2{");
            while(locationLocalState > -1)
            {
                // The end is found at the first "}}", so the key below stops at the first of those
                // two braces. For "$local2{Sub{path}}" the key is "$local2{Sub{path}", and the
                // default branch adds the last brace back.
                int locationEnd = retVal.indexOf("}}",locationLocalState);
                if (locationEnd > -1)
                {
                    String key = retVal.substring(locationLocalState, (locationEnd+1));
                    // For the key "$local2{Sub{path}" this yields "Sub"; it yields "" when no
                    // inner brace follows the prefix, and that case falls through to the default
                    // branch.
                    String subKey = getSubKeyFromLocal2Variable(key);

                    switch (subKey)
                    {
                        case "TwitchPollChoices":
                        {
                            String userVal = getUserValueFromLocal2(key, subKey);
                            String resultVal = TwitchApi.processLocalObject(localStates, subKey, userVal);
                            // The token is rebuilt from the sub key and user value so that the
                            // full text, including both closing braces, is replaced with the
                            // TwitchApi result.
                            String origin = "$local2{TwitchPollChoices{" + userVal + "}}";
                            retVal = retVal.replace(origin, resultVal);
                            break;
                        }
                        case "TwitchPredictionOutcomes":
                        {
                            String userVal = getUserValueFromLocal2(key, subKey);
                            String resultVal = TwitchApi.processLocalObject(localStates, subKey, userVal);
                            String origin = "$local2{TwitchPredictionOutcomes{" + userVal + "}}";
                            retVal = retVal.replace(origin, resultVal);
                            break;
                        }
                        default:
                        {
                            // For "$local2{Sub{path}" the user value is "path".
                            String userVal = getUserValueFromLocal2(key, subKey);
                            String origin = key + "}";

                            // find key
                            String resultVal = "NOT FOUND";

                                // Fetch the dataString from the current level of localStates
                            String dataString = localStates.get((key + "}").replace(userVal, ""));
                            if (dataString != null && !dataString.isBlank())
                            {
                                try 
                                {
                                    // parse the stored JSON and read the value at the user's path
                                    JsonDataStructure data = JsonDataStructure.fromJsonString(dataString);
                                    if (data != null)
                                    {
                                        resultVal = data.getFromPath(userVal);
                                    }
                                } 
                                catch (Exception e) 
                                {
                                    // A parse or path failure is only logged, and the token is
                                    // still replaced with "NOT FOUND" so raw syntax is not left in
                                    // the output.
                                    System.err.println("Error processing local plugin object: " + e.getMessage());
                                }
                            }
                            
                            retVal = retVal.replace(origin, resultVal);
                            break;
                        }
                    }
                    
                }
                else
                    break;

                // Unlike the $local loop, the search moves one past the current index, so a token
                // whose replacement left it unchanged is stepped over instead of being matched
                // again.
                locationLocalState = retVal.indexOf("$local2{",locationLocalState+1);
            }
        }

        return format(retVal);
    }
    /**
     * Runs every global DynamicGroup and DynamicVar over the text in turn, each one seeing the
     * output of the ones before it. Keys come from a HashMap, so the order between categories is
     * not fixed, and local entries are never applied here.
     */
    private String format(String retVal)
    {
        for(String key: globalStatesMap.keySet())
        {
            ArrayList<Object> globals = globalStatesMap.get(key);
            for(Object dynamicObj: globals)
            {
                if (dynamicObj instanceof DynamicGroup)
                {
                    DynamicGroup group = (DynamicGroup)dynamicObj;
                    retVal = group.format(retVal);
                }
                else if (dynamicObj instanceof DynamicVar)
                {
                    DynamicVar var = (DynamicVar)dynamicObj;
                    retVal = var.format(retVal);
                }
            }
        }
        return retVal;
    }
    /**
     * Example: key "$local2{Sub{path}" becomes "Sub{path}", then "{path}", then "path" once all
     * braces are removed. Every occurrence of the sub key is removed, not only the leading one.
     */
    private String getUserValueFromLocal2(String key, String subKey)
    {
        // strip the $local2 prefix, the sub key and all braces to leave the user value
        String result = key.replace("$local2{", "");
        result = result.replace(subKey, "");
        result = result.replace("{","");
        result = result.replace("}","");

        return result;
    }
    /**
     * Returns the text between the "$local2{" prefix and the first following "{", for example
     * "Sub" from "$local2{Sub{path}"; returns "" when there is no such brace.
     */
    private String getSubKeyFromLocal2Variable (String key)
    {
        String userValue = "";
        String subTypeRaw = key.replace("$local2{", "");

        int indx = subTypeRaw.indexOf("{");
        if (indx > -1)
        {
            // find end
            int indxEnd = subTypeRaw.indexOf("}}");
            return subTypeRaw.substring(0, indx);

        }
        return "";
    }

    /**
     * Builds the full variable picker in a fixed order: a main title, the internal-state
     * categories, the integrated-service categories, then one submenu per plugin. Each category
     * only appears if it has at least one entry that passes the criteria.
     */
    public void addMenus(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener, boolean shouldAddLocalStates, ArrayList<DynamicGroup> localEventsGroup)
    {
        createMainTitle(popup, Messages.getString("VariableMenu.title"));
        

        createSubTitle(popup, Messages.getString("VariableMenu.title_internal_states"));
        addMenuItemsForKey("audio",Messages.getString("Category.audio"),popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("button",Messages.getString("General.button"),popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("datetime",Messages.getString("DateTime.cat_main"),popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("fileflow",Messages.getString("LocalState.menu_item_fileflow"),popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("nav", Messages.getString("ActionCat.nav"), popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("system",Messages.getString("System.cat_main"),popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("utility",Messages.getString("ActionCat.utility"),popup, shouldAddLocalStates, listener, criteria);
        
        // values menu
        addMenuItemsForKey("values",Messages.getString("MainStage.title_global_states"),popup, shouldAddLocalStates, listener, criteria);

        createSubTitle(popup, Messages.getString("VariableMenu.title_integrated_services"));
        addMenuItemsForKey("lightroom",Messages.getString("Settings.option.lightroom"), popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("photoshop",Messages.getString("ActionCat.photoshop"), popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("http",Messages.getString("ActionCat.http"), popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("obs",Messages.getString("ActionCat.obs"), popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("hue",Messages.getString("ActionCat.philips_hue"),popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("script",Messages.getString("LocalState.menu_item_scripts"),popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("slobs",Messages.getString("ActionCat.slobs"),popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("timer",Messages.getString("ActionCat.timers"), popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("twitch",Messages.getString("ActionCat.twitch"), popup, shouldAddLocalStates, listener, criteria);
        addMenuItemsForKey("xsplit",Messages.getString("ActionCat.xsplit"), popup, shouldAddLocalStates, listener, criteria);
        
        // Plugin variables are refreshed here, just before the plugin section reads the maps, so
        // that menu reflects the plugins' current state.
        if (Sdk.get().hasDirtyPlugin())
            Sdk.get().updateDynamicVars();

        createSubTitle(popup, Messages.getString("VariableMenu.title_plugin_states"));
        addMenuItemsForPlugins(popup, shouldAddLocalStates, listener, criteria, localEventsGroup);
    }

    /**
     * Creates one menu per plugin key, each holding a Local and a Global submenu, and drops
     * plugins whose submenus both end up empty. The finished menus are sorted by display name,
     * case-insensitively, with null names last.
     */
    public void addMenuItemsForPlugins(ContextMenu popup,boolean shouldAddLocalStates
                                        , DynamicVar.TagOptionListener listener, DynamicVarCriteria criteria
                                        ,ArrayList<DynamicGroup> localEventsGroup)
    {
        ArrayList<Menu> menus = new ArrayList<>();

        // Includes "pid_" keys from both maps plus the owner ids of the passed local event groups.
        ArrayList<String> allPids = getAllPids(localEventsGroup);
        if (allPids == null || allPids.size() < 1)
            return;

        Collections.sort(allPids);
        for(String key: allPids)
        {
            Menu menuLocal = new Menu(Messages.getString("General.local"));
            Menu menuGlobal = new Menu(Messages.getString("General.global"));

            Plugin tmpPlugin = null;
            // The "pid_" prefix is removed to get the id the SDK knows. If no plugin is found, the
            // label falls back to "Plugin: " followed by that id.
            tmpPlugin = Sdk.get().getPluginById(key.replace("pid_", ""));
            String name = "Plugin: " + key.replace("pid_", "");
            if (tmpPlugin != null)
                name = tmpPlugin.getName();


            if (shouldAddLocalStates)
            {
                ArrayList<Object> locals = localStatesMap.get(key);
                if (locals != null && locals.size() > 0)
                {
                    for(Object dynamicObj: locals)
                    {
                        if (dynamicObj instanceof DynamicGroup)
                        {
                            DynamicGroup group = (DynamicGroup)dynamicObj;
                            Menu catMenu = new Menu(group.getName());
                            if (group.addToMenu(catMenu,listener, criteria))
                                menuLocal.getItems().add(catMenu);
                        }
                        else if (dynamicObj instanceof DynamicVar)
                        {
                            DynamicVar var = (DynamicVar)dynamicObj;
                            if (var.meetsCriteria(criteria))
                                menuLocal.getItems().add(var.getMenuItem(listener));
                        }
                    }
                }
                if (localEventsGroup != null)
                {
                    for(DynamicGroup grp: localEventsGroup)
                    {
                        // Event groups are matched to this plugin by owner name against the
                        // display name chosen above, ignoring case, not by the pid key.
                        if (grp.getPluginOwner().equalsIgnoreCase(name))
                        {
                            Menu catMenu = new Menu(grp.getName());
                            if (grp.addToMenu(catMenu,listener, criteria))
                                menuLocal.getItems().add(catMenu);
                        }
                    }
                }
                    
            }

            
            // Global entries are added even when shouldAddLocalStates is false, so a plugin with
            // only global entries still gets a menu.
            ArrayList<Object> globals = globalStatesMap.get(key);
            if (globals != null && globals.size() > 0)
            {
                for(Object dynamicObj: globals)
                {
                    if (dynamicObj instanceof DynamicGroup)
                    {
                        DynamicGroup group = (DynamicGroup)dynamicObj;
                        Menu catMenu = new Menu(group.getName());
                        if (group.addToMenu(catMenu,listener, criteria))
                            menuGlobal.getItems().add(catMenu);
                    }
                    else if (dynamicObj instanceof DynamicVar)
                    {
                        DynamicVar var = (DynamicVar)dynamicObj;
                        if (var.meetsCriteria(criteria))
                            menuGlobal.getItems().add(var.getMenuItem(listener));
                    }
                }
            }

            if (menuLocal.getItems().size() > 0 || menuGlobal.getItems().size() > 0)
            {
                Menu menu = new Menu(name);
                if (menuLocal.getItems().size() > 0)
                    menu.getItems().add(menuLocal);
                if (menuGlobal.getItems().size() > 0)
                    menu.getItems().add(menuGlobal);
                menus.add(menu);
            }
        }

        // The key list is sorted earlier only for a stable build order; this sort by visible text
        // decides the order the user sees.
        menus.sort(Comparator.comparing(MenuItem::getText, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        popup.getItems().addAll(menus);
    }
    /**
     * Collects unique plugin keys in order of first appearance: global map keys, then local map
     * keys, then event group owner ids. The owner ids are not checked for the "pid_" prefix. Never
     * returns null; with nothing found the list is empty.
     */
    private ArrayList<String> getAllPids(ArrayList<DynamicGroup> localEventsGroup)
    {
        ArrayList<String> result =new ArrayList<>();
        for(String key: globalStatesMap.keySet())
        {
            if (key.startsWith("pid_"))
                if (!result.contains(key))
                    result.add(key);
        }
        for(String key: localStatesMap.keySet())
        {
            if (key.startsWith("pid_"))
                if (!result.contains(key))
                    result.add(key);
        }
        if (localEventsGroup != null)
        {
            for(DynamicGroup grp: localEventsGroup)
            {
                if (!result.contains(grp.getPluginOwnerId()))
                    result.add(grp.getPluginOwnerId());
            }
            return result;
        }
        else
            return result;

    }
    /**
     * Adds one category submenu for a single map key, with Local before Global. Nothing is added
     * to the popup when neither part has an entry that passes the criteria, which keeps empty
     * categories out of the picker.
     */
    public void addMenuItemsForKey(String key, String name, ContextMenu popup, boolean shouldAddLocalStates
                                    , DynamicVar.TagOptionListener listener, DynamicVarCriteria criteria)
    {
        Menu menuLocal = new Menu(Messages.getString("General.local"));
        Menu menuGlobal = new Menu(Messages.getString("General.global"));

        // When local states are excluded, only the Global submenu can be filled for this key.
        if (shouldAddLocalStates)
        {
            ArrayList<Object> locals = localStatesMap.get(key);
            if (locals != null && locals.size() > 0)
            {
                for(Object dynamicObj: locals)
                {
                    if (dynamicObj instanceof DynamicGroup)
                    {
                        DynamicGroup group = (DynamicGroup)dynamicObj;
                        Menu catMenu = new Menu(group.getName());
                        if (group.addToMenu(catMenu,listener, criteria))
                            menuLocal.getItems().add(catMenu);
                    }
                    else if (dynamicObj instanceof DynamicVar)
                    {
                        DynamicVar var = (DynamicVar)dynamicObj;
                        if (var.meetsCriteria(criteria))
                            menuLocal.getItems().add(var.getMenuItem(listener));
                    }
                }
            }
        }
        ArrayList<Object> globals = globalStatesMap.get(key);
        if (globals != null && globals.size() > 0)
        {
            for(Object dynamicObj: globals)
            {
                if (dynamicObj instanceof DynamicGroup)
                {
                    DynamicGroup group = (DynamicGroup)dynamicObj;
                    Menu catMenu = new Menu(group.getName());
                    if (group.addToMenu(catMenu,listener, criteria))
                        menuGlobal.getItems().add(catMenu);
                }
                else if (dynamicObj instanceof DynamicVar)
                {
                    DynamicVar var = (DynamicVar)dynamicObj;
                    if (var.meetsCriteria(criteria))
                        menuGlobal.getItems().add(var.getMenuItem(listener));
                }
            }
        }

        
        if (menuLocal.getItems().size() > 0 || menuGlobal.getItems().size() > 0)
        {
            Menu menu = new Menu(name);
            if (menuLocal.getItems().size() > 0)
                menu.getItems().add(menuLocal);
            if (menuGlobal.getItems().size() > 0)
                menu.getItems().add(menuGlobal);
            popup.getItems().add(menu);
        }
    }

    /**
     * A disabled item works as a non-clickable section heading inside the popup, styled through
     * the "getStateMenuSubTitle" CSS class.
     */
    private void createSubTitle(ContextMenu popup, String name)
    {
        MenuItem menuItem = new MenuItem();
        menuItem.setText(name);
        menuItem.setDisable(true);
        menuItem.getStyleClass().add("getStateMenuSubTitle");
        popup.getItems().add(menuItem);
    }
    /**
     * Same as createSubTitle, but the text is upper-cased and the item carries the
     * "pgetStateMenuMainTitle" style class.
     */
    private void createMainTitle(ContextMenu popup, String name)
    {
        MenuItem menuItem = new MenuItem();
        menuItem.setText(name.toUpperCase());
        menuItem.setDisable(true);
        menuItem.getStyleClass().add("pgetStateMenuMainTitle");
        popup.getItems().add(menuItem);
    }

    /**
     * Lists every local map key, including plugin keys, as its own submenu under one group menu.
     * Keys come in HashMap order, keys with no matching entries are left out, but the group menu
     * itself is added even if it ends up empty.
     */
    public void getMenuLocalStatesAndValues(DynamicVarCriteria criteria, ContextMenu popup
                                            , DynamicVar.TagOptionListener listener )
    {
        Menu menuLocalStates = new Menu(Messages.getString("LocalStates.menu_group_name"));

        for (String key : localStatesMap.keySet()) 
        {
            Menu keyMenu = new Menu(key);
            ArrayList<Object> items = localStatesMap.get(key);

            for (Object obj : items) 
            {
                if (obj instanceof DynamicGroup) 
                {
                    DynamicGroup group = (DynamicGroup)obj;
                    Menu catMenu = new Menu(group.getName());
                    if (group.addToMenu(catMenu,listener, criteria))
                        keyMenu.getItems().add(catMenu);
                } 
                else if (obj instanceof DynamicVar) 
                {
                    DynamicVar var = (DynamicVar)obj;
                    if (var.meetsCriteria(criteria))
                        keyMenu.getItems().add(var.getMenuItem(listener));
                }
            }
            if (keyMenu.getItems().size() > 0)
                menuLocalStates.getItems().add(keyMenu);
        }
        
        popup.getItems().add(menuLocalStates);
    }
    public void getMenuValues(DynamicVarCriteria cirteria, ContextMenu popup
                                            , DynamicVar.TagOptionListener listener )
    {

    }

    /**
     * Builds one menu per plugin from global entries only, because getAllPids is given null and
     * local entries are never read. Each plugin menu is added even when no entry passes the
     * criteria.
     */
    public void getMenuPluginStates(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener)
    {
        ArrayList<Menu> menus = new ArrayList<>();

        ArrayList<String> allPids = getAllPids(null);
        if (allPids == null || allPids.size() < 1)
            return;

        Collections.sort(allPids);
        for(String key: allPids)
        {
            Plugin tmpPlugin = null;
            tmpPlugin = Sdk.get().getPluginById(key.replace("pid_", ""));
            String name = "Plugin: " + key.replace("pid_", "");
            if (tmpPlugin != null)
                name = tmpPlugin.getName();


            Menu pluginMenu = new Menu(name);
            menus.add(pluginMenu);
            
            ArrayList<Object> globals = globalStatesMap.get(key);
            if (globals != null && globals.size() > 0)
            {
                for(Object dynamicObj: globals)
                {
                    if (dynamicObj instanceof DynamicGroup)
                    {
                        DynamicGroup group = (DynamicGroup)dynamicObj;
                        Menu catMenu = new Menu(group.getName());
                        if (group.addToMenu(catMenu,listener, criteria))
                            pluginMenu.getItems().add(catMenu);
                    }
                    else if (dynamicObj instanceof DynamicVar)
                    {
                        DynamicVar var = (DynamicVar)dynamicObj;
                        if (var.meetsCriteria(criteria))
                            pluginMenu.getItems().add(var.getMenuItem(listener));
                    }
                }
            }
        }

        menus.sort(Comparator.comparing(MenuItem::getText, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        popup.getItems().addAll(menus);
    }
    

    public void getMenuCustom(ContextMenu popup, DynamicVar.TagOptionListener listener, DynamicVar var)
    {
        popup.getItems().add(var.getMenuItem(listener));
    }

    /**
     * Builds a disabled, upper-cased heading item like createMainTitle but returns it without a
     * style class instead of adding it to a popup.
     */
    private MenuItem createTitleMenuItem(String name)
    {
        MenuItem menuItem = new MenuItem();
        menuItem.setText(name.toUpperCase());
        menuItem.setDisable(true);
        return menuItem;
    }

    /**
     * Adds the root's child groups first and its direct variables after them, each group only when
     * addToMenu reports that it added something.
     */
    private void addGroupToMenu(DynamicVarCriteria criteria, ContextMenu popup
                ,DynamicGroup root, DynamicVar.TagOptionListener listener)
    {
        for (DynamicGroup group: root.getDynamicGroups())
        {
            Menu catMenu = new Menu(group.getName());
            if (group.addToMenu(catMenu,listener, criteria))
                popup.getItems().add(catMenu);
        }
        for (DynamicVar var : root.getDynamicVars())
        {
            if (var.meetsCriteria(criteria))
            {
                popup.getItems().add(var.getMenuItem(listener));
            }
        }
    }
    


    /**
     * Searches every local entry before any global one and returns the first match, comparing
     * codes without regard to case and delegating to each group's own search. Returns null when no
     * entry matches.
     */
    public DynamicVar getDynamicVarByCode(String dynamicVarCode)
    {
        for (String key : localStatesMap.keySet()) 
        {
            ArrayList<Object> items = localStatesMap.get(key);
            for (Object obj : items) 
            {
                if (obj instanceof DynamicGroup) 
                {
                    DynamicGroup group = (DynamicGroup)obj;
                    DynamicVar tmpVar = group.findDynamicVarByCode(dynamicVarCode);
                    if (tmpVar != null)
                        return tmpVar;
                } 
                else if (obj instanceof DynamicVar) 
                {
                    DynamicVar var = (DynamicVar)obj;
                    if (var.getCode().equalsIgnoreCase(dynamicVarCode))
                        return var;
                }
            }
        }
        
        for (String key : globalStatesMap.keySet()) 
        {
            ArrayList<Object> items = globalStatesMap.get(key);
            for (Object obj : items) 
            {
                if (obj instanceof DynamicGroup) 
                {
                    DynamicGroup group = (DynamicGroup)obj;
                    DynamicVar tmpVar = group.findDynamicVarByCode(dynamicVarCode);
                    if (tmpVar != null)
                        return tmpVar;
                } 
                else if (obj instanceof DynamicVar) 
                {
                    DynamicVar var = (DynamicVar)obj;
                    if (var.getCode().equalsIgnoreCase(dynamicVarCode))
                        return var;
                }
            }
        }
        
        return null;
    }

    /**
     * Only PhotoshopTool has a known collection, and the static toolsList itself is what gets
     * returned. Any other class gets a new empty list.
     */
    public ArrayList<?> getCollectionFrom(Class<?> cls)
    {
        if (cls == PhotoshopTool.class)
        {
            return PhotoshopTool.toolsList;
        }
        return new ArrayList<Object>();
    }
    /**
     * Turns a stored string back into a PhotoshopTool by name when that class is asked for. In
     * every other case, including an unknown tool name, the input string is returned unchanged.
     */
    public Object getObjectFrom (Class<?> cls, String value)
    {
        if (cls == PhotoshopTool.class)
        {
            PhotoshopTool object = PhotoshopTool.getToolByName(value);
            if (object != null)
            {
                return object;
            }
        }
        return value;
    }
    public DynamicVar getDynamicVarById(String varId)
    {
        // The button-state variable is checked before the maps, so it wins over any registered
        // variable with the same id.
        if (varId.equalsIgnoreCase(DynamicVar.ButtonStateVar.getId()))
        {
            return DynamicVar.ButtonStateVar;
        }
        // The search order matches getDynamicVarByCode: local before global, first match wins, ids
        // compared without regard to case, and null when none match.
        for (String key : localStatesMap.keySet()) 
        {
            ArrayList<Object> items = localStatesMap.get(key);
            for (Object obj : items) 
            {
                if (obj instanceof DynamicGroup) 
                {
                    DynamicGroup group = (DynamicGroup)obj;
                    DynamicVar tmpVar = group.findDynamicVarById(varId);
                    if (tmpVar != null)
                        return tmpVar;
                } 
                else if (obj instanceof DynamicVar) 
                {
                    DynamicVar var = (DynamicVar)obj;
                    if (var.getId().equalsIgnoreCase(varId))
                        return var;
                }
            }
        }
        
        for (String key : globalStatesMap.keySet()) 
        {
            ArrayList<Object> items = globalStatesMap.get(key);
            for (Object obj : items) 
            {
                if (obj instanceof DynamicGroup) 
                {
                    DynamicGroup group = (DynamicGroup)obj;
                    DynamicVar tmpVar = group.findDynamicVarById(varId);
                    if (tmpVar != null)
                        return tmpVar;
                } 
                else if (obj instanceof DynamicVar) 
                {
                    DynamicVar var = (DynamicVar)obj;
                    if (var.getId().equalsIgnoreCase(varId))
                        return var;
                }
            }
        }
        
        return null;
    }

    @Deprecated
    public DynamicGroup getLocalStatesRoot()
    {
        // Wraps each local key in a group named after that key and nests all of them under one
        // "Local States" group. The result is built fresh on each call, so changes to it never
        // reach localStatesMap.
        DynamicGroup tmpGroup = new DynamicGroup("Local States");
        
        for (String key : localStatesMap.keySet())
        {
            DynamicGroup mainGroup = new DynamicGroup(key);
            ArrayList<Object> items = localStatesMap.get(key);

            for (Object obj : items) 
            {
                if (obj instanceof DynamicGroup) 
                {
                    DynamicGroup group = (DynamicGroup)obj;
                    mainGroup.add(group);
                } 
                else if (obj instanceof DynamicVar) 
                {
                    DynamicVar var = (DynamicVar)obj;
                    mainGroup.add(var);
                }
            }
            tmpGroup.add(mainGroup);
        }
        return tmpGroup;
    }

    /**
     * All four add methods share addGroupForKey and differ only in the map they write to and the
     * declared type of the object.
     */
    public void addGlobalGroupForKey(String key, DynamicGroup group, boolean forceUpdate)
    {
        addGroupForKey(globalStatesMap, key, group, forceUpdate);
    }
    public void addLocalGroupForKey(String key, DynamicGroup group, boolean forceUpdate)
    {
        addGroupForKey(localStatesMap, key, group, forceUpdate);
    }
    public void addGlobalVarForKey(String key, DynamicVar dynamicVar, boolean forceUpdate)
    {
        addGroupForKey(globalStatesMap, key, dynamicVar, forceUpdate);
    }
    public void addLocalVarForKey(String key, DynamicVar dynamicVar, boolean forceUpdate)
    {
        addGroupForKey(localStatesMap, key, dynamicVar, forceUpdate);
    }

    /**
     * Two objects count as the same entry when they are the same kind and their names match
     * ignoring case. A group and a variable with the same name are always treated as different.
     */
    private boolean isSameDynamicObject(Object a, Object b)
    {
        if ( a instanceof DynamicGroup && b instanceof DynamicGroup)
        {
            DynamicGroup aGroup =(DynamicGroup)a;
            DynamicGroup bGroup =(DynamicGroup)b;
            if (aGroup.getName().equalsIgnoreCase(bGroup.getName()))
                return true;
            else
                return false;
        }
        else if ( a instanceof DynamicVar && b instanceof DynamicVar)
        {
            DynamicVar aVar =(DynamicVar)a;
            DynamicVar bVar =(DynamicVar)b;
            if (aVar.getName().equalsIgnoreCase(bVar.getName()))
                return true;
            else
                return false;
        }
        else
            return false;
    }
    /**
     * Adds an object to the list under the given key, creating the list when the key is new. When
     * an entry with the same name already exists, the call does nothing unless forceUpdate is set,
     * in which case the old entry is removed and the new one is appended.
     */
    private void addGroupForKey(HashMap<String,ArrayList<Object>> map
        , String key, Object group, boolean forceUpdate) 
    {
        ArrayList<Object> groups = map.get(key);
        if (groups == null)
            groups = new ArrayList<>();
        
        Iterator<Object> it = groups.iterator();
        while (it.hasNext()) 
        {
            Object obj = it.next();
            if (isSameDynamicObject(obj, group))
            {
                // Without forceUpdate the existing entry is kept and the new one is discarded.
                // This return can only happen for a list that already exists in the map, because a
                // newly created list is empty.
                if (!forceUpdate)
                    return;
                it.remove();
                // Only the first matching entry is removed, and the replacement goes to the end of
                // the list, so a forced update changes where the entry appears in menus.
                break;
            }
        }
        
        groups.add(group);
        // The put is needed for a key seen for the first time; for an existing key it stores the
        // same list again.
        map.put(key, groups);
    }
}
