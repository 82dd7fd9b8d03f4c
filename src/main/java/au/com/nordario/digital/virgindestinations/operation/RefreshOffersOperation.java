/*
 * Background operation that asks the injected EntitlementService to refresh offers for one content
 * element, writing a performance log entry before and after the call.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.ContentElement;

import javax.inject.Inject;

public class RefreshOffersOperation extends Operation<OperationProgress> {

    @Inject
    EntitlementService _entitlementService;

    private final ContentElement<?> _element;

    public RefreshOffersOperation(ContentElement<?> element) {
        super(false);
        _element = element;
    }

    /**
     * The service field is set only by members injection, so the operation must be injected before
     * it runs. If refreshOffers throws, the second log line is skipped and the exception leaves
     * doWork.
     */
    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));
        _entitlementService.refreshOffers(_element);
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
    }
}
