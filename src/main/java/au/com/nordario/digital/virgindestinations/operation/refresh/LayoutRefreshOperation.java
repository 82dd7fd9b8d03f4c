/*
 * Refreshes a layout through the parent flow. Before versions are compared, it makes sure each
 * card template listed under the descriptor's cardTemplates link exists and is stored. Templates
 * that are only shells are refreshed in parallel on the background executor while this thread
 * waits for all of them. A worker failure is recorded in a shared field and rethrown on the
 * refresh thread after the wait, so it fails the layout refresh.
 */
package au.com.nordario.digital.virgindestinations.operation.refresh;

import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.vo.CardTemplateDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LayoutDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.exceptions.OperationException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation
{
    @Inject
    EntityFactory _entityFactory;

    @Inject
    BackgroundExecutor _executor;

    private final Layout _layout;
    /**
     * Written by worker tasks whose template refresh fails; if several fail, whichever task writes
     * last wins. It is read only after the latch wait, and a latch count-down happens-before the
     * matching await returns, so the write is visible here.
     */
    private Exception _exception;

    public LayoutRefreshOperation(Layout layout)
    {
        super(layout);
        _layout = layout;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        LayoutDescriptor desc = (LayoutDescriptor)newDesc;
        // With no cardTemplates link there is nothing to prepare, and the layout refresh continues
        // without waiting.
        LinkDescriptor link = desc.links.get("cardTemplates");
        if (link != null)
        {
            List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>)link.otherData.get("cardTemplates");
            // The count equals the number of descriptors, and each one counts down exactly once:
            // non-shell templates inline, shell templates in the worker's finally block. For
            // example, with three templates of which one is a shell, two count down here and await
            // returns when that worker finishes. An empty list gives a count of zero, and await
            // returns at once.
            CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());
            for (CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors)
            {
                CardTemplate template = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
                template.persist();

                // Only shell templates are fetched; a template that is already complete is just
                // stored.
                if (template.isShell())
                {
                    _executor.execute(refreshCardTemplate(template, latch));
                }
                else
                {
                    latch.countDown(); // Skip the wait
                }
            }
            // Blocks the refresh thread until every shell refresh has ended, successfully or not.
            latch.await();

            // Surfaces a worker failure on this thread, so the parent stops before updating the
            // layout.
            if (_exception != null)
            {
                throw _exception;
            }
        }
    }

    /**
     * Builds the task for one template. The task records failure in _exception instead of
     * throwing, because exceptions thrown on the executor would not reach the refresh thread.
     */
    private Runnable refreshCardTemplate(final CardTemplate template, final CountDownLatch latch)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    EntityRefreshOperation op = template.refresh();
                    // Blocks this worker until the template's own refresh operation finishes.
                    op.waitForCompletion();

                    // Any final state other than COMPLETED counts as a failure.
                    if (!op.getState().equals(OperationState.COMPLETED))
                    {
                        _exception = new Exception("Failed to refresh CardTemplate");
                    }
                }
                catch (InterruptedException e)
                {
                    _exception = new Exception("CardTemplate update was interrupted", e);
                }
                catch (OperationException e)
                {
                    _exception = new Exception("CardTemplate update didn't start correctly", e);
                }
                finally
                {
                    // Counts down on every exit path, including unchecked exceptions, which leave
                    // _exception untouched; without this the layout refresh would wait forever.
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription()
    {
        return _layout.toString();
    }

}
