/*
 * Holds the outcome of an export: whether it succeeded, the file produced, and whether clipboard
 * images were included. The constructor sets only the success flag, and the file stays null until
 * setExportedFile is called.
 */
package app.core.objects;

import java.io.File;

public class ExportSummary {

    private File exportedFile = null;
    private boolean hasExportedClipboardImages = false;
    private boolean isSuccess = false;

    public ExportSummary(boolean success) {
      isSuccess = success;
    }


    public File getExportedFile() {
        return exportedFile;
    }

    public void setExportedFile(File exportedFile) {
        this.exportedFile = exportedFile;
    }

    public boolean isHasExportedClipboardImages() {
        return hasExportedClipboardImages;
    }

    public void setHasExportedClipboardImages(boolean hasExportedClipboardImages) {
        this.hasExportedClipboardImages = hasExportedClipboardImages;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

}
