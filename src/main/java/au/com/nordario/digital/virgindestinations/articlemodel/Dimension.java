/*
 * Serializable width and height pair used as asset sizes. NULL and isNull mean 0x0, while isValid
 * needs both sides positive, so a 0x5 size is neither null nor valid. Equality and hashing use
 * both fields, and custom serialization writes a version long before the two ints.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    public int width;
    public int height;

    public final static Dimension NULL = new Dimension();

    public Dimension() {
        this(0, 0);
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isNull() {
        return this.width == 0 && this.height == 0;
    }

    public boolean isValid() {
        return this.width > 0 && this.height > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dimension))
            return false;
        Dimension r = (Dimension)o;
        return (r == this || (this.width == r.width && this.height == r.height));
    }

    @Override
    public int hashCode() {
        int result = width;
        // Example: 3x4 hashes to 3*37+4 = 115.
        result = result*37 + height;
        return result;
    }

    @SuppressLint("DefaultLocale")
	@Override
    public String toString() {
        return String.format("%dx%d", this.width, this.height);
    }

    /**
     * Writes the version long, then width, then height; readObject must read them back in this
     * same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        //java serialization versioning
        out.writeLong(serialVersionUID);

        out.writeInt(width);
        out.writeInt(height);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        //java serialization versioning
        in.readLong();

        this.width = in.readInt();
        this.height = in.readInt();
    }

}
