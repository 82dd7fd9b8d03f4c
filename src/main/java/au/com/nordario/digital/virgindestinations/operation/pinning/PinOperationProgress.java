/*
 * Holds a fixed maximum and a current count that one thread sets while others read it; the
 * volatile field makes each new count visible to readers.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress
{
    private final long _maxProgress;
    private volatile long _currentProgress;

    public PinOperationProgress(long maxProgress)
    {
        _maxProgress = maxProgress;
    }

    @Override
    public long getMaxProgress()
    {
        return _maxProgress;
    }

    @Override
    public long getCurrentProgress()
    {
        return _currentProgress;
    }

    @Override
    public double getProgressPercent()
    {
        // Returns a fraction, not a percentage: 25 of 200 gives 0.125. With a maximum of zero,
        // double division yields NaN or infinity.
        return (double) _currentProgress / (double) _maxProgress;
    }

    public void setCurrentProgress(long currentProgress)
    {
        _currentProgress = currentProgress;
    }
}
