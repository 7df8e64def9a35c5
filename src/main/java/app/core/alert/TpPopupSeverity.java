/*
 * Selects which icon TpPopup shows: normal, warning or error.
 */
package app.core.alert;

public enum TpPopupSeverity
{
    NORMAL,
    WARNING,
    ERROR;
}
