/*
 * Gathers performance and network records in static, process-wide collections and writes them to
 * files in the app's external files directory. Performance records are PerformanceLogMessage
 * values held in a two-level Hashtable; writePerformanceMetricToFile turns them into XML through
 * writeXml and stores it in performance_log.xml. writeNetworkLog writes the networkLog strings to
 * network_log.txt. Each file method resolves its path through the static context, so a null
 * context or storage failure ends up in the catch blocks and is only logged.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class PerformanceLogger {

    private static PerformanceLogger instance = null;
    /*
     * This flag is used to enable/disable performance logging
     */
    public static boolean isPerformanceLogEnabled = true;
    /*
     * Constants to be used for log methods to group the log messages
     */
    public static String URL = "url=";
    /**
     * writeXml splits descriptions on these markers: the text before a marker becomes the
     * description, and the text after it becomes the entity_id or url. They are mutable statics,
     * so reassigning them changes how every later write splits.
     */
    public static String ENTITY_ID = "entityID=";
    /*
     * HashTable to log performance log data
     */
    private static Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>();
    /*
     *  To hold all network requests
     */
    private static List<String> networkLog = new ArrayList<String>();
    /*
     * Context to be used when performance log file has to be written
     */
    private static Context context;

    // Constructor
    private PerformanceLogger() {
    }

    /*
        Class to hold performance log messages
     */
    static class PerformanceLogMessage {
        String _action;
        String _startTime;
        String _endTime;
        /**
         * Must be non-null, because writeXml calls contains on it when checking for the markers.
         */
        String _description;
        String _xCache;
        int _responseCode;

        String getAction() {
            return _action;
        }

        String getStartTime() {
            return _startTime;
        }

        String getEndTime() {
            return _endTime;
        }

        String getDescription() {
            return _description;
        }

        String getXCache() {
            return _xCache;
        }

        int getResponseCode() { return _responseCode; }
    }

    // Delete performance metric file
    public static void deletePerformanceMetricFile() {
        try {
            File f = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
            if (f.exists()) {
                f.delete();
            }
            // Clean the hash-table
            _hashTable.clear();
        } catch (Exception e) {
            Log.e(PerformanceLogger.class.getSimpleName(), "Exception:", e);
        }
    }

    // Write performance log to file
    public static void writePerformanceMetricToFile() {
        // The table is cleared after the try, so records are dropped even when writing fails.
        try {
            File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
            // createNewFile does nothing when the file already exists; the FileOutputStream then
            // truncates it, so each call replaces the previous dump instead of appending to it.
            file.createNewFile();
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the encoding the XML declaration names.
            byte[] data = new String(writeXml(_hashTable)).getBytes();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(PerformanceLogger.class.getSimpleName(), "Exception:", e);
        } catch (IOException e) {
            Log.e(PerformanceLogger.class.getSimpleName(), "Exception:", e);
        } catch (Exception e) {
            Log.e(PerformanceLogger.class.getSimpleName(), "Exception:", e);
        }
        // Clean the hash-table
        _hashTable.clear();
    }

    // Write network log to file
    public static void writeNetworkLog() {
        try {
            File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "network_log.txt");
            file.createNewFile();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (String element : networkLog) {
                // writeUTF prefixes each string with a two-byte length in modified UTF-8, so the
                // file is a binary sequence meant for DataInputStream.readUTF, not text lines; a
                // string over 65535 encoded bytes throws and drops the whole batch.
                out.writeUTF(element);
            }
            byte[] data = baos.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(PerformanceLogger.class.getSimpleName(), "Exception:", e);
        } catch (IOException e) {
            Log.e(PerformanceLogger.class.getSimpleName(), "Exception:", e);
        } catch (Exception e) {
            Log.e(PerformanceLogger.class.getSimpleName(), "Exception:", e);
        }
        // Cleared whether or not the write succeeded.
        networkLog.clear();
    }
    /*
        Function to construct the xml after iterating through hash-table
     */
    private static String writeXml(Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable) {

        // Writes one performance root with a logs element for each inner entry, flattening both
        // table levels; the keys themselves are not written. Hashtable iteration order is
        // unspecified, so record order in the file can vary. Any serializer error is logged and
        // rethrown as a RuntimeException, which the caller's catch-all logs in turn.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "performance");

            Set<Map.Entry<String,Hashtable<String, PerformanceLogMessage>>> entries = _hashTable.entrySet();
            for (Map.Entry<String,Hashtable<String, PerformanceLogMessage>> entry : entries) {
                Hashtable<String, PerformanceLogMessage> hashTable = entry.getValue();

                Set<Map.Entry<String, PerformanceLogMessage>> subEntries = hashTable.entrySet();
                for (Map.Entry<String, PerformanceLogMessage> subEntry : subEntries) {
                    PerformanceLogMessage plm = subEntry.getValue();

                    // This changes the stored message: a record with no end time is written with
                    // an end equal to its start, i.e. a zero duration. The end time must be
                    // non-null.
                    if (plm.getEndTime().isEmpty()) {
                        plm._endTime = plm._startTime;
                    }

                    serializer.startTag("", "logs");

                    //Sets the PerformanceLogMessage action inside the <action> tag
                    serializer.startTag("", "action");
                    serializer.text(plm.getAction());
                    serializer.endTag("", "action");

                    // Sets the description and the entity_id in tags depending on which is available.  URL or Entity ID
                    String description = plm.getDescription();
                    // ENTITY_ID is tested before URL, so a description containing both splits on
                    // the entity marker; "Load articleentityID=42" gives the description "Load
                    // article" and the entity_id "42". Only the text between the first and any
                    // second marker is kept.
                    if (description.contains(ENTITY_ID)) {
                        serializer.startTag("", "description");
                        serializer.text(description.split(ENTITY_ID)[0]);
                        serializer.endTag("", "description");

                        serializer.startTag("", "entity_id");
                        serializer.text(description.split(ENTITY_ID)[1]);
                        serializer.endTag("", "entity_id");
                    } else if (description.contains(URL)) {
                        serializer.startTag("", "description");
                        serializer.text(description.split(URL)[0]);
                        serializer.endTag("", "description");

                        serializer.startTag("", "url");
                        serializer.text(description.split(URL)[1]);
                        serializer.endTag("", "url");
                    } else {
                        serializer.startTag("", "description");
                        serializer.text(description);
                        serializer.endTag("", "description");
                    }

                    // The x_cache element appears only when the value is non-empty.
                    String xCache = plm.getXCache();
                    if (xCache != null && !xCache.isEmpty()) {
                        serializer.startTag("", "x_cache");
                        serializer.text(xCache);
                        serializer.endTag("", "x_cache");
                    }
                    String responseCode = Integer.toString(plm.getResponseCode());
                    if (xCache != null && !xCache.isEmpty()) {
                        serializer.startTag("", "response_code");
                        serializer.text(responseCode);
                        serializer.endTag("", "response_code");
                    }
                    // Timestamps are written exactly as stored, with no parsing.
                    serializer.startTag("", "time_stamp_start");
                    serializer.text(plm.getStartTime());
                    serializer.endTag("", "time_stamp_start");

                    serializer.startTag("", "time_stamp_end");
                    serializer.text(plm.getEndTime());
                    serializer.endTag("", "time_stamp_end");

                    serializer.endTag("", "logs");
                }
            }
            serializer.endTag("", "performance");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            Log.e(PerformanceLogger.class.getSimpleName(), "Exception:", e);
            throw new RuntimeException(e);
        }
    }
}
