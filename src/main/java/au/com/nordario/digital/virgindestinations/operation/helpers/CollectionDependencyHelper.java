/*
 * Brings a collection descriptor's dependencies up to date before the collection is used: its
 * elements list, its layout and, optionally, its content visibility. updateDependencies fans those
 * fetches out to the background executor and blocks on a latch until each task reports back. It
 * then copies the results onto the descriptor or rethrows a recorded failure. For top-level
 * collections it also makes sure the first viewable child entity is loaded, refreshing it
 * synchronously if it is still a shell.
 */
package au.com.nordario.digital.virgindestinations.operation.helpers;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.ContentVisibilityResponse;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ContentDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ElementsDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LayoutDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes;
import au.com.nordario.digital.virgindestinations.operation.exceptions.OperationException;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Field injection fills the services below after the empty constructor runs, so none of them can
 * be used from the constructor.
 */
@Singleton
public class CollectionDependencyHelper
{
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntityFactory _entityFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject EntitlementService _entitlementService;
    
    @Inject public CollectionDependencyHelper() {}

    /**
     * Blocks the calling thread until every background task it started has finished. If any task
     * recorded a failure, the one stored last is thrown and no fetched results are applied to the
     * descriptor.
     */
    public void updateDependencies(final CollectionDescriptor desc, boolean isTopLevelCollection, final boolean shouldCheckForContentVisibility) throws Throwable
    {
        boolean shouldCheckForElementsAndLayout = true;
        
        // When the descriptor already embeds both elements and layout, no fetch is needed. The
        // embedded layout gets a self link copied from the collection's "layout" link and is
        // persisted directly.
        if (desc.elements != null && desc.layout != null)
        {
            desc.isShell = false;
            shouldCheckForElementsAndLayout = false;
            desc.layout.links = new HashMap<String, LinkDescriptor>();
            LinkDescriptor selfLink = new LinkDescriptor();
            selfLink.name = "self";
            selfLink.href = desc.links.get("layout").href;
            desc.layout.links.put("self", selfLink);
            desc.layout.selfHref = selfLink.href;
            
            // Embedded card templates complete the layout, so it is marked non-shell; without them
            // the layout's shell flag is left as parsed.
            if (desc.cardTemplates != null)
            {
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }
            
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
        }
        
        // The count must equal the number of tasks scheduled below, because each task counts down
        // exactly once. For example, a shell collection with a visibility check gives 1 + 2 = 3,
        // while embedded data with no check gives 0, so await returns at once.
        int latchSize = (shouldCheckForContentVisibility ? 1 : 0) + (shouldCheckForElementsAndLayout ? 2 : 0);
        
        final CountDownLatch latch = new CountDownLatch(latchSize);
        // These references carry results from the worker threads back to the caller; reading them
        // after latch.await sees every value set before each countDown.
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
        final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<ContentVisibilityResponse>();
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();
        
        if (shouldCheckForElementsAndLayout)
        {
            // Thrown before any task is scheduled, so nothing is left waiting on the latch.
            if (desc.links == null) throw new Exception("No links in Collection descriptor.");
            
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");
    
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                    try
                    {
                        // With no elements link the task only counts down, elementsDesc stays
                        // null, and desc.elements keeps its current value.
                        if (elementsLink != null)
                        {
                            String linkUrl = _settingsService.createDeliveryUrl(elementsLink.href);
                            Request request = _httpUtils.createRequestBuilder()
                                                        .url(linkUrl)
                                                        .addHeader("Accept", VersionedEntityMimeTypes.VIEW_ELEMENTS)
                                                        .build();
                            Response response = _httpUtils.getHttpClient().newCall(request).execute();
                            ResponseBody body = response.body();
                            try
                            {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                // A failure is recorded unless the status is successful and the
                                // content type matches; a 500, for example, is recorded as
                                // "Invalid Server Response: 500".
                                if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW_ELEMENTS))
                                {
                                    elementsDesc.set(_entityParser.parseElements(body.byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                }
                                else
                                {
                                    exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: "+response.code())));
                                }
                            } finally {
                                // Closing in finally releases the response even when parsing
                                // throws; errors while closing are ignored.
                                if (body != null) try { body.close(); } catch(IOException e) {}
                            }
                        }
                    } catch(IOException e) {
                        exception.set(new Exception("Elements update failed", e));
                    } catch (EntityDeliveryServiceParserException e)
                    {
                        exception.set(new Exception("Elements update failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
            
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        if (layoutLink != null)
                        {
                            // This local desc shadows the collection descriptor and refers to the
                            // layout parsed from the link.
                            LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            Layout layout = _entityFactory.getOrCreateLayout(desc);
                            try
                            {
                                // A persist failure is recorded, but the task still goes on to
                                // refresh a shell layout.
                                layout.persist();
                            } catch (SQLException e)
                            {
                                exception.set(e);
                            }
                            // A layout that is still a shell is refreshed synchronously on this
                            // worker thread; any end state other than COMPLETED counts as a
                            // failure.
                            if (layout.isShell())
                            {
                                try {
                                    EntityRefreshOperation op = layout.refresh();
                                    op.waitForCompletion();
                                    if (!op.getState().equals(OperationState.COMPLETED))
                                    {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                } catch (InterruptedException e)
                                {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                } catch (OperationException e)
                                {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    } finally {
                        // Counting down in finally covers every path, including unchecked
                        // exceptions, so the caller's await cannot hang on this task.
                        latch.countDown();
                    }
                }
            });
        }
        
        if (shouldCheckForContentVisibility)
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try {
                        // Stores null when the collection has no restricted map, which leaves the
                        // descriptor's visibility response untouched below.
                        contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
                    } catch (IOException e)
                    {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        
        
        // Waits with no timeout; an interrupt here propagates through the method's throws clause.
        latch.await();
        
        if (exception.get() != null) throw exception.get();
        // Elements are replaced only when a fetch produced them, so embedded elements or a missing
        // link keep the existing list.
        if (elementsDesc.get() != null) desc.elements = elementsDesc.get();
        if (contentVisibilityResponse.get() != null) 
        {
            desc.contentVisibilityResponse = contentVisibilityResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }
        
        // Runs after the fetched elements are applied, so the top-level check sees the fresh list.
        if (isTopLevelCollection) updateTLCDependencies(desc);
    }
    
    /**
     * Returns null without contacting the entitlement service when the descriptor has no
     * restricted collection map.
     */
    public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException
    {
        return (desc.restrictedCollectionMap != null ? _entitlementService.getContentVisibility(desc.restrictedCollectionMap) : null);
    }

    /**
     * Fails the whole update when a top-level collection has nothing viewable, and otherwise
     * blocks until its first viewable entity is fully loaded.
     */
    private void updateTLCDependencies(CollectionDescriptor desc) throws Throwable
    {
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
        
        if (cd == null) throw new Exception("Top level collection "+desc.title+" does not contain any viewable elements");
        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
        
        // A null entity from the factory, or one that is already loaded, needs no refresh.
        if (firstViewableEntity != null && firstViewableEntity.isShell())
        {
            try {
                EntityRefreshOperation op = firstViewableEntity.refresh();
                op.waitForCompletion();
                if (!op.getState().equals(OperationState.COMPLETED))
                    throw new Exception("Failed to update first top level entity");
            } catch (InterruptedException e)
            {
                throw new Exception("Entity update was interrupted", e);
            } catch (OperationException e)
            {
                throw new Exception("Entity update didn't start correctly", e);
            }
        }
    }

    /**
     * Returns the first element, in list order, that is a collection or an article, skipping other
     * content types. Returns null when the descriptor is null or holds no such element.
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor)
    {
        if (elementsDescriptor != null)
        {
            for (ContentDescriptor desc : elementsDescriptor.elements)
            {
                if (desc instanceof CollectionDescriptor || desc instanceof ArticleDescriptor) return desc;
            }
        }
        return null;
    }
    
    
}
