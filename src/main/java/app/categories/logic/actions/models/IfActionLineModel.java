/*
 * Holds one condition line of an if action and decides whether that condition is met. A line pairs
 * a DynamicVar with an operator code (compareId, from the table above the class), a comparison
 * text (value) and a connector id. toJson and fromJson carry these four through a JSONObject using
 * matching keys. evaluate reads the variable's current state for a page, grid location and local
 * states, and expands the comparison text through StateStore. It then branches first on the
 * operator and then on the variable's getType(), returning false for any pair it does not handle.
 * parseTimeFromString serves the time operators, while getValueObject and hasValueReference find
 * links from this line to a Value.
 */
package app.categories.logic.actions.models;

import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.process.ProcessMonitor;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.StateStore;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;

// Operators
// 0 = is
// 1 = is not
// 2 > (larger as)
// 3 < (smaller)
// 4 contains
// 5 does not contain
// 6 begins with
// 7 ends with
// 8 length is equal
// 9 length is not equal
// 10 length is less
// 11 length is more
// 12 equals (states) --> for states instead of texts
// 13 not equals (states) --> for states instead of texts
// 30 hour is
// 31 minute is
// 32 second is
// 33 hour is not
// 34 minute is not
// 35 second is not
// 36 minute >
// 37 second >
// 38 minute <
// 39 second <

public class IfActionLineModel {
    /**
     * Variable whose state is tested. While it is null, evaluate always returns false and toJson
     * writes no variable keys.
     */
    private DynamicVar var = null;
    /**
     * Operator code from the table above the class. The default, 0, is the case-insensitive "is"
     * test, and codes not in the switch in evaluate make it return false.
     */
    private int compareId = 0;
    /**
     * Stored and serialized under "lc" only; nothing in this class reads it when evaluating.
     */
    private int lineConnectorId = 0;
    /**
     * Comparison text as entered. It is expanded with local states on every evaluate call, so the
     * stored text itself stays unexpanded.
     */
    private String value = "";

    public int getCompareId() {
        return compareId;
    }

    /**
     * No range check happens here; an unknown code is stored and later makes evaluate return
     * false.
     */
    public void setCompareId(int compareId) {
        this.compareId = compareId;
    }

    public int getLineConnectorId() {
        return lineConnectorId;
    }

    public void setLineConnectorId(int lineConnectorId) {
        this.lineConnectorId = lineConnectorId;
    }

    /**
     * Passing null disables the line, because evaluate returns false without a variable.
     */
    public void setDynamicVar(DynamicVar value) {
        var = value;
    }

    public DynamicVar getDynamicVar() {
        return var;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Always writes "val", "cmp" and "lc", and writes the variable keys only when a variable with
     * an id is set. For $local{ variables, "vari" holds the code instead of the id, because
     * fromJson resolves that prefix by code. "varc" and "varp" keep the code and name so fromJson
     * can rebuild a placeholder if the id is not found later.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("val", value);
        json.put("cmp", compareId);
        json.put("lc", lineConnectorId);
        if (var != null && var.getId() != null) {
            if (var.getCode().startsWith("$local{")) {
                json.put("vari", var.getCode());
            } else {
                json.put("vari", var.getId());
            }
            json.put("varc", var.getCode());
        }
        // The name is written whenever it is present, even if "vari" was skipped for lack of an
        // id.
        if (var != null && var.getName() != null) {
            json.put("varp", var.getName());
        }

        return json;
    }

    /**
     * Missing keys fall back to defaults: optString gives an empty string for "val", and optInt
     * gives 0 for "lc" and "cmp". When "vari" is missing or blank, the current var is left as it
     * was rather than cleared, so reusing an instance keeps its old variable.
     */
    public void fromJson(JSONObject json) {
        value = json.optString("val");
        lineConnectorId = json.optInt("lc", 0);
        compareId = json.optInt("cmp", 0);

        String varId = json.optString("vari");
        if (varId != null && !varId.isBlank()) {
            DynamicVar dummy = null;
            // Uses the same prefix test as toJson, so a $local{ code written there is looked up by
            // code here. If that lookup returns null, var becomes null and the line evaluates to
            // false.
            if (varId.startsWith("$local{")) {
                dummy = DynamicVarManager.get().getDynamicVarByCode(varId);
            } else {
                dummy = DynamicVarManager.get().getDynamicVarById(varId);
                // Check if dummy is null. If this happens, create a dummy value for now
                if (dummy == null) {
                    String dummyName = json.optString("varp", "Unknown Value");
                    String dummyCode = json.optString("varc", "$unknown");
                    dummy = new DynamicVar.Builder().id(varId).name(dummyName).code(dummyCode).setFormatter(new SimpleDynamicVarStringStateFormatter(dummyCode, varId)).excludeFromEvents().build();
                }
            }

            // Assigned after either lookup, so a failed $local{ lookup replaces any earlier
            // variable with null.
            var = dummy;
        }
    }

    /**
     * The result comes from two nested switches: compareId picks the operator, then var.getType()
     * picks how the state and text are read. The state is treated as a String or, for type 1 in
     * some operators, as a Long. Unhandled operator and type pairs, unparsable numbers or times,
     * and a null var all yield false. For example, "is" and "is not" are both false when a time
     * cannot be parsed.
     */
    public boolean evaluate(String pageId, GridLocation buttonLocation, boolean buttonDefaultState, LocalStates localStates) {
        if (var == null) {
            return false;
        }

        // The state and the expanded text are each computed once and shared by every branch below.
        Object state = var.getCurrentState(pageId, buttonLocation, buttonDefaultState, localStates);
        // The stored text goes through StateStore.formatWithStateReplacement with the same
        // localStates the variable reads from. Every branch compares against this result, never
        // against the raw value.
        String finalValue = StateStore.formatWithStateReplacement(value, localStates);
        switch (compareId) {
            case 0:  // is equals
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // Types 0 and 2 compare as text ignoring case, so a state of "ON" matches
                    // "on". A null state gives false here.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_CHOICE:
                        if (state == null) {
                            return false;
                        }
                        return ((String) state).equalsIgnoreCase(finalValue);

                    // Numbers compare with BigDecimal.equals, which also checks scale: "5" matches
                    // "5" but not "5.0". A Long state is wrapped directly, while a String state
                    // and the text must both parse as numbers. Otherwise the NumberFormatException
                    // branch logs and returns false.
                    case DynamicVar.TYPE_NUMBER:
                        try {
                            if (state instanceof Long) {
                                return (new BigDecimal((Long) state)).equals(new BigDecimal(finalValue));
                            }

                            return (new BigDecimal((String) state)).equals(new BigDecimal(finalValue));
                        } catch (NumberFormatException nfe) {
                            Logger.get().logError("Actions", "Could not compare values " + state + " AND " + finalValue);
                            return false;
                        }

                    // Both sides go through parseTimeFromString, which pads and trims them to
                    // HH:mm[:ss]; a null from either side means false. For example, a state of
                    // "7:5" and a text of "07:05:00" both become 07:05, so they match.
                    case DynamicVar.TYPE_TIME:
                        try {
                            LocalTime time = parseTimeFromString((String) state);
                            if (time == null) {
                                return false;
                            }
                            LocalTime time2 = parseTimeFromString(finalValue);
                            if (time2 == null) {
                                return false;
                            }
                            if (time.compareTo(time2) == 0) {
                                return true;
                            }

                            return false;
                        } catch (DateTimeParseException e) {
                            Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                            return false;
                        }
                }

                return false;

            // Negates case 0 for each type, except that parse failures still give false rather
            // than true. A text of "abc" against a number variable is therefore neither equal nor
            // unequal.
            case 1: // is not
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // Case-insensitive like case 0, so a state of "ON" against a text of "on"
                    // gives false.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_CHOICE:
                        if (state == null) {
                            return false;
                        }
                        return !((String) state).equalsIgnoreCase(finalValue);

                    // Same parsing as case 0, and BigDecimal.equals still sees scale, so "5"
                    // against "5.0" gives true here.
                    case DynamicVar.TYPE_NUMBER:
                        try {
                            if (state instanceof Long) {
                                return !(new BigDecimal((Long) state)).equals(new BigDecimal(finalValue));
                            }
                            return !(new BigDecimal((String) state)).equals(new BigDecimal(finalValue));
                        } catch (NumberFormatException nfe) {
                            Logger.get().logError("Actions", "Could not compare values " + state + " IS NOT " + finalValue);
                            return false;
                        }

                    case DynamicVar.TYPE_TIME:
                        try {
                            LocalTime time = parseTimeFromString((String) state);
                            if (time == null) {
                                return false;
                            }
                            LocalTime time2 = parseTimeFromString(finalValue);
                            if (time2 == null) {
                                return false;
                            }
                            // Times that differ in any field, seconds included, count as unequal:
                            // 07:05:00 and 07:05:01 give true.
                            if (time.compareTo(time2) != 0) {
                                return true;
                            }

                            return false;
                        } catch (DateTimeParseException e) {
                            Logger.get().logError("Actions", "Could not parse time values " + (String) state + " IS NOT " + finalValue);
                            return false;
                        }
                }

                return false;

            case 2: // >
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // Text variables try a numeric comparison first and fall back to
                    // String.compareTo when either side is not a number. For example, "10" > "9"
                    // is true numerically. But "10" > "9x" falls back to character order, where
                    // '1' sorts before '9', so it is false.
                    case DynamicVar.TYPE_STRING:
                        try {
                            if ((new BigDecimal((String) state)).compareTo(new BigDecimal(finalValue)) == 1) {
                                return true;
                            }
                            return false;
                        } catch (NumberFormatException nfe) {
                            if (((String) state).compareTo(finalValue) > 0) {
                                return true;
                            }
                            return false;
                        }
                    // Handles Long or String states as in case 0, but through compareTo, which
                    // ignores scale, so "5.0" > "5" is false. Unparsable input logs and gives
                    // false.
                    case DynamicVar.TYPE_NUMBER:
                        try {
                            if (state instanceof Long) {
                                if ((new BigDecimal((Long) state)).compareTo(new BigDecimal(finalValue)) == 1) {
                                    return true;
                                }
                            } else {
                                if ((new BigDecimal((String) state)).compareTo(new BigDecimal(finalValue)) == 1) {
                                    return true;
                                }
                            }

                            return false;
                        } catch (NumberFormatException nfe) {
                            Logger.get().logError("Actions", "Could not compare values " + state + " > " + finalValue);
                            return false;
                        }

                    // isAfter compares whole times, so 12:30 > 12:29:59 is true.
                    case DynamicVar.TYPE_TIME:
                        try {
                            LocalTime time = parseTimeFromString((String) state);
                            if (time == null) {
                                return false;
                            }
                            LocalTime time2 = parseTimeFromString(finalValue);
                            if (time2 == null) {
                                return false;
                            }
                            return time.isAfter(time2);
                        } catch (DateTimeParseException e) {
                            Logger.get().logError("Actions", "Could not parse time values " + (String) state + " > " + finalValue);
                            return false;
                        }
                }

                return false;

            case 3: // <
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // Mirrors case 2 for text: "9" < "10" is true numerically, while "9x" < "10"
                    // falls back to character order and is false.
                    case DynamicVar.TYPE_STRING:
                        try {
                            if ((new BigDecimal((String) state)).compareTo(new BigDecimal(finalValue)) == -1) {
                                return true;
                            }
                            return false;
                        } catch (NumberFormatException nfe) {
                            if (((String) state).compareTo(finalValue) < 0) {
                                return true;
                            }
                            return false;
                        }
                    // Mirrors case 2 for numbers; a compareTo result of 0, as for 5 and 5.0, gives
                    // false.
                    case DynamicVar.TYPE_NUMBER:
                        try {
                            if (state instanceof Long) {
                                if ((new BigDecimal((Long) state)).compareTo(new BigDecimal(finalValue)) == -1) {
                                    return true;
                                }
                            } else {
                                if ((new BigDecimal((String) state)).compareTo(new BigDecimal(finalValue)) == -1) {
                                    return true;
                                }
                            }

                            return false;
                        } catch (NumberFormatException nfe) {
                            Logger.get().logError("Actions", "Could not compare values " + state + " < " + finalValue);
                            return false;
                        }

                    // isBefore is strict, so equal times give false for both < and >.
                    case DynamicVar.TYPE_TIME:
                        try {
                            LocalTime time = parseTimeFromString((String) state);
                            if (time == null) {
                                return false;
                            }
                            LocalTime time2 = parseTimeFromString(finalValue);
                            if (time2 == null) {
                                return false;
                            }
                            return time.isBefore(time2);
                        } catch (DateTimeParseException e) {
                            Logger.get().logError("Actions", "Could not parse time values " + (String) state + " < " + finalValue);
                            return false;
                        }
                }

                return false;

            case 4: // contains
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // Types 0 and 1 do substring tests, and a Long state is turned into its
                    // decimal text first, so 1234 contains "23". Unlike "is", case matters here.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                        if (state instanceof Long) {
                            return ("" + (long) state).contains(finalValue);
                        }
                        return ((String) state).contains(finalValue);
                    // For type 6 the state acts as a selector. Only when it equals
                    // "isProcessActive", ignoring case, is the text passed to
                    // ProcessMonitor.isProcessRunning as the process to look for. Any other state
                    // drops out of the switch and returns false.
                    case DynamicVar.TYPE_COLLECTION:
                        if (((String) state).equalsIgnoreCase("isProcessActive")) {
                            return ProcessMonitor.isProcessRunning(finalValue);
                        }
                }

                return false;

            case 5: // does not contain
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // A negated substring test with the same Long handling. Type 6 has no branch
                    // here, so this operator is always false for that type.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                        if (state instanceof Long) {
                            return !("" + (long) state).contains(finalValue);
                        }
                        return !((String) state).contains(finalValue);
                }

                return false;

            case 6: // begins with
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // A case-sensitive prefix test. An empty text matches any state, because
                    // String.startsWith("") is true.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                        if (state instanceof Long) {
                            return ("" + (long) state).startsWith(finalValue);
                        }
                        return ((String) state).startsWith(finalValue);
                }

                return false;

            case 7: // ends with
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // A suffix test mirroring case 6, with Long states turned into digits first:
                    // 1230 ends with "30".
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                        if (state instanceof Long) {
                            return ("" + (long) state).endsWith(finalValue);
                        }
                        return ((String) state).endsWith(finalValue);
                }

                return false;

            case 8: // length is equal
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // The state's length is compared with the text read as a number, or, if the
                    // text is not a number, with the text's own length. For example, a state of
                    // "hello" with "5" is true. With "5.0" it is also true, since compareTo
                    // ignores scale, and with "abcde" the fallback compares 5 with 5 and is true
                    // too.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                        try {
                            if ((new BigDecimal(state.toString().length())).compareTo(new BigDecimal(finalValue)) == 0) {
                                return true;
                            }
                            return false;
                        } catch (NumberFormatException nfe) {
                            if ((state.toString().length() == finalValue.length())) {
                                return true;
                            }
                            return false;
                        }
                }

                return false;

            case 9: // length is not equal
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // Uses the same two readings as case 8, negated: "hello" with "4" or with
                    // "abc" is true.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                        try {
                            if ((new BigDecimal(state.toString().length())).compareTo(new BigDecimal(finalValue)) != 0) {
                                return true;
                            }
                            return false;
                        } catch (NumberFormatException nfe) {
                            return (state.toString().length() != finalValue.length());
                        }
                }

                return false;

            case 10: // length is less
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // Length less than: "hi" with "3" is true, and with "abc" the fallback
                    // compares 2 < 3, which is also true.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                        try {
                            if ((new BigDecimal(state.toString().length())).compareTo(new BigDecimal(finalValue)) == -1) {
                                return true;
                            }
                            return false;
                        } catch (NumberFormatException nfe) {
                            return (state.toString().length() < finalValue.length());
                        }
                }

                return false;

            case 11: // length is more
                // Depending on variable, do the appropriate comparison
                switch (var.getType()) {
                    // Length more than: "hello" with "3" is true, and a non-number text such as
                    // "hey" compares 5 > 3.
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                        try {
                            if ((new BigDecimal(state.toString().length())).compareTo(new BigDecimal(finalValue)) == 1) {
                                return true;
                            }
                            return false;
                        } catch (NumberFormatException nfe) {
                            return (state.toString().length() > finalValue.length());
                        }
                }

                return false;

            // Unlike case 0, this uses case-sensitive String.equals, so "On" and "on" differ. Type
            // 1 states are compared by their text too, and the time type is compared as raw text
            // rather than parsed.
            case 12: // equals (for states)
                switch (var.getType()) {
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                    case DynamicVar.TYPE_CHOICE:
                    case DynamicVar.TYPE_TIME:
                        return state.toString().equals(finalValue);
                }

                return false;

            // Case-sensitive negation of case 12: "On" against "on" gives true.
            case 13: // not equals (for states)
                switch (var.getType()) {
                    case DynamicVar.TYPE_STRING:
                    case DynamicVar.TYPE_NUMBER:
                    case DynamicVar.TYPE_CHOICE:
                    case DynamicVar.TYPE_TIME:
                        return !state.toString().equals(finalValue);
                }

                return false;

            case 30: // hour is equals
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Only the time type is handled. The state is parsed to a LocalTime and its
                    // hour is compared with the text read by Integer.parseInt, so "07" and "7"
                    // both match 7:30. A text of " 7" or "7.0" throws NumberFormatException, which
                    // is logged and gives false.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getHour() == Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid hour number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 31: // minute is equals
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Same as case 30 but on the minute field: a state of "12:5" is padded to
                    // 12:05 and matches a text of "5".
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getMinute() == Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 32: // second is equals
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Compares the seconds field. A state without seconds, such as "12:05", has
                    // second 0, so a text of "0" matches.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getSecond() == Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 33: // hour is not equals
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Negated hour test; an unreadable state or text still gives false, not true.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getHour() != Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid hour number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 34: // minute is not equals
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Negated minute test: 12:05 with "6" is true.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getMinute() != Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 35: // second is not equals
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Negated second test, with the same false-on-failure rule as case 33.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getSecond() != Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 36: // minute >
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Only minutes and seconds have ordering operators. Only the minute field
                    // counts, not the whole time, so 13:05 > "30" is false even though the hour is
                    // later.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getMinute() > Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 37: // second >
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Seconds above the number: 12:00:45 with "30" is true.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getSecond() > Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 38: // minute <
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Minutes below the number: 12:05 with "10" is true.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getMinute() < Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                }

                return false;

            case 39: // second <
                // Depending on variable, do the appropriate comparison
                if (var.getType() == DynamicVar.TYPE_TIME) {
                    // Seconds below the number; a time without seconds counts as 0, so "1" gives
                    // true.
                    try {
                        LocalTime time = parseTimeFromString((String) state);
                        if (time == null) {
                            return false;
                        }

                        if (time.getSecond() < Integer.parseInt(finalValue)) {
                            return true;
                        }

                        return false;
                    } catch (DateTimeParseException e) {
                        Logger.get().logError("Actions", "Could not parse time values " + (String) state + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException e) {
                        Logger.get().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                }

                return false;
        }

        // Reached when compareId matches no case.
        return false;
    }

    /**
     * Turns loose time text into ISO HH:mm[:ss] form before calling LocalTime.parse. The text is
     * split on ":" and only the first three parts are kept. Each part is cut to two characters,
     * and a one-character part gets a leading "0". For example, "7:5:3" becomes "07:05:03",
     * "12:30:45.123" becomes 12:30:45 with the fraction dropped, and "123:4" becomes "12:04". If
     * the result still cannot be parsed, the method logs and returns null.
     */
    private LocalTime parseTimeFromString(String timeString) {
        String correctedString = "";

        String[] parts = timeString.split(":");
        int cnt = 0;
        for (String part : parts) {
            cnt++;
            // Parts after the third are ignored, so "1:2:3:4" reads as 01:02:03.
            if (cnt > 3) {
                break;
            }

            if (part.length() > 2) {
                part = part.substring(0, 2);
            }
            // An empty part gets only one "0", so "12::30" yields "12:0:30", which fails to parse
            // and gives null.
            if (part.length() < 2) {
                correctedString += "0";
            }

            correctedString += part + ":";
        }

        // Remove last :
        correctedString = correctedString.substring(0, correctedString.length() - 1);

        try {
            // LocalTime.parse needs at least hours and minutes, so a bare "7", padded to "07",
            // fails and returns null.
            LocalTime time = LocalTime.parse(correctedString);

            return time;
        } catch (DateTimeParseException e) {
            Logger.get().logError("Actions", "Could not parse time value " + timeString + " because of not complying to used ISO standard.");
            return null;
        }
    }

    /**
     * A line refers to a Value when its variable's code starts with "${value:". The id is that
     * code with the prefix and every "}" removed, so "${value:abc}" looks up "abc". The method
     * returns null when there is no variable or the code has another form; for an unknown id it
     * returns whatever ValueManager gives.
     */
    public Value getValueObject() {
        // Check if line contains reference to value
        if (var != null && var.getCode() != null && var.getCode().startsWith("${value:")) {
            return ValueManager.get().getValueById(var.getCode().replace("${value:", "").replace("}", ""));
        }

        return null;
    }

    /**
     * True when this line depends on the given Value in either of two ways. valueObject must not
     * be null, since its code is read on every path through this method.
     */
    public boolean hasValueReference(Value valueObject) {
        // Check if line contains reference to value
        Value v = getValueObject();
        // The first way is that the line's variable resolves to a Value whose code equals the
        // given one, ignoring case. The second check below is a plain substring test of the
        // comparison text against the code, also ignoring case, so a code of "temp" also matches
        // text holding "temperature".
        if (v != null && valueObject.getCode().equalsIgnoreCase(v.getCode())) {
            return true;
        }

        // Check if the compared text contains the value code
        if (getValue().toLowerCase().contains(valueObject.getCode().toLowerCase())) {
            return true;
        }

        return false;
    }

}
