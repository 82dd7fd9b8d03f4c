package au.com.nordario.digital.virgindestinations.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

// A utility class for working with version values, parsing them, etc.
//  - translates version tuples from strings, comparing them, etc.
//  - Versions consist of 3 parts: major, minor & "patch"
public class Version implements Serializable, Comparable<Version> {
	private static final long serialVersionUID = 1L;
	// pattern for parsing version strings
	private static final Pattern _versionParsePattern = Pattern.compile("\\.");
	// version component values
	private int _major;
	private int _minor;
	private int _revision;
	
	// Omitted version components default to 0
	public Version(int major, int minor, int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}
	
	public Version(int major, int minor) {
		this(major, minor, 0);
	}
	
	public Version() {
		this(0, 0, 0);
	}
	
	public boolean equals(Object other) {
		boolean equals = false;
		if ((other instanceof Version)) {
			Version otherVersion = (Version) other;
			if (otherVersion == this) {
				equals = true;
			} else if (this._major == otherVersion._major && 
					this._minor == otherVersion._minor && 
					this._revision == otherVersion._revision) {
				equals = true;
			} else {
				equals = false;
			}
		} else {
			equals = false;
		}
		return equals;
	}
	
	public int hashCode() {
		// This combines as (37*major + minor)*37 + revision: version 1.2.3 gives 1446.
		int result = 37 * this._major;
		result += this._minor;
		result *= 37;
		result += this._revision;
		return result;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		String result = String.format("%d.%d.%d", new Object[] {
			Integer.valueOf(this._major), Integer.valueOf(this._minor), Integer.valueOf(this._revision) 
		});
		return result;
	}
	
	// Static helper to create a new version instance from a version string
	public static Version fromString(String source) {
		Version result = new Version();
		
		// Parts past the third are ignored. A non-numeric part stops parsing, and the parts before
		// it are kept, so "2.x.5" gives 2.0.0.
		String[] parts = _versionParsePattern.split(source);
		try {
			if(parts.length > 0) {
				result._major = Integer.parseInt(parts[0]);
				
				if(parts.length > 1) {
					result._minor = Integer.parseInt(parts[1]);
					
					if(parts.length > 2) {
						result._revision = Integer.parseInt(parts[2]);
					}
				}
			}
		} catch (NumberFormatException n) {}

		return result;
	}
	
	// Version instances are totally ordered by 1.) major number, 2.) minor number and 3.) revision number
	@Override
	public int compareTo(Version other) {
		int result;
		
		if(_major != other._major) {
			// The difference is safe for ordinary version numbers but can overflow for extreme
			// ints.
			result = _major - other._major;
		} else if(_minor != other._minor) {
			result = _minor - other._minor;
		} else {
			result = _revision - other._revision;
		}
		
		return result;
	}

	// this allows Version objects to be serialized & deserialized
	private void writeObject(ObjectOutputStream out) throws IOException {
		// This is written only to match the stream layout; readObject reads it back and discards
		// it without checking.
		out.writeLong(serialVersionUID);
		out.writeInt(_major);
		out.writeInt(_minor);
		out.writeInt(_revision);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readLong();
		
		_major = in.readInt();
		_minor = in.readInt();
		_revision = in.readInt();
	}
}
