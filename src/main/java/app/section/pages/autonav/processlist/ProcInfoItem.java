/*
 * One running application as reported by the OS helper for the page auto-navigation list: the
 * process (executable path) and the window title, or the application name on macOS. Absent fields
 * arrive as empty text.
 */
package app.section.pages.autonav.processlist;

public class ProcInfoItem {

    private String process;
    private String title;

    public ProcInfoItem(String process, String title) {
        this.process = process;
        this.title = title;
    }

    public String getProcess() {
        return process;
    }

    public String getTitle() {
        return title;
    }

    /**
     * An entry is worth listing when it names a process or carries a title; an entry with neither
     * gives the user nothing to navigate by.
     */
    public boolean isValid() {
        boolean hasProcess = process != null && !process.isBlank();
        boolean hasTitle = title != null && !title.isBlank();
        return hasProcess || hasTitle;
    }

    @Override
    public String toString() {
        return process + " - " + title;
    }
}
