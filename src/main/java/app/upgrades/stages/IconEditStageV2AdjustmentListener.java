/*
 * Forwards adjustment events from an ImageAdjustmentModel to an IconEditStageV2, tagged with the
 * position given when the listener was created.
 */
package app.upgrades.stages;

import app.upgrades.model.adjustments.ImageAdjustmentModel;

class IconEditStageV2AdjustmentListener implements ImageAdjustmentModel.OnImageAdjustmentListener{
    final IconEditStageV2 owner;
    /**
     * Fixed at construction, so every callback reports this same index to the owner.
     */
    private final int index;

    IconEditStageV2AdjustmentListener(IconEditStageV2 owner, int index){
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
