package au.com.nordario.digital.virgindestinations.collectionview.drawer;

/**
 * An entry of the navigation drawer: its type and an optional payload.
 */
public class DrawerMenuItem {

    /**
     * The extra is a CollectionElement for elements, the AuthenticationModel for sign-in, a logo
     * href String for the brand image, else null.
     */
    public final ItemType type;
    public final Object extra;

    public DrawerMenuItem(ItemType type, Object extra) {
        this.type = type;
        this.extra = extra;
    }

    public DrawerMenuItem(ItemType type) {
        this.type = type;
        this.extra = null;
    }

    public enum ItemType {
        BRANDING_IMAGE,
        COLLECTION_ELEMENT,
        SIGN_IN,
        SETTINGS,
        MY_PROJECTS,
        DIVIDER,
        TEST_ACTIVITY
    }
}
