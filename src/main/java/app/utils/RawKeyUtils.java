/*
 * Builds the catalogue of keys the app can offer, each a RawKeyInfo pairing a byte value with a
 * display label and, for some entries, an extra int. Six public static lists hold the groups that
 * do not depend on layout. getRawKeysForCountry assembles a fresh list from them for one of the
 * COUNTRY_ constants, splicing layout-specific entries in right after the letters and digits. The
 * static lists are shared and mutable, so each call copies whatever they hold at that moment, and
 * the RawKeyInfo objects are shared by reference between the static lists and every returned list.
 */
package app.utils;

import app.categories.input.RawKeyInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static state and one static factory method.
 */
public class RawKeyUtils {

    /**
     * Esc, the letters A to Z and the digits 0 to 9: 37 entries, all built with the two-argument
     * constructor. Every list from getRawKeysForCountry starts with these in this order. While
     * this list is unchanged, index 0 is Esc, indexes 1 to 26 are the letters and 27 to 36 the
     * digits.
     */
    public static ArrayList<RawKeyInfo> availableRawKeys = new ArrayList<>(Arrays.asList(
            new RawKeyInfo((byte) 0x1B, "Esc"),
            new RawKeyInfo((byte) 0x41, "A"),
            new RawKeyInfo((byte) 0x42, "B"),
            new RawKeyInfo((byte) 0x43, "C"),
            new RawKeyInfo((byte) 0x44, "D"),
            new RawKeyInfo((byte) 0x45, "E"),
            new RawKeyInfo((byte) 0x46, "F"),
            new RawKeyInfo((byte) 0x47, "G"),
            new RawKeyInfo((byte) 0x48, "H"),
            new RawKeyInfo((byte) 0x49, "I"),
            new RawKeyInfo((byte) 0x4A, "J"),
            new RawKeyInfo((byte) 0x4B, "K"),
            new RawKeyInfo((byte) 0x4C, "L"),
            new RawKeyInfo((byte) 0x4D, "M"),
            new RawKeyInfo((byte) 0x4E, "N"),
            new RawKeyInfo((byte) 0x4F, "O"),
            new RawKeyInfo((byte) 0x50, "P"),
            new RawKeyInfo((byte) 0x51, "Q"),
            new RawKeyInfo((byte) 0x52, "R"),
            new RawKeyInfo((byte) 0x53, "S"),
            new RawKeyInfo((byte) 0x54, "T"),
            new RawKeyInfo((byte) 0x55, "U"),
            new RawKeyInfo((byte) 0x56, "V"),
            new RawKeyInfo((byte) 0x57, "W"),
            new RawKeyInfo((byte) 0x58, "X"),
            new RawKeyInfo((byte) 0x59, "Y"),
            new RawKeyInfo((byte) 0x5A, "Z"),
            new RawKeyInfo((byte) 0x30, "0"),
            new RawKeyInfo((byte) 0x31, "1"),
            new RawKeyInfo((byte) 0x32, "2"),
            new RawKeyInfo((byte) 0x33, "3"),
            new RawKeyInfo((byte) 0x34, "4"),
            new RawKeyInfo((byte) 0x35, "5"),
            new RawKeyInfo((byte) 0x36, "6"),
            new RawKeyInfo((byte) 0x37, "7"),
            new RawKeyInfo((byte) 0x38, "8"),
            new RawKeyInfo((byte) 0x39, "9")
    ));

    /**
     * F1 to F32 with consecutive byte values 0x70 to 0x8F, and from F13 on each entry also passes
     * 2. The cast to byte wraps values above 0x7F to negatives, so F17 (0x80) is stored as -128
     * and F32 (0x8F) as -113. Comparing these against int literals or sorting them needs a 0xFF
     * mask to get back 128 to 143.
     */
    public static ArrayList<RawKeyInfo> fKeys = new ArrayList<>(Arrays.asList(
            new RawKeyInfo((byte) 0x70, "F1"),
            new RawKeyInfo((byte) 0x71, "F2"),
            new RawKeyInfo((byte) 0x72, "F3"),
            new RawKeyInfo((byte) 0x73, "F4"),
            new RawKeyInfo((byte) 0x74, "F5"),
            new RawKeyInfo((byte) 0x75, "F6"),
            new RawKeyInfo((byte) 0x76, "F7"),
            new RawKeyInfo((byte) 0x77, "F8"),
            new RawKeyInfo((byte) 0x78, "F9"),
            new RawKeyInfo((byte) 0x79, "F10"),
            new RawKeyInfo((byte) 0x7A, "F11"),
            new RawKeyInfo((byte) 0x7B, "F12"),
            new RawKeyInfo((byte) 0x7C, "F13", 2),
            new RawKeyInfo((byte) 0x7D, "F14", 2),
            new RawKeyInfo((byte) 0x7E, "F15", 2),
            new RawKeyInfo((byte) 0x7F, "F16", 2),
            new RawKeyInfo((byte) 0x80, "F17", 2),
            new RawKeyInfo((byte) 0x81, "F18", 2),
            new RawKeyInfo((byte) 0x82, "F19", 2),
            new RawKeyInfo((byte) 0x83, "F20", 2),
            new RawKeyInfo((byte) 0x84, "F21", 2),
            new RawKeyInfo((byte) 0x85, "F22", 2),
            new RawKeyInfo((byte) 0x86, "F23", 2),
            new RawKeyInfo((byte) 0x87, "F24", 2),
            new RawKeyInfo((byte) 0x88, "F25", 2),
            new RawKeyInfo((byte) 0x89, "F26", 2),
            new RawKeyInfo((byte) 0x8A, "F27", 2),
            new RawKeyInfo((byte) 0x8B, "F28", 2),
            new RawKeyInfo((byte) 0x8C, "F29", 2),
            new RawKeyInfo((byte) 0x8D, "F30", 2),
            new RawKeyInfo((byte) 0x8E, "F31", 2),
            new RawKeyInfo((byte) 0x8F, "F32", 2)
    ));

    /**
     * Listed Up, Left, Right, Down rather than in byte order (0x26, 0x25, 0x27, 0x28), and each
     * passes 1.
     */
    public static ArrayList<RawKeyInfo> arrowKeys = new ArrayList<>(Arrays.asList(
            new RawKeyInfo((byte) 0x26, "Up Arrow", 1),
            new RawKeyInfo((byte) 0x25, "Left Arrow", 1),
            new RawKeyInfo((byte) 0x27, "Right Arrow", 1),
            new RawKeyInfo((byte) 0x28, "Down Arrow", 1)
    ));

    /**
     * Editing, modifier, lock and navigation keys: 33 entries. Byte values are not unique here.
     * Scroll Lock and Scroll Lock (2) both use 0x91, and Return's 0x0D reappears as Enter in
     * numpadKeys, so a lookup by byte that stops at the first match returns whichever entry sits
     * earlier in the assembled list. Values from 0xA0 to 0xA5 and 0xFE become negative bytes, for
     * example 0xFE is -2.
     */
    public static ArrayList<RawKeyInfo> utilityRawKeys = new ArrayList<>(Arrays.asList(
            new RawKeyInfo((byte) 0x08, "Backspace"),
            new RawKeyInfo((byte) 0x09, "Tab"),
            new RawKeyInfo((byte) 0x0C, "Clear", 2),
            new RawKeyInfo((byte) 0xFE, "Clear (2)", 2),
            new RawKeyInfo((byte) 0x0D, "Return"),
            new RawKeyInfo((byte) 0x10, "Shift"),
            new RawKeyInfo((byte) 0xA0, "Left Shift"),
            new RawKeyInfo((byte) 0xA1, "Right Shift"),
            new RawKeyInfo((byte) 0x11, "Ctrl"),
            new RawKeyInfo((byte) 0xA2, "Left Ctrl"),
            new RawKeyInfo((byte) 0xA3, "Right Ctrl", 1),
            new RawKeyInfo((byte) 0x12, "Alt"),
            new RawKeyInfo((byte) 0xA4, "Left Alt"),
            new RawKeyInfo((byte) 0xA5, "Right Alt", 1),
            new RawKeyInfo((byte) 0x13, "Pause", 2),
            new RawKeyInfo((byte) 0x14, "Caps Lock"),
            new RawKeyInfo((byte) 0x91, "Scroll Lock"),
            new RawKeyInfo((byte) 0x91, "Scroll Lock (2)", 2),
            new RawKeyInfo((byte) 0x90, "Num Lock", 2),
            new RawKeyInfo((byte) 0x20, "Space"),
            new RawKeyInfo((byte) 0x21, "Page Up", 1),
            new RawKeyInfo((byte) 0x22, "Page Down", 1),
            new RawKeyInfo((byte) 0x23, "End", 1),
            new RawKeyInfo((byte) 0x24, "Home", 1),
            new RawKeyInfo((byte) 0x29, "Select", 2),
            new RawKeyInfo((byte) 0x2A, "Print", 2),
            new RawKeyInfo((byte) 0x2C, "Print Screen"),
            new RawKeyInfo((byte) 0x2D, "Insert", 1),
            new RawKeyInfo((byte) 0x2E, "Delete", 1),
            new RawKeyInfo((byte) 0x2F, "Help"),
            new RawKeyInfo((byte) 0x5B, "Left Windows", 1),
            new RawKeyInfo((byte) 0x5C, "Right Windows", 2),
            new RawKeyInfo((byte) 0x5D, "Apps", 2)
    ));

    /**
     * Numpad digits and operators plus Enter: 16 entries. Although declared before miscKeys, this
     * group is appended last by getRawKeysForCountry, so Enter at 0x0D follows Return from
     * utilityRawKeys in every assembled list.
     */
    public static ArrayList<RawKeyInfo> numpadKeys = new ArrayList<>(Arrays.asList(
            new RawKeyInfo((byte) 0x60, "Numpad 0"),
            new RawKeyInfo((byte) 0x61, "Numpad 1"),
            new RawKeyInfo((byte) 0x62, "Numpad 2"),
            new RawKeyInfo((byte) 0x63, "Numpad 3"),
            new RawKeyInfo((byte) 0x64, "Numpad 4"),
            new RawKeyInfo((byte) 0x65, "Numpad 5"),
            new RawKeyInfo((byte) 0x66, "Numpad 6"),
            new RawKeyInfo((byte) 0x67, "Numpad 7"),
            new RawKeyInfo((byte) 0x68, "Numpad 8"),
            new RawKeyInfo((byte) 0x69, "Numpad 9"),
            new RawKeyInfo((byte) 0x6A, "Numpad *"),
            new RawKeyInfo((byte) 0x6B, "Numpad +"),
            new RawKeyInfo((byte) 0x6D, "Numpad -"),
            new RawKeyInfo((byte) 0x6E, "Numpad ."),
            new RawKeyInfo((byte) 0x6F, "Numpad /", 1),
            new RawKeyInfo((byte) 0x0D, "Enter", 1)
    ));

    /**
     * Punctuation, browser, media and launch keys plus a few others: 28 entries. 0xDF appears
     * twice, first as ! with 2 and then as Language Specific Key without it. The French branch of
     * getRawKeysForCountry gives 0xBA, 0xBF and 0xC0 other labels, and its versions land earlier
     * in the list than these.
     */
    public static ArrayList<RawKeyInfo> miscKeys = new ArrayList<>(Arrays.asList(
            new RawKeyInfo((byte) 0xBA, ";"),
            new RawKeyInfo((byte) 0xBB, "="),
            new RawKeyInfo((byte) 0xBC, ","),
            new RawKeyInfo((byte) 0xBD, "-"),
            new RawKeyInfo((byte) 0xBE, "."),
            new RawKeyInfo((byte) 0xBF, "/"),
            new RawKeyInfo((byte) 0xC0, "`"),
            new RawKeyInfo((byte) 0xDA, "Keypad Binary"),
            new RawKeyInfo((byte) 0xDB, "["),
            new RawKeyInfo((byte) 0xDC, "\\ or pipe"),
            new RawKeyInfo((byte) 0xDD, "]"),
            new RawKeyInfo((byte) 0xDE, "'"),
            new RawKeyInfo((byte) 0xDF, "!", 2),
            new RawKeyInfo((byte) 0xDF, "Language Specific Key"),
            new RawKeyInfo((byte) 0xA6, "Browser Back", 2),
            new RawKeyInfo((byte) 0xA7, "Browser Forward", 2),
            new RawKeyInfo((byte) 0xA8, "Browser Refresh", 2),
            new RawKeyInfo((byte) 0xA9, "Browser Stop", 2),
            new RawKeyInfo((byte) 0xAA, "Browser Search", 2),
            new RawKeyInfo((byte) 0xAB, "Browser Favorites", 2),
            new RawKeyInfo((byte) 0xAC, "Browser Start and Home", 2),
            new RawKeyInfo((byte) 0xB4, "Start Mail", 2),
            new RawKeyInfo((byte) 0xB5, "Select Media", 2),
            new RawKeyInfo((byte) 0xB6, "Start Application 1", 2),
            new RawKeyInfo((byte) 0xB7, "Start Application 2", 2),
            new RawKeyInfo((byte) 0xFA, "Play", 2),
            new RawKeyInfo((byte) 0xFB, "Zoom", 2),
            new RawKeyInfo((byte) 0xE2, "<")
    ));

    /**
     * Selectors for getRawKeysForCountry, numbered 0 to 13. COUNTRY_STANDARD matches no case in
     * the switch, so it yields the base lists alone, the same as any int outside this range.
     */
    public static final int COUNTRY_STANDARD  = 0;
    public static final int COUNTRY_FRENCH = 1;
    public static final int COUNTRY_GERMAN = 2;
    public static final int COUNTRY_SPANISH = 3;
    public static final int COUNTRY_DANISH = 4;
    public static final int COUNTRY_FINNISH = 5;
    public static final int COUNTRY_SWEDISH = 6;
    public static final int COUNTRY_DUTCH = 7;
    public static final int COUNTRY_BELGIUM = 8;
    public static final int COUNTRY_CANADIAN_FRENCH = 9;
    public static final int COUNTRY_ITALIAN = 10;
    public static final int COUNTRY_NORWEGIAN = 11;
    public static final int COUNTRY_PORTUGESE = 12;
    public static final int COUNTRY_UK = 13;

    /**
     * Returns a new ArrayList on each call, so callers may add to it or remove from it without
     * touching the static lists, though its elements are the same RawKeyInfo objects. The order is
     * fixed: availableRawKeys, then the country's extras, then fKeys, arrowKeys, utilityRawKeys,
     * miscKeys and numpadKeys. With the lists as declared, COUNTRY_STANDARD gives 37 + 32 + 4 + 33
     * + 28 + 16 = 150 entries. COUNTRY_UK adds 9 for 159, COUNTRY_GERMAN adds 10 for 160, and
     * COUNTRY_FRENCH and COUNTRY_BELGIUM each add 19 for 169.
     */
    public static ArrayList<RawKeyInfo> getRawKeysForCountry(int countryCode) {
        ArrayList<RawKeyInfo> result = new ArrayList<>();
        // Letters and digits go in first so the country block lands directly after them; moving
        // this call would shift the index of every country entry.
        result.addAll(availableRawKeys);
        // Each case only appends and never removes or replaces, so a country entry and a base
        // entry can share a byte value. With COUNTRY_FRENCH, 0x08 is labelled both è (added here)
        // and Backspace (added later from utilityRawKeys). With COUNTRY_GERMAN, 0x1B is both Esc
        // and +.
        switch (countryCode) {
            // Besides the values most cases share, this case and COUNTRY_BELGIUM also cover 0x02
            // to 0x0B. The two differ only in some labels: 0x07 is - here and § for Belgium, and
            // 0x09 is _ here and ! for Belgium.
            case COUNTRY_FRENCH:
                result.add(new RawKeyInfo((byte) 0x29, "²", 3));
                result.add(new RawKeyInfo((byte) 0x02, "&", 3));
                result.add(new RawKeyInfo((byte) 0x03, "é", 3));
                result.add(new RawKeyInfo((byte) 0x04, "\"", 3));
                result.add(new RawKeyInfo((byte) 0x05, "'", 3));
                result.add(new RawKeyInfo((byte) 0x06, "(", 3));
                result.add(new RawKeyInfo((byte) 0x07, "-", 3));
                result.add(new RawKeyInfo((byte) 0x08, "è", 3));
                result.add(new RawKeyInfo((byte) 0x09, "_", 3));
                result.add(new RawKeyInfo((byte) 0x0A, "ç", 3));
                result.add(new RawKeyInfo((byte) 0x0B, "à", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "=", 3));

                // Added after 0x0D, so this block is not in byte order; reordering these calls
                // changes only positions in the returned list.
                result.add(new RawKeyInfo((byte) 0x0C, ")", 3));
                result.add(new RawKeyInfo((byte) 0x35, "!", 3));
                result.add(new RawKeyInfo((byte) 0x33, ";", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));

                // These three use the two-argument constructor and byte values that miscKeys also
                // holds (0xBA ;, 0xBF /, 0xC0 `), so the French result carries two labels for
                // each. The French label comes first because this block precedes miscKeys.
                result.add(new RawKeyInfo((byte) 0xBA, "$"));
                result.add(new RawKeyInfo((byte) 0xBF, ":"));
                result.add(new RawKeyInfo((byte) 0xC0, "\uFFFD"));

                break;
            // Ten entries, every one passing 3. Like the French, Belgian and Canadian French
            // cases, it also adds 0x35.
            case COUNTRY_GERMAN:
                result.add(new RawKeyInfo((byte) 0x29, "^", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "ß", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "´", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "ü", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "+", 3));

                result.add(new RawKeyInfo((byte) 0x27, "ö", 3));
                result.add(new RawKeyInfo((byte) 0x28, "ä", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "#", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));
                result.add(new RawKeyInfo((byte) 0x35, "-", 3));
                break;
            // Spanish, Danish, Finnish/Swedish, Dutch, Italian, Norwegian, Portuguese and UK all
            // add the same nine byte values: 0x29, 0x0C, 0x0D, 0x1A, 0x1B, 0x27, 0x28, 0x2B and
            // 0x56. They differ only in labels.
            case COUNTRY_SPANISH:
                result.add(new RawKeyInfo((byte) 0x29, "\u00ba", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "'", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "¡", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "`", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "+", 3));

                result.add(new RawKeyInfo((byte) 0x27, "ñ", 3));
                result.add(new RawKeyInfo((byte) 0x28, "´", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "ç", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));
                break;
            // Six of the nine labels here are the identical string, so within this case only the
            // byte value tells those entries apart.
            case COUNTRY_DANISH:
                result.add(new RawKeyInfo((byte) 0x29, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "+", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "\uFFFD", 3));

                result.add(new RawKeyInfo((byte) 0x27, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 0x28, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "'", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));
                break;
            // COUNTRY_FINNISH has no statements of its own and falls through, so Finnish and
            // Swedish get identical entries. A break placed after the FINNISH label would leave
            // Finnish with the base lists only.
            case COUNTRY_FINNISH:
            case COUNTRY_SWEDISH:
                result.add(new RawKeyInfo((byte) 0x29, "½", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "+", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "´", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "å", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "¨", 3));

                result.add(new RawKeyInfo((byte) 0x27, "æ", 3));
                result.add(new RawKeyInfo((byte) 0x28, "ø", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "'", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));
                break;
            // Here 0x2B is < and 0x56 is ], while most other cases label 0x56 as <.
            case COUNTRY_DUTCH:
                result.add(new RawKeyInfo((byte) 0x29, "@", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "/", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "°", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "¨", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "*", 3));

                result.add(new RawKeyInfo((byte) 0x27, "+", 3));
                result.add(new RawKeyInfo((byte) 0x28, "´", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "<", 3));

                result.add(new RawKeyInfo((byte) 0x56, "]", 3));
                break;
            // Same shape as the French case up to 0x56, then 0x27, 0x28 and 0x2B instead of
            // French's three two-argument entries. Every entry here passes 3.
            case COUNTRY_BELGIUM:
                result.add(new RawKeyInfo((byte) 0x29, "²", 3));
                result.add(new RawKeyInfo((byte) 0x02, "&", 3));
                result.add(new RawKeyInfo((byte) 0x03, "é", 3));
                result.add(new RawKeyInfo((byte) 0x04, "\"", 3));
                result.add(new RawKeyInfo((byte) 0x05, "'", 3));
                result.add(new RawKeyInfo((byte) 0x06, "(", 3));
                result.add(new RawKeyInfo((byte) 0x07, "§", 3));
                result.add(new RawKeyInfo((byte) 0x08, "è", 3));
                result.add(new RawKeyInfo((byte) 0x09, "!", 3));
                result.add(new RawKeyInfo((byte) 0x0A, "ç", 3));
                result.add(new RawKeyInfo((byte) 0x0B, "à", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "-", 3));

                result.add(new RawKeyInfo((byte) 0x0C, ")", 3));
                result.add(new RawKeyInfo((byte) 0x35, "=", 3));
                result.add(new RawKeyInfo((byte) 0x33, ";", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));
                result.add(new RawKeyInfo((byte) 0x27, "m", 3));
                result.add(new RawKeyInfo((byte) 0x28, "ù", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "\u00b5", 3));
                break;
            // The nine shared values plus 0x35, which only this case labels é.
            case COUNTRY_CANADIAN_FRENCH:
                result.add(new RawKeyInfo((byte) 0x29, "#", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "-", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "=", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "^", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "¸", 3));

                result.add(new RawKeyInfo((byte) 0x27, ";", 3));
                result.add(new RawKeyInfo((byte) 0x28, "`", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "<", 3));

                result.add(new RawKeyInfo((byte) 0x56, "«", 3));
                result.add(new RawKeyInfo((byte) 0x35, "é", 3));
                break;
            case COUNTRY_ITALIAN:
                result.add(new RawKeyInfo((byte) 0x29, "\\", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "'", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "ì", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "è", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "+", 3));

                result.add(new RawKeyInfo((byte) 0x27, "ò", 3));
                result.add(new RawKeyInfo((byte) 0x28, "à", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "ù", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));
                break;
            case COUNTRY_NORWEGIAN:
                result.add(new RawKeyInfo((byte) 0x29, "|", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "+", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "\\", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "å", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "¨", 3));

                result.add(new RawKeyInfo((byte) 0x27, "ø", 3));
                result.add(new RawKeyInfo((byte) 0x28, "æ", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "'", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));
                break;
            case COUNTRY_PORTUGESE:
                result.add(new RawKeyInfo((byte) 0x29, "\\", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "'", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "«", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "+", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "´", 3));

                result.add(new RawKeyInfo((byte) 0x27, "ç", 3));
                result.add(new RawKeyInfo((byte) 0x28, "\u00ba", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "~", 3));

                result.add(new RawKeyInfo((byte) 0x56, "<", 3));
                break;
            // Here 0x56 is a backslash and 0x2B is #, the only case giving 0x56 that label.
            case COUNTRY_UK:
                result.add(new RawKeyInfo((byte) 0x29, "`", 3));
                result.add(new RawKeyInfo((byte) 0x0C, "-", 3));
                result.add(new RawKeyInfo((byte) 0x0D, "=", 3));
                result.add(new RawKeyInfo((byte) 0x1A, "[", 3));
                result.add(new RawKeyInfo((byte) 0x1B, "]", 3));

                result.add(new RawKeyInfo((byte) 0x27, ";", 3));
                result.add(new RawKeyInfo((byte) 0x28, "'", 3));
                result.add(new RawKeyInfo((byte) 0x2B, "#", 3));

                result.add(new RawKeyInfo((byte) 0x56, "\\", 3));
                break;
        }

        // The remaining groups follow the country block in this fixed order. Because numpadKeys is
        // appended after miscKeys, the result order differs from declaration order.
        result.addAll(fKeys);
        result.addAll(arrowKeys);
        result.addAll(utilityRawKeys);
        result.addAll(miscKeys);
        result.addAll(numpadKeys);

        return result;
    }

}
