/*
 * Immutable pair built from the store's SKU details in GooglePurchasingService.getProducts; price
 * is display text, not a number.
 */
package au.com.nordario.digital.virgindestinations.purchasing;

/**
 * A product as the store lists it: its id and its price, formatted for display.
 */
public class Product
{
    public final String id;
    public final String price;

    public Product(String id, String price)
    {
        this.id = id;
        this.price = price;
    }
}
