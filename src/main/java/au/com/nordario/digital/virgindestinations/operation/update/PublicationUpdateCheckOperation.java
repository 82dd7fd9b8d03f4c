/*
 * Adds to the generic publication update so that a new publication descriptor also brings its
 * top-level collection up to date before the publication entity is stored. processDependencies is
 * called by the inherited doWork only for a descriptor that really differs. It extracts the
 * top-level collection descriptor and gets the filtered collection and its unversioned reference
 * from the shared factory. When that collection's id differs from the current publication's, it
 * blocks until the collection has been refreshed or checked.
 */
package au.com.nordario.digital.virgindestinations.operation.update;

import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.PublicationDescriptor;

public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation
{
    private UnversionedReference<Publication> _publication;

    public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity)
    {
        super(entity);

        _publication = entity;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        PublicationDescriptor desc = (PublicationDescriptor) newDesc;

        CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
        if (topLevelContentDescriptor == null)
        {
            // A descriptor without a top-level collection aborts the update, so the new
            // publication is never created.
            throw new Exception("No top level collection in the publication descriptor");
        }

        // Get or create a filtered collection for the newly loaded descriptor.
        Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);

        // The reference is keyed by the collection's entity id, so repeated calls for the same id
        // reuse one reference.
        UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);

        // Only a change of entity id triggers work; a new version of the same top-level collection
        // is left to that collection's own update.
        if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId()))
        {
            // The top level collection changed; update it
            if (reference.getCurrent().isShell())
            {
                // Reference is a shell, so refresh it
                reference.getCurrent().refresh().waitForCompletion();
            }
            else
            {
                // waitForCompletion blocks, so the publication update finishes only after this
                // collection check has run.
                reference.checkForUpdate(true, false).waitForCompletion();
            }
        }
    }
}
