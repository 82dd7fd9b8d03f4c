/*
 * Base class for the app's Robolectric tests. A class-level hook starts one StandInServer serving
 * stubs/server/data on the port named in the app's settings file. A per-test hook resets the
 * static state that would otherwise carry over between tests in one JVM. waitFor drives the main
 * looper until a condition holds, and views/collect find views by class under a root.
 */
package au.com.nordario.digital.virgindestinations;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;

import stubs.server.StandInServer;

/**
 * Starts the stand-in server for a test class and lets tests wait for the app's background work to reach a result.
 */
public abstract class AppTestSupport {

    protected static StandInServer server;

    /** One server for the whole run, on the port that the app's settings name. */
    @BeforeClass
    public static synchronized void startServer() throws Exception {
        // The null check, together with synchronized, makes every test class in the same sandbox
        // share the first server started.
        if (server == null) {
            String settings = new String(java.nio.file.Files.readAllBytes(new File("src/main/res/raw/application_settings.xml").toPath()), "UTF-8");
            java.util.regex.Matcher port = java.util.regex.Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(settings);
            port.find();
            try {
                server = StandInServer.start(new File("stubs/server/data"), Integer.parseInt(port.group(1)));
            } catch (java.net.BindException e) {
                // a test class with another Robolectric configuration runs in its own sandbox, with its own copy of
                // this class: the server that an earlier sandbox started on the port answers it
            }
        }
    }

    @org.junit.Before
    public void freshProcess() throws Exception {
        // Setting the test.log system property sends Robolectric's log output to standard out.
        if (System.getProperty("test.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Robolectric starts a new application for each test in one JVM, but the app keeps some state in statics for
        // the life of its process: the process-wide start-up flags and the entities' database access objects
        for (String flag : new String[] {"_hasInitialApplicationRunnableBeenRequested", "_hasInitialApplicationRunnableCompleted"}) {
            setStatic(au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewController.class, flag, false);
        }
        for (String flag : new String[] {"_needsIntegratorsRefresh", "_needsRestorePurchases"}) {
            // These two fields hold AtomicBooleans, so the existing objects are set to true
            // instead of the fields being replaced.
            java.lang.reflect.Field field = au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewController.class.getDeclaredField(flag);
            field.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicBoolean) field.get(null)).set(true);
        }
        for (String entity : new String[] {"model.FilteredCollectionData", "model.PagedChunk", "model.preflight.MasterAccount",
                "model.SharedResource", "model.Banner", "model.CardTemplate", "model.Publication", "model.Collection", "model.Layout",
                "model.joins.CollectionElement", "model.joins.ArticleSharedResource", "model.joins.LayoutCardTemplate",
                "model.joins.UnversionedReference", "model.Article", "model.Tile", "entitlement.Entitlement"}) {
            // Nulls the static _dao of each listed entity class; every name must match a class
            // under the app's package, or Class.forName throws and the test fails before it
            // starts.
            setStatic(Class.forName("au.com.nordario.digital.virgindestinations." + entity), "_dao", null);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls for up to 60 seconds, pausing 50 ms between passes.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever the app has posted to the main thread, so a condition
            // that depends on a callback can become true within this pass.
            shadowOf(Looper.getMainLooper()).idle();
            // A null result counts as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        // the threads' stacks show what the app was waiting on (a lock, the network)
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            System.out.println("\"" + thread.getKey().getName() + "\" " + thread.getKey().getState());
            for (StackTraceElement frame : thread.getValue()) {
                System.out.println("    at " + frame);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Every view of the given class under a view, itself included, shown or not. */
    protected static <T> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    /**
     * Walks depth-first with each view before its children, so a root group holding a TextView and
     * then a group with another TextView yields those two in that order.
     */
    private static <T> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
