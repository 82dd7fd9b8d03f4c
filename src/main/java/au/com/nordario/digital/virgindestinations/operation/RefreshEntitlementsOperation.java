/*
 * Refreshes entitlements for one content element's product ids unless the element already holds an
 * entitlement, logging a timing line before and after. A failure is recorded through the logging
 * service and rethrown, so the done line is logged only on success.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.ContentElement;

import javax.inject.Inject;

public class RefreshEntitlementsOperation extends Operation<OperationProgress>
{

    @Inject EntitlementService _entitlementService;
    @Inject LoggingService _loggingService;

    private final ContentElement<?> _element;

    public RefreshEntitlementsOperation(ContentElement<?> element)
    {
        super(true);
        _element = element;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
        try
        {
            // Only refresh when the element is not already entitled
            if (!_element.hasEntitlement())
            {
                // Every product id of the element goes into one refresh call.
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }
        }
        catch (Exception e)
        {
            // Sets the element id, event and message on a new log builder, then rethrows the
            // exception unchanged so the caller sees the original failure.
            _loggingService.createLogBuilder()
            .setEntityId(_element.getId())
            .setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError)
            .setMessage("Error updating entitlements");
            throw e;
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
}
