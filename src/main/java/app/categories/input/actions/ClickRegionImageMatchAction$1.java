/*
 * Receives a saved screen region from GetImageFromScreenRegionStage and pushes it into the owning
 * ClickRegionImageMatchAction. The four edges and the image file are written into the action's
 * data first, then copied into whichever of the action's input controls exist, so the data and the
 * visible fields agree. Cancelling does nothing, which leaves both unchanged.
 */
package app.categories.input.actions;

import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.GetImageFromScreenRegionStage;

class ClickRegionImageMatchAction$1 implements GetImageFromScreenRegionStage.OnResultListener {
    /**
     * The owning action: its data is changed through updateData, and its region and file controls
     * are read directly as fields.
     */
    final ClickRegionImageMatchAction action;

    ClickRegionImageMatchAction$1(ClickRegionImageMatchAction action) {
        this.action = action;
    }

    @Override
    public void onCancel() {}

    @Override
    public void onSave(int regionTop, int regionRight, int regionBottom, int regionLeft, String imagefile) {
        // The edges arrive as top, right, bottom, left but are stored as left in kRSX, top in
        // kRSY, right in kREX and bottom in kREY. For example, left 10, top 20, right 110, bottom
        // 220 stores "10", "20", "110", "220" in that key order.
        this.action.updateData("kRSX", regionLeft + "");
        this.action.updateData("kRSY", regionTop + "");
        this.action.updateData("kREX", regionRight + "");
        this.action.updateData("kREY", regionBottom + "");
        this.action.updateData("kF", imagefile);
        // A null control is skipped, and a control of any type other than the two handled here is
        // left unchanged. The data above is written either way.
        if (this.action.regionX1 != null)
            if (this.action.regionX1 instanceof TextFieldWithVisualTagsSingleRow) {
                ((TextFieldWithVisualTagsSingleRow)this.action.regionX1).setValue("" + regionLeft);
            } else if (this.action.regionX1 instanceof TextFieldWithTag) {
                ((TextFieldWithTag)this.action.regionX1).setText("" + regionLeft);
            }
        if (this.action.regionX2 != null)
            if (this.action.regionX2 instanceof TextFieldWithVisualTagsSingleRow) {
                ((TextFieldWithVisualTagsSingleRow)this.action.regionX2).setValue("" + regionRight);
            } else if (this.action.regionX2 instanceof TextFieldWithTag) {
                ((TextFieldWithTag)this.action.regionX2).setText("" + regionRight);
            }
        if (this.action.regionY1 != null)
            if (this.action.regionY1 instanceof TextFieldWithVisualTagsSingleRow) {
                ((TextFieldWithVisualTagsSingleRow)this.action.regionY1).setValue("" + regionTop);
            } else if (this.action.regionY1 instanceof TextFieldWithTag) {
                ((TextFieldWithTag)this.action.regionY1).setText("" + regionTop);
            }
        if (this.action.regionY2 != null)
            if (this.action.regionY2 instanceof TextFieldWithVisualTagsSingleRow) {
                ((TextFieldWithVisualTagsSingleRow)this.action.regionY2).setValue("" + regionBottom);
            } else if (this.action.regionY2 instanceof TextFieldWithTag) {
                ((TextFieldWithTag)this.action.regionY2).setText("" + regionBottom);
            }
        // The file control is matched against the button-bearing field types, unlike the four
        // region controls.
        if (this.action.filelocation != null)
            if (this.action.filelocation instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
                ((TextFieldWithVisualTagsAndButtonSingleRow)this.action.filelocation).setValue(imagefile);
            } else if (this.action.filelocation instanceof TextFieldWithButtonAndTag) {
                ((TextFieldWithButtonAndTag)this.action.filelocation).setText(imagefile);
            }
    }
}
