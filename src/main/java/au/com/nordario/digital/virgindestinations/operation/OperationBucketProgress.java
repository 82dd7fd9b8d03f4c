/*
 * Adds up progress across several operations. It keeps each operation's last reported current and
 * max values and adjusts running totals by the difference, so a repeated report from one operation
 * replaces its earlier value instead of adding to it. Every accessor synchronizes on the object.
 */
package au.com.nordario.digital.virgindestinations.operation;

import java.util.HashMap;
import java.util.Map;

public class OperationBucketProgress implements OperationProgress {

	private final Map<Operation, Long> _currentProgressMap = new HashMap<Operation, Long>();

	private final Map<Operation, Long> _maxProgressMap = new HashMap<Operation, Long>();

	private int _currentProgress = 0;

	private int _maxProgress = 0;

	public OperationBucketProgress() {
	}

	@Override
	synchronized public long getCurrentProgress() {
		return _currentProgress;
	}

	@Override
	synchronized public long getMaxProgress() {
		return _maxProgress;
	}

	/**
	 * The delta is taken against this operation's previous report, and a null progress counts as
	 * zero. Example: A reports 10/100, giving 10/100; A then reports 30/100, a delta of 20, giving
	 * 30/100; B reports 5/50, giving 35/150.
	 */
	synchronized public void updateOperationProgress(Operation<OperationProgress> operation) {
		final Long lastProgress = _currentProgressMap.get(operation);
		final OperationProgress op = operation.getProgress();
		final Long currentProgress = op == null ? 0L : op.getCurrentProgress();
		_currentProgressMap.put(operation, currentProgress);
		final long deltaFromOperation = currentProgress - (lastProgress == null ? 0 : lastProgress);
		_currentProgress += deltaFromOperation;

		final Long oldMax = _maxProgressMap.get(operation);
		final Long newMax = op == null ? 0L : op.getMaxProgress();
		_maxProgressMap.put(operation, newMax);
		_maxProgress += ((newMax - (oldMax == null ? 0 : oldMax)));
	}

	/**
	 * Returns a fraction from the totals, not a percentage. A zero current value returns 0.0
	 * without dividing; for example, 35/150 gives about 0.233.
	 */
	@Override
	synchronized public double getProgressPercent() {
		return _currentProgress == 0 ? 0.0 : (1.0 * _currentProgress) / (_maxProgress);
	}
}
