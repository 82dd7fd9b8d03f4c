/*
 * Stores a parsed card template in the database and reads it back with a fresh query. The test
 * checks that name, version, shell flag, size, index, blueprint, background color and metadata
 * group all survive the round trip.
 */
package au.com.nordario.digital.virgindestinations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistenceRoundTripTest {

    @Test
    public void cardTemplateComesBackFromTheDatabaseAsItWasStored() throws Exception {
        EntityDeliveryServiceParser parser = MainApplication.getApplication().getApplicationGraph().get(EntityDeliveryServiceParser.class);
        CardTemplate stored = new CardTemplate(parser.parseCardTemplate(new ByteArrayInputStream((
            "{\"entityType\":\"cardTemplate\",\"entityName\":\"wide\",\"version\":\"3\","
            + "\"_links\":{\"self\":{\"href\":\"/publication/p/cardTemplate/wide;version=3\"}},"
            + "\"width\":2,\"height\":3,\"blueprint\":\"image-left\",\"backgroundColor\":\"#80102030\","
            + "\"metadataGroup\":{\"align\":\"bottom\",\"field1\":{\"text\":\"{title}\",\"fontSize\":\"22dip\"}}}")
            .getBytes(StandardCharsets.UTF_8))));
        stored.persist();

        // Clearing the DAO's object cache makes queryForId build a new object from the stored row.
        // Without this the same instance could come back, which the assertNotSame below would
        // catch.
        CardTemplate.getDao().getObjectCache().clearAll();
        CardTemplate read = CardTemplate.getDao().queryForId(stored.getId());

        assertNotNull(read);
        assertNotSame(stored, read);
        assertEquals("wide", read.getName());
        assertEquals("3", read.getVersion());
        // isShell being false shows that the full record was stored, not a placeholder.
        assertFalse(read.isShell());
        assertEquals(2, read.getWidth());
        assertEquals(3, read.getHeight());
        assertEquals(stored.getIndex(), read.getIndex());
        // The JSON blueprint value image-left comes back as IMAGE_ON_LEFT.
        assertEquals(CardTemplate.CardBlueprint.IMAGE_ON_LEFT, read.getBlueprint());
        // The #AARRGGBB string becomes an int with alpha 0x80 in the top byte. Written as a Java
        // literal, 0x80102030 is a negative int, and the stored value must match it exactly.
        assertEquals(0x80102030, read.getBackgroundColor());
        // The {title} placeholder is stored as plain text and is not filled in.
        assertEquals("{title}", read.getMetadataGroup().field1.text);
    }
}
