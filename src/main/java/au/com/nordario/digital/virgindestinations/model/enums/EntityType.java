/*
 * Maps content element subclasses to the kinds a collection element can point at, and gives each
 * kind the entity type name used for lookups. parse works on the runtime type. toString returns
 * the type name instead of the constant name, so code that stores the constant must use name(),
 * and code that needs the type name must use toString().
 */
package au.com.nordario.digital.virgindestinations.model.enums;

import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;

/**
 * Kind of content a collection element points at. The name is what the collectionelement table
 * stores; toString() gives the entity type name that ContentElement.queryById expects.
 */
public enum EntityType {
    ARTICLE("Article"),
    BANNER("Banner"),
    VIEW("Collection"),
    FILTERED_COLLECTION("FilteredCollection");

    private final String _typeName;

    EntityType(String typeName) {
        _typeName = typeName;
    }

    /**
     * FilteredCollection is checked before its superclass Collection. Other content gives null.
     */
    public static EntityType parse(ContentElement<?> contentElement) {
        if (contentElement instanceof Article) {
            return ARTICLE;
        } else if (contentElement instanceof Banner) {
            return BANNER;
        } else if (contentElement instanceof FilteredCollection) {
            return FILTERED_COLLECTION;
        } else if (contentElement instanceof Collection) {
            return VIEW;
        }
        // Null, or a content element of any other subclass, reaches this line and gives null, so
        // callers must handle a null result.
        return null;
    }

    @Override
    public String toString() {
        return _typeName;
    }
}
