/*
 * Maps Photoshop blend-mode numbers to display names and back. getBlendModes builds the full list,
 * and getBlendModeObject returns one pair by number. Both hold the same 26 pairs, numbered 1 to 23
 * and then 26 to 28, but they are written out separately. A mode added to one must also be added
 * to the other, or the list and the lookup will disagree.
 */
package app.integrations.photoshop;

import app.core.objects.IntStringPair;

import java.util.ArrayList;

/**
 * Holds no state; both methods are static and build new objects on every call.
 */
public class PhotoshopBlendMode {

    /**
     * Returns a new list on every call, in ascending ID order. A caller can sort or edit its copy
     * without changing what any other caller receives.
     */
    public static ArrayList<IntStringPair> getBlendModes() {
        ArrayList<IntStringPair> blendModes = new ArrayList<IntStringPair>();
        blendModes.add(new IntStringPair(Integer.valueOf(1), "Passthrough"));
        blendModes.add(new IntStringPair(Integer.valueOf(2), "Normal"));
        blendModes.add(new IntStringPair(Integer.valueOf(3), "Dissolve"));
        blendModes.add(new IntStringPair(Integer.valueOf(4), "Darken"));
        blendModes.add(new IntStringPair(Integer.valueOf(5), "Multiply"));
        blendModes.add(new IntStringPair(Integer.valueOf(6), "Color Burn"));
        blendModes.add(new IntStringPair(Integer.valueOf(7), "Linear Burn"));
        blendModes.add(new IntStringPair(Integer.valueOf(8), "Lighten"));
        blendModes.add(new IntStringPair(Integer.valueOf(9), "Screen"));
        blendModes.add(new IntStringPair(Integer.valueOf(10), "Color Dodge"));
        blendModes.add(new IntStringPair(Integer.valueOf(11), "Linear Dodge"));
        blendModes.add(new IntStringPair(Integer.valueOf(12), "Overlay"));
        blendModes.add(new IntStringPair(Integer.valueOf(13), "Soft Light"));
        blendModes.add(new IntStringPair(Integer.valueOf(14), "Hard Light"));
        blendModes.add(new IntStringPair(Integer.valueOf(15), "Vivid Light"));
        blendModes.add(new IntStringPair(Integer.valueOf(16), "Linear Light"));
        blendModes.add(new IntStringPair(Integer.valueOf(17), "Pin Light"));
        blendModes.add(new IntStringPair(Integer.valueOf(18), "Difference"));
        blendModes.add(new IntStringPair(Integer.valueOf(19), "Exclusion"));
        blendModes.add(new IntStringPair(Integer.valueOf(20), "Hue"));
        blendModes.add(new IntStringPair(Integer.valueOf(21), "Saturation"));
        blendModes.add(new IntStringPair(Integer.valueOf(22), "Color Blend"));
        blendModes.add(new IntStringPair(Integer.valueOf(23), "Luminosity"));
        // The numbering skips 24 and 25. Because list positions are not IDs, the entry at index 23
        // has ID 26, and code must look up a mode by its ID, not by its position.
        blendModes.add(new IntStringPair(Integer.valueOf(26), "Hard Mix"));
        blendModes.add(new IntStringPair(Integer.valueOf(27), "Lighter Color"));
        blendModes.add(new IntStringPair(Integer.valueOf(28), "Darker Color"));
        return blendModes;
    }


    /**
     * Makes a new pair on every call, even for the same ID. Callers that compare results should
     * check the ID and name, not object identity.
     */
    public static IntStringPair getBlendModeObject(int id) {
        switch (id) {
            case 1:
                return new IntStringPair(1, "Passthrough");
            case 2:
                return new IntStringPair(2, "Normal");
            case 3:
                return new IntStringPair(3, "Dissolve");
            case 4:
                return new IntStringPair(4, "Darken");
            case 5:
                return new IntStringPair(5, "Multiply");
            case 6:
                return new IntStringPair(6, "Color Burn");
            case 7:
                return new IntStringPair(7, "Linear Burn");
            case 8:
                return new IntStringPair(8, "Lighten");
            case 9:
                return new IntStringPair(9, "Screen");
            case 10:
                return new IntStringPair(10, "Color Dodge");
            case 11:
                return new IntStringPair(11, "Linear Dodge");
            case 12:
                return new IntStringPair(12, "Overlay");
            case 13:
                return new IntStringPair(13, "Soft Light");
            case 14:
                return new IntStringPair(14, "Hard Light");
            case 15:
                return new IntStringPair(15, "Vivid Light");
            case 16:
                return new IntStringPair(16, "Linear Light");
            case 17:
                return new IntStringPair(17, "Pin Light");
            case 18:
                return new IntStringPair(18, "Difference");
            case 19:
                return new IntStringPair(19, "Exclusion");
            case 20:
                return new IntStringPair(20, "Hue");
            case 21:
                return new IntStringPair(21, "Saturation");
            case 22:
                return new IntStringPair(22, "Color Blend");
            case 23:
                return new IntStringPair(23, "Luminosity");
            case 26:
                return new IntStringPair(26, "Hard Mix");
            case 27:
                return new IntStringPair(27, "Lighter Color");
            case 28:
                return new IntStringPair(28, "Darker Color");
            default:
                // IDs with no case, including 0, negative values, 24, 25 and anything above 28,
                // all fall back to Normal. For example, getBlendModeObject(24) returns (2,
                // "Normal"), so the original number is lost and cannot be recovered from the
                // result.
                return new IntStringPair(2, "Normal");
        }

    }

}
