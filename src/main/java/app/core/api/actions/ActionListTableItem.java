/*
 * Holds only a private category id field, initialised to 5.
 */
package app.core.api.actions;

public class ActionListTableItem {
    private int catId = 5;
}
