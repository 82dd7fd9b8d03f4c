package au.com.nordario.digital.virgindestinations.content;

import android.graphics.Rect;

/**
 * Content that is told the scale it is shown at and the part of it that is visible.
 */
public interface IScalableContent {
    /**
     * @param anchorScalingFactor the scale at which the content is shown unzoomed (fit)
     * @param currentScalingFactor the scale the content is shown at now
     * @param viewportWhenScaled the visible area, in the coordinates of the caller's children
     * @param scaleEnd true once the scale gesture has ended
     */
    void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewportWhenScaled, boolean scaleEnd);

    /**
     * @param viewportWhenScaled the visible area, in the coordinates of the caller's children
     * @param inputActive true while the visible area is still moving
     */
    void setViewportWhenScaled(Rect viewportWhenScaled, boolean inputActive);
}
