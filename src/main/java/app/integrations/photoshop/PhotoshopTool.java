/*
 * Holds a fixed catalog of editor tools, each pairing a string id with a display name, built once
 * in a static initializer when the class loads. Tools are first placed in ordered group maps, one
 * map per set of related tools. The groups are then merged in order into the master id map
 * `tools`, and that map is copied into `toolsList`, which is sorted by display name. The static
 * methods read this shared state. They translate ids to names, find a tool by name, and step
 * through a tool's group, wrapping at the end.
 */
package app.integrations.photoshop;

import app.core.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single tool entry whose natural order is its display name, so sorting a list of tools arranges
 * it by label.
 */
public class PhotoshopTool
        implements Comparable<PhotoshopTool> {

    /**
     * Key used in `tools` and in the group maps; the static initializer always sets it to the same
     * string as its map key.
     */
    private String id;
    /**
     * Label shown to users and returned by `toString`; `compareTo` and the name search work only
     * on this field.
     */
    private String prettyName;

    /**
     * Master map from id to tool, filled group by group so its iteration order follows the groups,
     * with the two ungrouped tools placed among them.
     */
    public static LinkedHashMap<String, PhotoshopTool> tools;

    /**
     * Every tool in `tools`, sorted by display name once when the class loads; `getToolByName`
     * scans it in this order.
     */
    public static ArrayList<PhotoshopTool> toolsList;

    /**
     * Created at its declaration, unlike the other groups, which are created in the static block.
     * The block can fill this one straight away because field initializers and static blocks run
     * in source order.
     */
    public static LinkedHashMap<String, PhotoshopTool> toolGroupMove = new LinkedHashMap<String, PhotoshopTool>();
    public static LinkedHashMap<String, PhotoshopTool> toolGroupMarquees;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupLassos;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupMagic;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupCrops;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupEyes;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupHeal;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupPencils;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupStamp;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupHistory;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupEraser;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupFill;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupSharpen;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupDodge;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupPen;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupText;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupPaths;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupShapes;
    public static LinkedHashMap<String, PhotoshopTool> toolGroupHand;

    static {
        // Entry order within each group matters, because `getNextToolInGroup` moves through a
        // group in insertion order. Each id is put in only one group, so `findGroup` gives a
        // single answer whatever order it tests the groups in.
        toolGroupMove.put("moveTool", new PhotoshopTool("moveTool", "Move Tool"));
        toolGroupMove.put("artboardTool", new PhotoshopTool("artboardTool", "Artboard Tool"));

        toolGroupMarquees = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupMarquees.put("marqueeRectTool", new PhotoshopTool("marqueeRectTool", "Marquee Rectangle Tool"));
        toolGroupMarquees.put("marqueeEllipTool", new PhotoshopTool("marqueeEllipTool", "Marquee Ellipse Tool"));
        toolGroupMarquees.put("marqueeSingleRowTool", new PhotoshopTool("marqueeSingleRowTool", "Marquee Single Row Tool"));
        toolGroupMarquees.put("marqueeSingleColumnTool", new PhotoshopTool("marqueeSingleColumnTool", "Marquee Single Column Tool"));

        toolGroupLassos = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupLassos.put("lassoTool", new PhotoshopTool("lassoTool", "Lasso Tool"));
        toolGroupLassos.put("polySelTool", new PhotoshopTool("polySelTool", "Polygon Lasso Tool"));
        toolGroupLassos.put("magneticLassoTool", new PhotoshopTool("magneticLassoTool", "Magnetic Lasso Tool"));

        toolGroupMagic = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupMagic.put("magicWandTool", new PhotoshopTool("magicWandTool", "Magic Wand Tool"));
        toolGroupMagic.put("magicLassoTool", new PhotoshopTool("magicLassoTool", "Magic Lasso Tool"));
        toolGroupMagic.put("quickSelectTool", new PhotoshopTool("quickSelectTool", "Quick Selection Tool"));

        toolGroupCrops = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupCrops.put("cropTool", new PhotoshopTool("cropTool", "Crop Tool"));
        toolGroupCrops.put("perspectiveCropTool", new PhotoshopTool("perspectiveCropTool", "Perspective Crop Tool"));
        toolGroupCrops.put("sliceTool", new PhotoshopTool("sliceTool", "Slice Tool"));
        toolGroupCrops.put("sliceSelectTool", new PhotoshopTool("sliceSelectTool", "Slice Select Tool"));

        toolGroupEyes = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupEyes.put("eyedropperTool", new PhotoshopTool("eyedropperTool", "Eye Dropper Tool"));
        toolGroupEyes.put("3DMaterialSelectTool", new PhotoshopTool("3DMaterialSelectTool", "3D Material Selection Tool"));
        toolGroupEyes.put("colorSamplerTool", new PhotoshopTool("colorSamplerTool", "Color Sampler Tool"));
        toolGroupEyes.put("rulerTool", new PhotoshopTool("rulerTool", "Ruler Tool"));
        toolGroupEyes.put("textAnnotTool", new PhotoshopTool("textAnnotTool", "Text Annotation Tool"));
        toolGroupEyes.put("countTool", new PhotoshopTool("countTool", "Count Tool"));

        toolGroupHeal = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupHeal.put("spotHealingBrushTool", new PhotoshopTool("spotHealingBrushTool", "Spot Healing Tool"));
        toolGroupHeal.put("magicStampTool", new PhotoshopTool("magicStampTool", "Magic Stamp Tool"));
        toolGroupHeal.put("patchSelection", new PhotoshopTool("patchSelection", "Patch Selection Tool"));
        toolGroupHeal.put("recomposeSelection", new PhotoshopTool("recomposeSelection", "Recompose Selection Tool"));
        toolGroupHeal.put("redEyeTool", new PhotoshopTool("redEyeTool", "Red Eye Tool"));

        toolGroupPencils = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupPencils.put("paintbrushTool", new PhotoshopTool("paintbrushTool", "Paintbrush Tool"));
        toolGroupPencils.put("pencilTool", new PhotoshopTool("pencilTool", "Pencil Tool"));
        toolGroupPencils.put("colorReplacementBrushTool", new PhotoshopTool("colorReplacementBrushTool", "Color Replacement Brush Tool"));
        toolGroupPencils.put("wetBrushTool", new PhotoshopTool("wetBrushTool", "Wet Brush Tool"));

        toolGroupStamp = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupStamp.put("cloneStampTool", new PhotoshopTool("cloneStampTool", "Clone Stamp Tool"));
        toolGroupStamp.put("patternStampTool", new PhotoshopTool("patternStampTool", "Pattern Stamp Tool"));

        toolGroupHistory = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupHistory.put("historyBrushTool", new PhotoshopTool("historyBrushTool", "History Brush Tool"));
        toolGroupHistory.put("artBrushTool", new PhotoshopTool("artBrushTool", "Art History Brush Tool"));

        toolGroupEraser = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupEraser.put("eraserTool", new PhotoshopTool("eraserTool", "Eraser Tool"));
        toolGroupEraser.put("backgroundEraserTool", new PhotoshopTool("backgroundEraserTool", "Background Eraser Tool"));
        toolGroupEraser.put("magicEraserTool", new PhotoshopTool("magicEraserTool", "Magic Eraser Tool"));

        toolGroupFill = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupFill.put("gradientTool", new PhotoshopTool("gradientTool", "Gradient Tool"));
        toolGroupFill.put("bucketTool", new PhotoshopTool("bucketTool", "Bucket Tool"));
        toolGroupFill.put("3DMaterialDropTool", new PhotoshopTool("3DMaterialDropTool", "3D Material Drop Tool"));

        toolGroupSharpen = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupSharpen.put("blurTool", new PhotoshopTool("blurTool", "Blur Tool"));
        toolGroupSharpen.put("sharpenTool", new PhotoshopTool("sharpenTool", "Sharpen Tool"));
        toolGroupSharpen.put("smudgeTool", new PhotoshopTool("smudgeTool", "Smudge Tool"));

        toolGroupDodge = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupDodge.put("dodgeTool", new PhotoshopTool("dodgeTool", "Dodge Tool"));
        toolGroupDodge.put("burnInTool", new PhotoshopTool("burnInTool", "Burn-in Tool"));
        toolGroupDodge.put("saturationTool", new PhotoshopTool("saturationTool", "Saturation Tool"));

        toolGroupPen = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupPen.put("penTool", new PhotoshopTool("penTool", "Pen Tool"));
        toolGroupPen.put("freeformPenTool", new PhotoshopTool("freeformPenTool", "Freeform Pen Tool"));
        toolGroupPen.put("curvaturePenTool", new PhotoshopTool("curvaturePenTool", "Curvature Pen Tool"));
        toolGroupPen.put("addKnotTool", new PhotoshopTool("addKnotTool", "Add Knot Tool"));
        toolGroupPen.put("deleteKnotTool", new PhotoshopTool("deleteKnotTool", "Delete Knot Tool"));
        toolGroupPen.put("convertKnotTool", new PhotoshopTool("convertKnotTool", "Convert Knot Tool"));

        toolGroupText = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupText.put("typeCreateOrEditTool", new PhotoshopTool("typeCreateOrEditTool", "Horizontal Text Tool"));
        toolGroupText.put("typeVerticalCreateOrEditTool", new PhotoshopTool("typeVerticalCreateOrEditTool", "Vertical Text Tool"));
        toolGroupText.put("typeVerticalCreateMaskTool", new PhotoshopTool("typeVerticalCreateMaskTool", "Mask Vertical Text Tool"));
        toolGroupText.put("typeCreateMaskTool", new PhotoshopTool("typeCreateMaskTool", "Horizontal Text Mask Tool"));

        toolGroupPaths = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupPaths.put("pathComponentSelectTool", new PhotoshopTool("pathComponentSelectTool", "Path Selection Tool"));
        toolGroupPaths.put("directSelectTool", new PhotoshopTool("directSelectTool", "Direct Selection Tool"));

        toolGroupShapes = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupShapes.put("rectangleTool", new PhotoshopTool("rectangleTool", "Rectangle Tool"));
        toolGroupShapes.put("ellipseTool", new PhotoshopTool("ellipseTool", "Ellipse Tool"));
        toolGroupShapes.put("triangleTool", new PhotoshopTool("triangleTool", "Triangle Tool"));
        toolGroupShapes.put("polygonTool", new PhotoshopTool("polygonTool", "Polygon Tool"));
        toolGroupShapes.put("lineTool", new PhotoshopTool("lineTool", "Line Tool"));
        toolGroupShapes.put("customShapeTool", new PhotoshopTool("customShapeTool", "Custom Shape Tool"));

        toolGroupHand = new LinkedHashMap<String, PhotoshopTool>();
        toolGroupHand.put("handTool", new PhotoshopTool("handTool", "Hand Tool"));
        toolGroupHand.put("rotateTool", new PhotoshopTool("rotateTool", "Rotate Tool"));


        // List of all tools
        tools = new LinkedHashMap<String, PhotoshopTool>();
        // Every group must be filled before it is merged here. `putAll` copies only the entries
        // present at that moment, and a repeated id would overwrite the earlier entry.
        tools.putAll(toolGroupMove);
        tools.putAll(toolGroupMarquees);
        tools.putAll(toolGroupLassos);
        tools.putAll(toolGroupMagic);
        tools.putAll(toolGroupCrops);
        // Put straight into `tools` and into no group, so it resolves by id and by name, but
        // `getNextToolInGroup` cannot cycle it.
        tools.put("framedGroupTool", new PhotoshopTool("framedGroupTool", "Framed Group Tool"));
        tools.putAll(toolGroupEyes);
        tools.putAll(toolGroupHeal);
        tools.putAll(toolGroupPencils);
        tools.putAll(toolGroupStamp);
        tools.putAll(toolGroupHistory);
        tools.putAll(toolGroupEraser);
        tools.putAll(toolGroupFill);
        tools.putAll(toolGroupSharpen);
        tools.putAll(toolGroupDodge);
        tools.putAll(toolGroupPen);
        tools.putAll(toolGroupText);
        tools.putAll(toolGroupPaths);
        tools.putAll(toolGroupShapes);
        tools.putAll(toolGroupHand);
        // Like the framed group tool, it belongs to no group, so cycling from it logs an error and
        // returns an empty string.
        tools.put("zoomTool", new PhotoshopTool("zoomTool", "Zoom Tool"));

        toolsList = new ArrayList<PhotoshopTool>();

        // Dump all tools
        toolsList.addAll(tools.values());

        // Uses `compareTo`, which compares display names case-sensitively by character code. For
        // example, "3D Material Drop Tool" sorts before "Add Knot Tool" because digits come before
        // letters. Tools with equal names keep their relative order, because this sort is stable.
        Collections.sort(toolsList);
    }

    /**
     * Both arguments are stored unchanged. Null is not rejected here, but a null display name
     * would make sorting and `getToolByName` throw.
     */
    public PhotoshopTool(String id, String prettyName) {
        this.id = id;
        this.prettyName = prettyName;
    }

    @Override
    public int compareTo(PhotoshopTool e) {
        // Case-sensitive comparison, so an upper-case label sorts ahead of a lower-case one with
        // the same letters. Equal labels give zero, although the tools may have different ids.
        return getPrettyName().compareTo(e.getPrettyName());
    }

    /**
     * Exact, case-sensitive lookup in `tools`. For example, "eraserTool" returns "Eraser Tool",
     * while "EraserTool" fails.
     */
    public static String getToolPrettyNameFromId(String id) {
        PhotoshopTool t = tools.get(id);

        if (t != null) {
            return (t.getPrettyName());
        }

        // An unknown id does not throw. It is logged and replaced by a fixed placeholder, so
        // callers always receive a non-null string.
        Logger.get().logError("Photoshop", "Tried to use an unknown Tool with id: " + id);
        return "Unknown Tool";
    }

    /**
     * Walks the sorted list linearly and compares display names ignoring case. For example,
     * "eraser tool" finds the entry labelled "Eraser Tool". If two tools shared a label, the one
     * earlier in sorted order would win. A null name never matches and yields null, as does any
     * name not found.
     */
    public static PhotoshopTool getToolByName(String name) {
        for (PhotoshopTool t : toolsList) {
            if (t.getPrettyName().equalsIgnoreCase(name)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Takes a tool id and returns the id of the next tool in the same group. After the last tool
     * it wraps around to the first. For the eraser group, "eraserTool" gives
     * "backgroundEraserTool", and "magicEraserTool" wraps to "eraserTool". Ids that belong to no
     * group give an empty string, so callers must check for that.
     */
    public static String getNextToolInGroup(String tool) {
        // Group membership is tested with a case-sensitive `containsKey`, so the id must match its
        // stored key exactly before any cycling happens.
        LinkedHashMap<String, PhotoshopTool> group = findGroup(tool);

        if (group == null) {
            // Tools outside of any group (e.g. the zoom tool) cannot be cycled
            Logger.get().logError("Photoshop", "Could not cycle through current Tool Group: " + tool);
            return "";
        }

        // Becomes true once the loop has passed the current tool, so the entry after it is
        // returned.
        boolean foundCurrent = false;

        // Records the group's first id, which is needed if the current tool proves to be the last
        // one. An empty string means nothing is recorded yet; this works because no stored id is
        // empty.
        String first = "";

        for (Map.Entry<String, PhotoshopTool> entry : group.entrySet()) {
            String id = entry.getKey();

            if (first.isEmpty()) {
                first = id;
            }

            // This test must come before the match test. Otherwise the entry that matches would be
            // returned in place of its successor.
            if (foundCurrent) {
                return id;
            } else if (id.equalsIgnoreCase(tool)) {
                foundCurrent = true;
            }
        }

        // True here means the loop ended right after the current tool, so it was the last entry in
        // its group. For example, "rotateTool" in the hand group returns "handTool".
        if (foundCurrent) {
            // It was the last one in the group, cycle back to the beginning
            return first;
        } else {
            // Failure is signalled by an empty string and a log entry, not an exception, the same
            // way as the ungrouped case above.
            Logger.get().logError("Photoshop", "Could not cycle through current Tool Group: " + tool);
            return "";
        }
    }

    /**
     * Tests each group map in turn with an exact, case-sensitive `containsKey` and returns the
     * first map holding the id. A null or unknown id falls through every test and returns null.
     * `getNextToolInGroup` treats that as "cannot cycle". Any new group must be added here as well
     * as to `tools`, or its tools will not cycle.
     */
    private static LinkedHashMap<String, PhotoshopTool> findGroup(String tool) {
        if (toolGroupMove.containsKey(tool)) {
            return toolGroupMove;
        }
        if (toolGroupMarquees.containsKey(tool)) {
            return toolGroupMarquees;
        }
        if (toolGroupLassos.containsKey(tool)) {
            return toolGroupLassos;
        }
        if (toolGroupMagic.containsKey(tool)) {
            return toolGroupMagic;
        }
        if (toolGroupCrops.containsKey(tool)) {
            return toolGroupCrops;
        }
        if (toolGroupEyes.containsKey(tool)) {
            return toolGroupEyes;
        }
        if (toolGroupHeal.containsKey(tool)) {
            return toolGroupHeal;
        }
        if (toolGroupPencils.containsKey(tool)) {
            return toolGroupPencils;
        }
        if (toolGroupStamp.containsKey(tool)) {
            return toolGroupStamp;
        }
        if (toolGroupHistory.containsKey(tool)) {
            return toolGroupHistory;
        }
        if (toolGroupEraser.containsKey(tool)) {
            return toolGroupEraser;
        }
        if (toolGroupFill.containsKey(tool)) {
            return toolGroupFill;
        }
        if (toolGroupSharpen.containsKey(tool)) {
            return toolGroupSharpen;
        }
        if (toolGroupDodge.containsKey(tool)) {
            return toolGroupDodge;
        }
        if (toolGroupPen.containsKey(tool)) {
            return toolGroupPen;
        }
        if (toolGroupText.containsKey(tool)) {
            return toolGroupText;
        }
        if (toolGroupPaths.containsKey(tool)) {
            return toolGroupPaths;
        }
        if (toolGroupShapes.containsKey(tool)) {
            return toolGroupShapes;
        }
        if (toolGroupHand.containsKey(tool)) {
            return toolGroupHand;
        }

        return null;
    }

    /**
     * Returns the display name, so a list or combo box showing these objects shows labels, not
     * ids.
     */
    @Override
    public String toString() {
        return prettyName;
    }

    /**
     * Reads the id stored at construction or set later by `setId`.
     */
    public String getId() {
        return id;
    }

    /**
     * Changes only this object. `tools` and the group maps keep the old key, so id lookups and
     * cycling still use the original id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Used by the sort, by the name search and by `getToolPrettyNameFromId`.
     */
    public String getPrettyName() {
        return prettyName;
    }

    /**
     * Renaming after class load leaves `toolsList` in its old sorted order, because the list is
     * sorted only once in the static initializer.
     */
    public void setPrettyName(String prettyName) {
        this.prettyName = prettyName;
    }
}
