/*
 * Base class for every image adjustment. Each subclass keeps its settings as key/value pairs in
 * one map, draws itself onto an image in apply and builds its editing controls in getLine. The map
 * and the type string are the only state persisted: toJson writes them out, and the static
 * fromJson picks the subclass by type, lets its constructor set defaults and then overwrites them
 * with the stored values. Controls change the map through setData and report through the listener;
 * models loaded from JSON have no listener until setListener is called.
 */
package app.upgrades.model.adjustments;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * The model for the image adjustments.
 * This model can be converted to and from JSON.
 */
public abstract class ImageAdjustmentModel {
    // system
    public static final String KEY_TYPE = "KEY_TYPE";
    /**
     * The default -1 and the placeholder name stay until setId and setName are called; toJson
     * writes neither of them.
     */
    private int id = -1;
    private String name = "Unknown adjustment";

    /**
     * Subclass constructors overwrite this with their TYPE constant, which fromJson uses to find
     * the subclass again.
     */
    protected String type = "IMAGE_ADJUSTMENT_BASE";
    /**
     * Subclasses read values back with (int) and (String) casts, so each key must hold the type
     * its subclass expects.
     */
    private HashMap<String, Object> data = new HashMap<>();

    protected OnImageAdjustmentListener listener;

    public void setListener(OnImageAdjustmentListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses draw into img in place; in the subclasses here, original supplies only the width
     * and height to process.
     */
    public abstract void apply(WritableImage img, Image original);

    public abstract VBox getLine();

    // -------------
    // SYSTEM
    // -------------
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

    // -------------
    // DATA / INFO
    // -------------
    public Object getData(String key) {
        return data.get(key);
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter the model and its
     * serialised form.
     */
    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(String key, Object val) {
        data.put(key, val);
    }

    // -------------
    // JSON
    // -------------
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // The type is written first. Because data is copied in afterwards, a KEY_TYPE entry
        // already in data replaces it, and every model loaded by fromJson has such an entry.
        jsonObject.put(KEY_TYPE, type);

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }

        return jsonObject;
    }

    /**
     * Adds every JSON key to the map. This replaces defaults under the same keys and also keeps
     * keys the subclass never set, including KEY_TYPE itself.
     */
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);

        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = iterator.next();

            Object val = jsonObject.get(key);

            data.put(key, val);
        }
    }

    /**
     * The type string selects the subclass. An unknown or missing type leaves model null, and null
     * is returned without reading the rest of the JSON.
     */
    public static ImageAdjustmentModel fromJson(JSONObject json) {
        ImageAdjustmentModel model = null;

        String type = json.optString(KEY_TYPE);

        switch (type) {
            case "IMAGE_ADJUSTMENT_GLOW" -> {
                model = new ImageAdjustmentGlow(null);
            }
            case "IMAGE_ADJUSTMENT_BLUR" -> {
                model = new ImageAdjustmentBlur(null);
            }
            case "IMAGE_ADJUSTMENT_STROKE" -> {
                model = new ImageAdjustmentStroke(null);
            }
            case "IMAGE_ADJUSTMENT_DROP_SHADOW" -> {
                model = new ImageAdjustmentDropShadow(null);
            }
            case "IMAGE_ADJUSTMENT_COLOR_OVERLAY" -> {
                model = new ImageAdjustmentColorOverlay(null);
            }
            case ImageAdjustmentOffset.TYPE -> {
                model = new ImageAdjustmentOffset(null);
            }
            case "IMAGE_ADJUSTMENT_REPLACE_COLOR" -> {
                model = new ImageAdjustmentReplaceColor(null);
            }
            case ImageAdjustmentHueShift.TYPE -> {
                model = new ImageAdjustmentHueShift(null);
            }
            case "IMAGE_ADJUSTMENT_TEXT_LAYER" -> {
                model = new ImageAdjustmentTextLayer(null);
            }
            case "IMAGE_ADJUSTMENT_COLOR_REPLACE_WITH_GRADIENT" -> {
                model = new ImageAdjustmentReplaceColorByGradient(null);
            }
            case ImageAdjustmentImageLayer.TYPE -> {
                model = new ImageAdjustmentImageLayer(null);
            }
            case ImageAdjustmentImageLayerAdvanced.TYPE -> {
                model = new ImageAdjustmentImageLayerAdvanced(null);
            }
            case "IMAGE_ADJUSTMENT_COLOR_RECTANGLE" -> {
                model = new ImageAdjustmentRectangleColor(null);
            }
            case "IMAGE_ADJUSTMENT_COLOR_CIRCLE" -> {
                model = new ImageAdjustmentCircleColor(null);
            }
            case "IMAGE_ADJUSTMENT_COLOR_BLEND" -> {
                model = new ImageAdjustmentColorBlend(null);
            }
            case "IMAGE_ADJUSTMENT_GREYSCALE" -> {
                model = new ImageAdjustmentGreyscale(null);
            }
            case "IMAGE_ADJUSTMENT_GRADIENT_OVERLAY" -> {
                model = new ImageAdjustmentGradientOverlay(null);
            }
            case "IMAGE_ADJUSTMENT_SCALE" -> {
                model = new ImageAdjustmentScale(null);
            }
            case "IMAGE_ADJUSTMENT_CLIP_CIRCLE" -> {
                model = new ImageAdjustmentCircleClip(null);
            }
            case "IMAGE_ADJUSTMENT_CLIP_RECTANGLE" -> {
                model = new ImageAdjustmentRectangleClip(null);
            }
        }

        // Constructing the model first means any key missing from the JSON keeps the constructor's
        // default.
        if (model != null)
            model.fromJsonString(json.toString());

        return model;
    }

    /**
     * Two models are equal when their maps hold the same keys with equal values, their names match
     * ignoring case and their ids match. The type field is compared only if it sits in the maps.
     */
    public boolean isEqualTo(ImageAdjustmentModel other) {
        if (data.size() != other.getData().size())
            return false;

        for (String key : data.keySet()) {
            if (!other.getData().containsKey(key))
                return false;
            else if (!data.get(key).equals(other.getData().get(key)))
                return false;
        }

        for (String key : other.getData().keySet()) {
            if (!data.containsKey(key))
                return false;
        }

        if (!this.name.equalsIgnoreCase(other.getName()))
            return false;

        if (this.id != other.getId())
            return false;

        return true;
    }

    /**
     * The subclasses here only call onChanged, and only after storing a new value; every call is
     * guarded because the listener may be null.
     */
    public interface OnImageAdjustmentListener {
        void onChanged();

        void onDelete();

        void onMoveUp();

        void onMoveDown();
    }
}
