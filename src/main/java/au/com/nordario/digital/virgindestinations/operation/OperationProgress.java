package au.com.nordario.digital.virgindestinations.operation;

/**
 * A specialized state for the operation to provide its progress, which may be progress expressed as percent, or
 * something measurable such as progress compared to total bytes to download.
 */
public interface OperationProgress
{
    /**
     * The percent is a separate value alongside the current and maximum counts, such as bytes.
     */
    double getProgressPercent();
    long getCurrentProgress();
    long getMaxProgress();
}
