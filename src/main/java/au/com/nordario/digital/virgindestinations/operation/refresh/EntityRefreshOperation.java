package au.com.nordario.digital.virgindestinations.operation.refresh;

import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Fetches an entity's current descriptor from the delivery service. If the version is the same,
 * the entity is updated in place; otherwise a newer entity is created and the unversioned
 * reference is pointed at it. A collection's new visibility answer also gets its filtered
 * collection, which the reference applies at once when the version is the same.
 */
public class EntityRefreshOperation extends Operation<OperationProgress>
{
    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    LoggingService _loggingService;

    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    private final Entity<?> _entity;

    public EntityRefreshOperation(Entity<?> entity)
    {
        super(true);
        _entity = entity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));

        String href = _entity.getSelfHref();
        String latestHref = _entity.getLatestVersionHref();
        // Collections are fetched from their latest-version link when one is known, so a refresh
        // can move to a newer version. Other entities always use their own href.
        if (_entity instanceof Collection && latestHref != null)
        {
            href = latestHref;
        }
        String mimeType = _versionedMimeTypes.getMimeType(_entity);
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(href))
                .build();
        // The same mime type is checked against the response later, so both must come from the one
        // lookup.
        request = _httpUtils.addMimeType(request, mimeType);

        // This is a blocking call on the operation's thread. A connection failure propagates as an
        // IOException and nothing is logged to the logging service.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
        try
        {
            // A 2xx response with the wrong content type is handled like an HTTP error: it is
            // logged with the status code and thrown as BAD_RESPONSE.
            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, mimeType))
            {
                String errorMessage = "Invalid EDS response: " + response.toString();
                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = Integer.toString(response.code());
                clientEventPayload.message = errorMessage;
                _loggingService.createLogBuilder()
                        .setEntityId(_entity.getId())
                        .setClientEvent(LoggingService.ClientEvent.UpdateError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(clientEventPayload)
                        .send();
                DistributionException e = new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMessage, null, request.url(), response.code());
                throw e;
            }

            EntityDescriptor desc = _entity.jsonToDescriptor(body.byteStream());
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));

            if (desc != null)
            {
                // Dependencies are processed before this entity is touched. An exception from a
                // subclass hook aborts the refresh and leaves the entity unchanged.
                processDependencies(desc);

                if (_entity.isSame(desc))
                {
                    // checking whether the passed in descriptor is the same version of this content as the
                    // version of the currently held _entity
                    _entity.updateWith(_key, this, desc, false);
                    _entity.persist();
                }
                // A collection of the same version whose descriptor brings a visibility answer with no
                // filtered collection yet gets one too, and it is applied at once
                if (desc instanceof CollectionDescriptor
                        && (!_entity.isSame(desc) || ((CollectionDescriptor)desc).isFilterable())
                        && !_entityFactory.hasFilteredCollection((CollectionDescriptor)desc)
                        || !_entity.isSame(desc) && !_entityFactory.hasEntity(desc))
                {
                    // this descriptor points to newer content (or newly filtered content) so we want to construct a new entity for it
                    Entity newEntity = _entityFactory.getOrCreateEntity(desc);
                    // The new entity is persisted before the unversioned reference is pointed at
                    // it.
                    newEntity.persist();

                    // point the unversioned reference of the current entity at the new entity
                    UnversionedReference<Entity> oldEntity;
                    // Only the lookup runs under the shared database lock.
                    synchronized (UnversionedReference.DATABASE_LOCK)
                    {
                        oldEntity = (UnversionedReference<Entity>)UnversionedReference.getDao().queryForId(_entity.getEntityId());
                    }
                    // If there is no unversioned reference row, there is nothing to repoint, but
                    // the new entity stays persisted.
                    if (oldEntity != null)
                    {
                        oldEntity.setLatest(newEntity);
                        if (_entity.isSame(desc))
                        {
                            oldEntity.update(false);
                        }
                    }
                }
            }
        }
        finally
        {
            // The body is closed on every path, including the error throw. A failing close does
            // not change the outcome of the refresh.
            if (body != null)
            {
                try
                {
                    body.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
    }

    /**
     * Hook that runs with each parsed non-null descriptor before the entity is updated or
     * replaced. Throwing aborts the refresh. The default does nothing.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {

    }

    @Override
    public String getThreadDescription()
    {
        return _entity.toString();
    }

}
