/*
 * Describes where and how a collection view should begin loading: a Type from a fixed set of modes
 * plus only the fields that mode needs, with every other field left null. Each constructor fills
 * one group of fields and nulls the rest, so a getter returns null for data its mode does not
 * carry. A Target names a view or article to reach, and CollectionTarget and ArticleTarget fix its
 * TargetType. Every field is final except the collection element id, which setCollectionElementId
 * can replace after construction.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, as are the nested Target classes; writing an instance out also needs every
 * ArticleDescriptor it holds, and any Collection.OpenTo in a target, to be serializable.
 */
public class LoadAt implements Serializable {

    /**
     * Names a destination by TargetType and name; unlike LoadAt's own fields, both are public and
     * can be reassigned.
     */
    public static class Target implements Serializable {
        public TargetType type;
        public String name;

        public Target(TargetType type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            // hashCode is Object's identity hash here, since no class in this hierarchy overrides
            // it, so two targets with equal type and name still print differently; subclass fields
            // such as openTo and fragment are not printed.
            return "[ " + getClass().getSimpleName() + ":" + hashCode() + " type=" + type + ", name=" + name + " ]";
        }
    }

    public static class CollectionTarget extends Target {
        public Collection.OpenTo openTo;

        public CollectionTarget(String name, Collection.OpenTo openTo) {
            // A collection target is always of type VIEW; openTo is stored as given.
            super(TargetType.VIEW, name);
            this.openTo = openTo;
        }
    }

    public static class ArticleTarget extends Target {
        public String fragment;

        public ArticleTarget(String name, String fragment) {
            // An article target is always of type ARTICLE; fragment is kept exactly as passed.
            super(TargetType.ARTICLE, name);
            this.fragment = fragment;
        }
    }

    public static enum Type {
        LOAD_VIA_TOP_LEVEL_CONTENT,
        LOAD_VIA_ELEMENT_ID, // element id
        LOAD_VIA_FIND_ELEMENT, // via element (parent), target (child)
        LOAD_VIA_GET_ENTITY,
        LOAD_VIA_LOCAL_CACHE,
        LOAD_VIA_SIDELOADING, // list of sideload directories
        LOAD_VIA_PHONEGAP_SERVER, //phonegapServer
        LOAD_VIA_SEARCH, // search string
        LOAD_VIA_SEARCH_RESULT,
    }
    
    public static enum TargetType {
        VIEW("view"),
        ARTICLE("article"),
        ;
    
        /**
         * Lowercase label such as "view"; it is separate from Enum.name(), which returns "VIEW".
         */
        public final String name;
        private TargetType(String t) { name = t; }
    }

    private final Type _type;
    /**
     * Not final because setCollectionElementId may replace it after construction.
     */
    private Integer _collectionElementId;
    private final Target _parentTarget;
    private final Target _childTarget;
    private final String _publicationId;
    private final Integer _topLevelCollectionElementId;
    private final String _topLevelCollectionId;
    private final ArrayList<String> _sideloadDirs;
    private final String _searchString;
    private final ArrayList<ArticleDescriptor> _articleDescriptors;
    private final String _phonegapServer;

    public LoadAt(Type type, Integer collectionElementId) {
        _type = type;
        // Unlike the other short constructors, this one stores the id as passed, so it can be null
        // if the caller passes null.
        _collectionElementId = collectionElementId;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    public LoadAt(Type type, ArrayList<String> sideloadDirs) {
        _type = type;
        // Modes with no element id get -1 instead of null, so getCollectionElementId returns a
        // non-null value for them unless it is set later.
        _collectionElementId = -1;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = sideloadDirs;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors) {
        _type = type;
        _collectionElementId = -1;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = null;
        _phonegapServer = phonegapServer;
        _articleDescriptors = articleDescriptors;
    }

    /**
     * Search modes carry the search string and a child target, while parentTarget stays null.
     */
    public LoadAt(Type type, String searchString, Target childTarget) {
        _type = type;
        _collectionElementId = -1;
        _parentTarget = null;
        _childTarget = childTarget;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = searchString;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    public LoadAt(Type type, Integer collectionElementId, Target parentTarget, Target childTarget, CollectionContext context, ArrayList<String> sideloadDirs) {
        _type = type;
        _collectionElementId = collectionElementId;
        _parentTarget = parentTarget;
        _childTarget = childTarget;
        // With a non-null context, the publication id, drawer collection element id and drawer
        // collection id are copied at construction, so later changes to the context are not seen
        // here; each chained getter must return non-null or a NullPointerException follows. A null
        // context leaves all three null.
        _publicationId = (null != context ? context.getPublication().getCurrent().getId() : null);
        _topLevelCollectionElementId = (null != context ? context.getDrawerCollectionElement().getId() : null);
        _topLevelCollectionId = (null != context ? context.getDrawerCollection().getId() : null);
        _sideloadDirs = sideloadDirs;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    public Type getType() {
        return _type;
    }

    public Integer getCollectionElementId() {
        return _collectionElementId;
    }

    public Target getParentTarget() {
        return _parentTarget;
    }

    public Target getChildTarget() {
        return _childTarget;
    }

    public String getPublicationId() {
        return _publicationId;
    }

    public Integer getTopLevelCollectionElementId() {
        return _topLevelCollectionElementId;
    }

    public ArrayList<String> getSideloadDirs() {
        return _sideloadDirs;
    }

    public String getPhonegapServer() { return _phonegapServer; }

    public ArrayList<ArticleDescriptor> getArticleDescriptors() {
        return _articleDescriptors;
    }

    public String getSearchString() {
        return _searchString;
    }

    public void setCollectionElementId(Integer id) {
        _collectionElementId = id;
    }

    @Override
    public String toString() {
        // Omits sideload dirs, search string, article descriptors and phonegap server, so for
        // those modes only the type, id and null fields show.
        return "[ " + getClass().getSimpleName() + ":" + hashCode() + ", type=" + _type +
            ", collectionElementId=" + _collectionElementId +
            ", parentTarget=" + _parentTarget +
            ", childTarget=" + _childTarget +
            ", publicationId=" + _publicationId +
            ", topLevelCollectionId=" + _topLevelCollectionId +
            ", topLevelCollectionElementId=" + _topLevelCollectionElementId + " ]";
    }
}
