/*
 * Forwards adjustment events from an ImageAdjustmentModel to an IconEditStage, tagged with the
 * position given when the listener was created.
 */
package app.upgrades.stages;

import app.upgrades.model.adjustments.ImageAdjustmentModel;

class IconEditStageAdjustmentListener implements ImageAdjustmentModel.OnImageAdjustmentListener{
    final IconEditStage owner;
    /**
     * Fixed at construction, so every callback reports this same index to the owner.
     */
    private final int index;

    IconEditStageAdjustmentListener(IconEditStage owner, int index){
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onChanged() {
        owner.updatePreview();
    }

    @Override
    public void onDelete() {
        owner.deleteAdjustmentByIndex(index);
    }

    @Override
    public void onMoveUp() {
        owner.moveAdjustmentUpByIndex(index);
    }

    @Override
    public void onMoveDown() {
        owner.moveAdjustmentDownByIndex(index);
    }
}
