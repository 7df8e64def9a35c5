/*
 * Holds one scene's id, name and list of XSplitSource objects, and converts it between three
 * forms. These are a raw string split on (tp1) and (tp3), the JSON objects in scene messages read
 * by fromJson, and the scene's own stored JSON written by toJsonString and read back by
 * fromJsonString. The stored form keeps each source as its toRawString text and rebuilds it
 * through the XSplitSource string constructor.
 */
package app.integrations.xsplit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XSplitScene
{
    public static final String SEPARATOR_REGEX = "\\(tp1\\)";
    public static final String ID = "ID";
    public static final String NAME = "NAME";
    public static final String SOURCES = "SOURCES";

    private String id;
    private String name;

    private ArrayList<XSplitSource> sources = new ArrayList<>();

    public XSplitScene(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Example: "Main(tp1)5(tp1)a(tp3)b" gives the name Main, the id 5 and two sources built from a
     * and b. An empty string keeps the defaults "scene" and "-1" with no sources.
     */
    public XSplitScene(String rawScene)
    {
        name = "scene";
        id = "-1";

        sources.clear();

        if(!rawScene.isEmpty())
        {
            String[] rawSceneTokens = rawScene.split(SEPARATOR_REGEX);

            if(rawSceneTokens.length > 0)
            {
                name = rawSceneTokens[0];
                if(rawSceneTokens.length > 1)
                {
                    id = rawSceneTokens[1];
                }

                if(rawSceneTokens.length > 2)
                {
                    String resourcesRaw = rawSceneTokens[2];

                    if(!resourcesRaw.trim().isEmpty())
                    {
                        String[] rawsources = resourcesRaw.split("\\(tp3\\)");

                        for(String rawsource : rawsources)
                        {
                            XSplitSource newSource = new XSplitSource(rawsource);

                            sources.add(newSource);
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing id falls back to -1 and a missing name to Unknown Scene. Sources are read from the
     * lowercase sources key, unlike the uppercase keys that toJsonString writes.
     */
    public static XSplitScene fromJson(JSONObject json)
    {
        XSplitScene scene = new XSplitScene(json.optString("id", "-1"),
                json.optString("name", "Unknown Scene")
                );


        if(json.has("sources"))
        {
            JSONArray sources = json.getJSONArray("sources");

            for(int i = 0; i < sources.length(); i ++)
            {
                XSplitSource source = XSplitSource.fromJson(sources.getJSONObject(i));

                scene.addSource(source);
            }
        }

        return scene;
    }

    private void addSource(XSplitSource source)
    {
        sources.add(source);
    }

    @Override
    public String toString()
    {
        return name;
    }

    public String toJsonString()
    {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(ID, id);
        jsonObject.put(NAME, name);
        jsonObject.put(SOURCES, getSourcesArray());

        return jsonObject.toString();
    }

    private JSONArray getSourcesArray()
    {
        JSONArray array = new JSONArray();

        for(XSplitSource source : sources)
        {
            array.put(source.toRawString());
        }

        return array;
    }

    /**
     * A field is replaced only when its key is present, so absent keys keep their current values.
     * If parsing fails partway, fields already set keep their new values and the rest are left
     * untouched.
     */
    public void fromJsonString(String jsonString)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);

            if(jsonObject.has(ID))
            {
                id = jsonObject.getString(ID);
            }

            if(jsonObject.has(NAME))
            {
                name = jsonObject.getString(NAME);
            }

            if(jsonObject.has(SOURCES))
            {
                sources.clear();

                JSONArray rawSources = jsonObject.getJSONArray(SOURCES);

                for(Object rawsource : rawSources)
                {
                    XSplitSource source = new XSplitSource((String) rawsource);

                    sources.add(source);
                }
            }
        }
        catch(JSONException e)
        {
            return;
        }
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the live list, so changes made by callers alter this scene.
     */
    public ArrayList<XSplitSource> getSources()
    {
        return sources;
    }

    /**
     * Compares ids case-insensitively and returns the first match, or null when no source matches.
     */
    public XSplitSource getSourceById(String sourceId)
    {
        for(XSplitSource source : sources)
        {
            if(source.getId().equalsIgnoreCase(sourceId))
            {
                return source;
            }
        }

        return null;
    }
}
