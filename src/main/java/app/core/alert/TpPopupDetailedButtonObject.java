/*
 * One card of a TpPopupMultiDetailedButtons popup: the bold title, the wrapped description under
 * it and the runnable that a click on the card runs (null runs nothing and only closes the popup).
 */
package app.core.alert;

public class TpPopupDetailedButtonObject
{
    private String title;
    private String description;
    private Runnable runnable;

    public TpPopupDetailedButtonObject(String title, String description, Runnable runnable)
    {
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.runnable = runnable;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public Runnable getRunnable()
    {
        return runnable;
    }
}
