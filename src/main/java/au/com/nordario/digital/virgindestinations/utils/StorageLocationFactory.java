/*
 * Creates StorageLocation objects from a directory or, for an absent volume, from a saved id and
 * capacity.
 */
package au.com.nordario.digital.virgindestinations.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {
	@Inject
	public StorageLocationFactory() {
	}

	StorageLocation createStorageLocation(File base) {
		StorageLocation location = null;

		try {
			location = new StorageLocation(base);
		} catch(IOException e) { }

		return location;
	}

	StorageLocation createStorageLocation(String volumeId, long capacity) {
		return new StorageLocation(volumeId, capacity);
	}
}
