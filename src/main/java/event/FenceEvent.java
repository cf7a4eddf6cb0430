/*
 * Event for a fence row. status is null only through the one-argument constructor, so receivers
 * check for null before unboxing it.
 */
package event;

import com.project.xenotictracker.model.Fence;

/** A safe-zone row action: status null opens the editor, 1 or 0 switches the fence on or off. */
public class FenceEvent {

    public final Fence fence;
    public final Integer status;

    public FenceEvent(Fence fence, int status) {
        this.fence = fence;
        this.status = status;
    }

    public FenceEvent(Fence fence) {
        this.fence = fence;
        this.status = null;
    }
}
