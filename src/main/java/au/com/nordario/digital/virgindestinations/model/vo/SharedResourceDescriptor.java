/*
 * Serializes a shared resource descriptor as nothing but its selfHref.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SharedResourceDescriptor extends EntityDescriptor implements Serializable {

	private static final long serialVersionUID = 1;
	
	/**
	 * EntityDescriptor is not Serializable, so selfHref must be written by hand; other inherited
	 * fields come back with their initializer values.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(1);
        out.writeObject(selfHref);

    }
	
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
        in.readLong();
        selfHref = (String)in.readObject();
    }
}
