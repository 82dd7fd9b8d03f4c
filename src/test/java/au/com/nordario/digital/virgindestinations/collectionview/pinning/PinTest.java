package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinTest extends PinTestSupport {

    @Test
    public void pinningEuropeStoresItsArticles() throws Exception {
        pinEurope();
        File storage = RuntimeEnvironment.application.getExternalFilesDir(null);
        assertTrue(onDisk(storage, "<h1>Lisbon days</h1>") && onDisk(storage, "<h1>Travel notes</h1>"));
    }
}
