/*
 * Receives the result of a screen-region image selection and copies it into a
 * GetLocationRegionImageMatchAction. onSave first stores the region edges and the image file as
 * strings in the action's data. It then mirrors the same values into whichever of the action's
 * input fields exist, so the stored data and the visible layout agree, and re-checks the action's
 * error label. onCancel leaves both untouched.
 */
package app.categories.utility.actions;

import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.GetImageFromScreenRegionStage;

/**
 * Listens for results from {@link GetImageFromScreenRegionStage}.
 */
class RegionImageResultListener implements GetImageFromScreenRegionStage.OnResultListener {
	/**
	 * The action whose data and fields are updated; it is fixed at construction.
	 */
	final GetLocationRegionImageMatchAction action;

	RegionImageResultListener(GetLocationRegionImageMatchAction action) {
		this.action = action;
	}

	/**
	 * 
	 * A region was selected and is valid..
	 * 
	 */
	@Override
	public void onSave(int regionTop, int regionRight, int regionBottom, int regionLeft, String imagefile) {
		
		// Update data
		action.updateData("kRSX", ""+regionLeft);
		// Edges arrive in top, right, bottom, left order but are stored as left to kRSX, top to
		// kRSY, right to kREX and bottom to kREY; a selection from (100, 50) to (300, 200) stores
		// "100", "50", "300" and "200".
		action.updateData("kRSY", ""+regionTop);
		action.updateData("kREX", ""+regionRight);
		action.updateData("kREY", ""+regionBottom);
		action.updateData("kF", imagefile);
		
		//Update source component
		if(action.regionX1!=null) {
			// A null field is skipped, and a field of any type other than the two checked is left
			// unchanged; visual-tag fields are set through setValue and plain tag fields through
			// setText.
			if(action.regionX1 instanceof TextFieldWithVisualTagsSingleRow) {
			 ((TextFieldWithVisualTagsSingleRow)action.regionX1).setValue(""+regionLeft);
			}else if(action.regionX1 instanceof TextFieldWithTag){
			((TextFieldWithTag)action.regionX1).setText(""+regionLeft);
			}
		}
		if(action.regionX2!=null) {
			if(action.regionX2 instanceof TextFieldWithVisualTagsSingleRow) {
			 ((TextFieldWithVisualTagsSingleRow)action.regionX2).setValue(""+regionRight);
			}
			else if(action.regionX2 instanceof TextFieldWithTag){
				((TextFieldWithTag)action.regionX2).setText(""+regionRight);
			}
		}
		if(action.regionY1!=null) {
			if(action.regionY1 instanceof TextFieldWithVisualTagsSingleRow) {
			 ((TextFieldWithVisualTagsSingleRow)action.regionY1).setValue(""+regionTop);
			}
			else if(action.regionY1 instanceof TextFieldWithTag){
				((TextFieldWithTag)action.regionY1).setText(""+regionTop);
			}
		}
		if(action.regionY2!=null) {
			if(action.regionY2 instanceof TextFieldWithVisualTagsSingleRow) {
			 ((TextFieldWithVisualTagsSingleRow)action.regionY2).setValue(""+regionBottom);
			}
			else if(action.regionY2 instanceof TextFieldWithTag){
				((TextFieldWithTag)action.regionY2).setText(""+regionBottom);
			}
		}
		// The file field is updated the same way, using its button-bearing variants.
		if(action.filelocation!=null) {
			if(action.filelocation instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
				 ((TextFieldWithVisualTagsAndButtonSingleRow)action.filelocation).setValue(imagefile);
			}
			else if(action.filelocation instanceof TextFieldWithButtonAndTag){
				((TextFieldWithButtonAndTag)action.filelocation).setText(imagefile);
			}
		}

		// The file field changed, so the error label is checked again.
		action.reEvaluateErrorLabel(action.errorLabel);

	}

	/**
	 * 
	 * The region selection was canceled. We do not need to do anything.
	 * 
	 */
	@Override
	public void onCancel() {

	}
}
