/*
 * Pins Europe from its browse page through the shared steps and waits until both its articles are
 * stored.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J40: the toolbar's pin button stores europe's articles. */
@RunWith(RobolectricTestRunner.class)
public class PinTest extends PinTestSupport {

    @Test
    public void pinningEuropeStoresItsArticles() throws Exception {
        pinEurope();
    }
}
