/*
 * Opens a file as a new buffered input stream, which the caller owns and must close.
 */
package au.com.nordario.digital.virgindestinations.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {
    @Inject
    public StreamFactory() {}
    
    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        // Fails with FileNotFoundException if the file can't be opened.
        return new BufferedInputStream(new FileInputStream(file));
    }
}
