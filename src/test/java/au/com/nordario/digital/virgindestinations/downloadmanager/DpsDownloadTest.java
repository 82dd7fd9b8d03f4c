/*
 * Checks that DpsDownloadManager continues a paused download from the bytes already in its temp
 * file. A local HttpServer sends the first 100000 of 300000 random bytes, stalls until the test
 * has paused, and answers any later Range request with the rest. After resume the test checks the
 * Range header that was sent, the finished file's contents and that the temp file was removed.
 */
package au.com.nordario.digital.virgindestinations.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.com.nordario.digital.virgindestinations.AppTestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DpsDownloadTest extends AppTestSupport {

    @Test
    public void pausedDownloadResumesFromTheBytesOnDisk() throws Exception {
        final byte[] data = new byte[300000];
        // A fixed seed gives the same data on every run, and random bytes make a skipped or
        // repeated range show up in the final comparison.
        new java.util.Random(7).nextBytes(data);
        // Records each request's Range header, or the text null when absent, in arrival order; the
        // copy-on-write list is written by the server thread and read by the test thread.
        final List<String> ranges = new CopyOnWriteArrayList<>();
        final CountDownLatch paused = new CountDownLatch(1);
        // Sends the first 100000 bytes, then holds the rest until the download is paused; answers a Range with 206.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        http.createContext("/file.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Turns a header such as bytes=123456- into 123456; without a header the body starts
            // at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            // The declared length is what remains from the offset, e.g. 200000 bytes for a range
            // starting at 100000.
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                if (range == null) {
                    out.write(data, 0, 100000);
                    out.flush();
                    // The await returns on pause or after ten seconds, and the short sleep gives
                    // the client time to close the connection before the remaining bytes are
                    // written.
                    paused.await(10, TimeUnit.SECONDS);
                    Thread.sleep(300);
                    out.write(data, 100000, data.length - 100000);
                } else {
                    out.write(data, from, data.length - from);
                }
            } catch (Exception ignored) {
                // the client closed the connection on pause
            }
        });
        http.start();
        try {
            File dir = RuntimeEnvironment.getApplication().getCacheDir();
            File temp = new File(dir, "file.bin.tmp");
            File to = new File(dir, "done/file.bin");
            final AtomicReference<DpsDownloadTaskStatus> done = new AtomicReference<>();
            final long[] progress = new long[1];
            DpsDownloadManager manager = new DpsDownloadManager();
            DpsDownloadTask task = manager.createDownload(new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/file.bin"),
                temp, to, null, null, new IDpsDownloadTaskResponse() {
                    public void onTaskStarted(DpsDownloadTask t) { }
                    public void onTaskProgress(DpsDownloadTask t, long bytes, long total) { progress[0] = bytes; }
                    public void onTaskDone(DpsDownloadTask t, DpsDownloadTaskStatus status, Throwable e) { done.set(status); }
                });
            task.start();
            // Pausing only once at least 100000 bytes are on disk makes sure the resumed request
            // has a non-zero offset.
            waitFor("first bytes on disk", () -> temp.length() >= 100000);
            task.pause();
            paused.countDown();
            // The status is read right after pause with no wait, so pause must have reported
            // PAUSED by the time it returns.
            assertEquals(DpsDownloadTaskStatus.PAUSED, done.get());
            // The sleep lets writes still in flight land before the kept length is measured, since
            // the resume must ask for exactly that offset.
            Thread.sleep(500);
            long kept = temp.length();
            assertTrue("kept " + kept, kept >= 100000 && kept < data.length);
            assertFalse(to.exists());

            // Clearing the status lets the wait below tell the final report apart from the earlier
            // PAUSED one.
            done.set(null);
            task.resume();
            waitFor("download done", () -> done.get() != null);
            assertEquals(DpsDownloadTaskStatus.SUCCEEDED, done.get());
            // Index 1 is the second request, the one sent by resume, and it must start at the kept
            // length, e.g. bytes=131072- for 131072 bytes on disk.
            assertEquals("bytes=" + kept + "-", ranges.get(1));
            assertArrayEquals(data, Files.readAllBytes(to.toPath()));
            assertFalse(temp.exists());
        } finally {
            http.stop(0);
        }
    }
}
