/*
 * Holds one key's display name, byte key code, raw type, key type and macOS key number, and turns
 * them into a pipe-separated string and back. fromString reads the name, code, raw type and key
 * type, and on macOS with a fifth field it builds the key from the mac number instead.
 */
package app.categories.input;

import app.utils.OSUtils;

public class RawKeyInfo {
    public static final int RAW_TYPE_JAVA_VIRTUAL_KEYS = 0;
    public static final int RAW_TYPE_SEND_INPUT = 1;

    public static final int KEY_TYPE_NORMAL = 0;
    public static final int KEY_TYPE_EXTENDED = 1;
    public static final int KEY_TYPE_VIRTUAL = 2;
    public static final int KEY_TYPE_SCANCODE = 3;


    private static final String SEPARATOR = "|";
    private static final String SEPARATOR_REGEX = "\\|";
    private String name = "key";
    private byte keyCode;
    /**
     * Stays SEND_INPUT unless the rawType constructor or the setter changes it.
     */
    private int rawType = RAW_TYPE_SEND_INPUT;
    private int keyType = KEY_TYPE_NORMAL;
    private int macKeyInt = 0;

    /**
     * keyCode stays 0, and the raw and key types keep their defaults.
     */
    public RawKeyInfo(int macCode, String prettyName) {
        this.macKeyInt = macCode;
        this.name = prettyName;
    }

    public RawKeyInfo(byte keyCode, String prettyName) {
        this.keyCode = keyCode;
        this.name = prettyName;
    }

    public RawKeyInfo(int rawType, byte keyCode, String prettyName) {
        this.keyCode = keyCode;
        this.name = prettyName;
        this.rawType = rawType;
    }

    public RawKeyInfo(byte keyCode, String prettyName, int keyType) {
        this.keyCode = keyCode;
        this.name = prettyName;
        this.keyType = keyType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(byte keyCode) {
        this.keyCode = keyCode;
    }

    public int getRawType() {
        return rawType;
    }

    public void setRawType(int rawType) {
        this.rawType = rawType;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getMacKeyInt() {
        return macKeyInt;
    }

    public void setMacKeyInt(int macKeyInt) {
        this.macKeyInt = macKeyInt;
    }

    @Override
    public String toString() {
        // Example: name "Enter", code 13 with defaults gives "Enter|13|1|0|0". A byte above 127
        // prints as a negative number, such as -96.
        return name
                + SEPARATOR
                + keyCode
                + SEPARATOR
                + rawType
                + SEPARATOR
                + keyType
                + SEPARATOR
                + macKeyInt;
    }

    public static RawKeyInfo fromString(String val) {
        // The pipe must be escaped because split takes a regex. A name containing a pipe would
        // shift every later field, and fewer than four parts throws.
        String[] parts = val.split(SEPARATOR_REGEX);
        String name = parts[0];
        int keyCode = Integer.parseInt(parts[1]);
        int rawType = Integer.parseInt(parts[2]);
        int keyType = Integer.parseInt(parts[3]);
        // Only a macOS run with a fifth field uses the mac number. Otherwise the byte path is
        // taken.
        if (parts.length > 4 && OSUtils.isMacOs()) {
            int macInt = Integer.parseInt(parts[4]);
            return new RawKeyInfo(macInt, name);
        }
        // The cast brings "-96" back to the same byte. The parsed rawType is set on the result.
        RawKeyInfo info = new RawKeyInfo((byte) keyCode, name, keyType);
        info.setRawType(rawType);
        return info;
    }
}
