/*
 * Singleton that keeps the Android Context handed to its constructor by injection.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {

    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

}
