/*
 * Checks the delivery service for a newer version of an entity held by an unversioned reference
 * and stores it when it really differs. doWork calls getLatestVersion, which requests the current
 * entity's latest-version link with a version-specific MIME type and parses the body through the
 * current entity. A new entity is created only when the descriptor is non-null, differs from the
 * current one and is unknown to the factory. Subclasses hook in through processDependencies, which
 * runs before the entity is created, and the injected fields must be set before doWork runs.
 */
package au.com.nordario.digital.virgindestinations.operation.update;

import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Loads the latest descriptor of an entity in the background and then persists the new entity if it is different than the one currently being
 * held.
 */
public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress>
{
    //=========================================================================
    // Private Variables
    //=========================================================================
    @Inject
    HttpUtils             _httpUtils;

    @Inject
    SettingsService       _settingsService;

    @Inject
    EntityFactory         _entityFactory;

    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    /**
     * The same reference is read for the request and updated with the result.
     */
    private UnversionedReference<T> _reference;

    //=========================================================================
    // Constructors
    //=========================================================================
    public EntityUpdateCheckOperation(UnversionedReference<T> entity)
    {
        super(true);

        _reference = entity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_reference.getCurrent()));

        //Get our latest descriptor.
        EntityDescriptor desc = getLatestVersion();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_reference.getCurrent()));

        // Any failing condition skips creation: a null descriptor, one that is the same as or
        // similar to the current entity, or one the factory already knows all leave the
        // reference's latest unchanged.
        if (desc != null && !_reference.getCurrent().isSame(desc) && !_entityFactory.hasEntity(desc) && !_reference.getCurrent().isSimilar(desc))
        {
            // Dependencies are handled before the entity exists, so a failure here prevents the
            // new version from being stored.
            processDependencies(desc);
            T entity = (T) _entityFactory.getOrCreateEntity(desc);
            entity.persist();
            _reference.setLatest(entity);
        }

        // The update is marked complete and persisted whether or not a new version was found.
        _reference.setUpdateCompleted();
        _reference.persist();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));
    }

    //=========================================================================
    // Protected Methods
    //=========================================================================
    /**
     * Loads the latest version of the current entity.
     * @return the descriptor of the latest version
     * @throws EntityDeliveryServiceParserException
     * @throws IOException
     * @throws DistributionException if the response is unsuccessful or has an invalid content type
     */
    protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException
    {
    	// The MIME type chosen for the current entity both tags the request and validates the
    	// response.
    	String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());
    	
        // The URL comes from the settings service applied to the current entity's latest-version
        // link.
        Request request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(_reference.getCurrent().getLatestVersionHref())).build();
        request = _httpUtils.addMimeType(request, mimeType);
		// The call is synchronous, blocking the thread that runs doWork until the response
		// arrives.
		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		
		ResponseBody body = response.body();
		try
		{
			// A non-success status or a content type that does not match the requested MIME type
			// becomes a DistributionException carrying the request URL and status code.
			if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, mimeType))
			{
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, request.url(), response.code());
			}
			
			// Parsing goes through the current entity so the returned descriptor matches that
			// entity's kind; the stream is fully read before the finally block closes the body.
			return _reference.getCurrent().jsonToDescriptor(body.byteStream());
		}
		finally
		{
			// The body is closed on every path, including exceptions; close failures are swallowed
			// so they cannot replace the parse result or the original exception.
			if (body != null)
			{
				try
				{
					body.close();
				}
				catch (IOException e) 
				{
					// Safe to ignore
				}
			}
		}
    }

    /**
     * Updates any entities that are dependent on this entity.
     * 
     * @param newDesc
     * @throws Throwable
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
    }

    @Override
    public String getThreadDescription()
    {
        return _reference.toString();
    }
}
