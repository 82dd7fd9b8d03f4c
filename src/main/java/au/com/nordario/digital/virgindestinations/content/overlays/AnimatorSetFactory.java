package au.com.nordario.digital.virgindestinations.content.overlays;

import android.animation.AnimatorSet;

/**
 * Factory class for {@link android.animation.AnimatorSet} objects
 */
public class AnimatorSetFactory
{
    /**
     * Creates a new {@link android.animation.AnimatorSet}
     */
    public AnimatorSet createAnimatorSet()
    {
        // A fresh, unstarted set on every call, so callers never share animator state; routing
        // creation through an instance lets it be replaced.
        return new AnimatorSet();
    }
}
