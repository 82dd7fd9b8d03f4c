/*
 * Records a caller-supplied last-accessed time on any purgeable item and persists it, as a
 * state-changing operation. The time is taken as given rather than read from a clock here.
 */
package au.com.nordario.digital.virgindestinations.operation.purge;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.operation.Operation;

/**
 * Operation to update the last accessed time of a purgeable item.
 */
public class UpdateAccessedTimeOperation extends Operation<Void>
{
	private final Purgeable _purgeable;
	private final long _lastAccessedTime;

	public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime)
	{
		super(true);
		_purgeable = purgeable;
		_lastAccessedTime = lastAccessedTime;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());

		// The time is set with the operation's key and only then persisted, so the stored record
		// holds the new value.
		_purgeable.setLastAccessedTime(_key, _lastAccessedTime);
		_purgeable.persist();
	}

	@Override
	public String getThreadDescription()
	{
		// The item's id is used as the thread description, the same way the purge operations
		// describe their threads.
		return _purgeable.getId();
	}

}
