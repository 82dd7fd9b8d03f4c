/*
 * Checks EntityDeliveryServiceParser on broken and paged server JSON, and FileUtils' directory
 * sizing and filtered recursive delete on a small temporary tree. Broken bodies must raise the
 * parser's own exception. A page of elements must keep its total, its next and prev links and its
 * typed entries. Each delete must return the number of bytes it removed.
 */
package au.com.nordario.digital.virgindestinations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ElementsDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/** The entity delivery parser on what the server may send, and the file sizes and deletes the purge relies on. */
public class ParserAndFilesTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The parser as the app's object graph builds it. */
    private static EntityDeliveryServiceParser parser() {
        // The parser is fetched from the application graph, so it is wired exactly as the app
        // wires it.
        return MainApplication.getApplication().getApplicationGraph().get(EntityDeliveryServiceParser.class);
    }

    private static ByteArrayInputStream json(String s) {
        return new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    public void malformedJsonThrowsTheParserException() {
        // There are three kinds of bad input: a truncated object, a top-level array and an empty
        // body. Each must end in EntityDeliveryServiceParserException; any other exception escapes
        // and fails the test.
        for (String body : new String[] {"{\"entityType\":\"collection\",\"entityName\":", "[1,2]", ""}) {
            try {
                parser().parseCollection(json(body));
                // fail is reached only if parsing returned normally, and its message names the
                // body that got through.
                fail("parsed: " + body);
            } catch (EntityDeliveryServiceParserException expected) {
            }
        }
    }

    @Test
    public void elementsPageKeepsItsPagingLinksAndEntries() throws Exception {
        ElementsDescriptor page = parser().parseElements(json(
            "{\"totalNumberOfItems\":5,\"_links\":{\"next\":{\"href\":\"/publication/p/view/v/elements?page=3\"},"
            + "\"prev\":{\"href\":\"/publication/p/view/v/elements?page=1\"}},\"elements\":["
            + "{\"entityType\":\"article\",\"entityName\":\"a1\",\"_links\":{\"self\":{\"href\":\"/publication/p/article/a1;version=2\"}}},"
            + "{\"entityType\":\"view\",\"entityName\":\"v2\",\"_links\":{\"self\":{\"href\":\"/publication/p/view/v2\"}}}]}"));
        // totalNumberOfItems is the server's count of 5, not the size of this page, which holds 2
        // entries.
        assertEquals(Integer.valueOf(5), page.totalNumberOfItems);
        assertEquals("/publication/p/view/v/elements?page=3", page.links.get("next").href);
        assertEquals("/publication/p/view/v/elements?page=1", page.links.get("prev").href);
        assertEquals(2, page.elements.size());
        assertTrue(page.elements.get(0) instanceof ArticleDescriptor);
        assertEquals("a1", page.elements.get(0).name);
        assertEquals("/publication/p/article/a1;version=2", page.elements.get(0).selfHref);
        // The view entry comes back as a CollectionDescriptor marked as a shell.
        assertTrue(page.elements.get(1) instanceof CollectionDescriptor);
        assertEquals(Boolean.TRUE, page.elements.get(1).isShell);
    }

    @Test
    public void sizesAndDeleteKeepingFilteredFiles() throws Exception {
        FileUtils files = new FileUtils();
        File root = tmp.newFolder("article");
        File keep = new File(root, "keep/manifest.xml");
        File drop = new File(root, "pages/deep/page1.png");
        keep.getParentFile().mkdirs();
        drop.getParentFile().mkdirs();
        // File sizes of 100, 250 and 7 bytes across nested folders give the 357-byte total checked
        // below.
        Files.write(keep.toPath(), new byte[100]);
        Files.write(drop.toPath(), new byte[250]);
        Files.write(new File(root, "index.html").toPath(), new byte[7]);

        assertEquals(357, files.getDirectorySize(root));
        // With a filter keeping manifest.xml, 250 + 7 = 257 bytes are removed. The emptied pages
        // tree goes too, while keep/ stays because it still holds a file.
        assertEquals(257, files.recursiveDelete(root, f -> f.getName().equals("manifest.xml")));
        assertTrue(keep.isFile());
        assertFalse(new File(root, "pages").exists());
        assertFalse(new File(root, "index.html").exists());
        assertEquals(100, files.getDirectorySize(root));

        // A null filter deletes everything, including root itself, and returns the remaining 100
        // bytes.
        assertEquals(100, files.recursiveDelete(root, null));
        assertFalse(root.exists());
    }
}
