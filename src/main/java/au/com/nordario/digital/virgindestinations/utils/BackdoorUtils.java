package au.com.nordario.digital.virgindestinations.utils;

import android.os.Environment;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton class that parses the Backdoor file that allows development settings to be changed
 * on the phone/tablet directly.
 * 
 */
@Singleton
public class BackdoorUtils {
	/**
	 * Computed once at class load from external storage, so the path does not follow later storage
	 * changes.
	 */
	private static final String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";
	private Map<String, String> _settings;
	
	private AtomicBoolean _isLoaded;

	@Inject
	public BackdoorUtils() {
		_settings = new HashMap<String, String>();
        _isLoaded = new AtomicBoolean(false);
	}

    /**
     * If the backdoor file exists, it will be loaded and its key/value pairs
     * will be readable. If the backdoor file doesn't exist, nothing will happen.
     * Safe to call multiple times -- though if the backdoor file is changed on disk
     * after it has already been loaded, the changes won't be respected.
     */
    public synchronized void loadBackdoorFile() {
        // Flipped before reading, so a missing or unreadable file is never retried.
        if (_isLoaded.compareAndSet(false, true)) {
            try {
                File backdoorFile = new File(BACKDOOR_FILE_PATH);
                // A missing file leaves the settings empty without error.
                if (backdoorFile.exists()) {
                    FileReader filereader = new FileReader(backdoorFile);
                    BufferedReader br = new BufferedReader(filereader);

                    try {
                        String line;
                        line = br.readLine();

                        while (line != null) {
                            String key;
                            String value;

                            key = getKeyFromLineEntry(line);
                            value = getValueFromLineEntry(line);

                            if (key != null && value != null) {
                                // Keys are lower-cased, so lookups must use lower case; a repeated
                                // key keeps the last value.
                                _settings.put(key.toLowerCase(), value);
                                DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
                            }

                            line = br.readLine();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        br.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Extracts and returns the key from 'key=value'. Returns null otherwise.
	 */
	private String getKeyFromLineEntry(String input) {
		int delimeterIndex = input.indexOf("=");
		// Splits on the first '=', so "a=b=c" gives key "a" and value "b=c". A line with no '=' is
		// skipped.
		if (delimeterIndex > -1) {
			return input.substring(0, delimeterIndex).trim();
		}
		
		return null;
	}
	
	/**
	 * Extracts and returns the value from 'key=value'. Returns null otherwise.
	 */
	private String getValueFromLineEntry(String input) {
		int delimeterIndex = input.indexOf("=");
		// The length check always holds once '=' is found; "key=" gives an empty value, not null.
		if (delimeterIndex > -1 && delimeterIndex < input.length()) {
			return input.substring(delimeterIndex + 1).trim();
		}
		
		return null;
	}
}
