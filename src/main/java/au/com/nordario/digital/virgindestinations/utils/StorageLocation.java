/*
 * Describes one storage root: either a directory, or a placeholder for a volume known only by its
 * id and capacity. The directory constructor injects dependencies and creates the directory. For
 * any root other than the app's external files directory, it reads a volume id from a .volumeid
 * file, writing a random UUID there if the file is absent or unreadable, and it makes sure a
 * .nomedia file exists. The app's own directory gets the id "internal". Size queries go to the
 * File, and equality uses the file and the volume id.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

public class StorageLocation {
	@Inject FileUtils       _fileUtils;
	@Inject StorageUtils    _storageUtils;

	private String _volumeId    = null;

	private Long _totalBytes = null;

	private final File _file;
	private final boolean _isInternal;

	StorageLocation(File base) throws IOException {
		// Injection runs first, even before the null check, because _fileUtils is used below.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if(base == null) {
			throw new NullPointerException("file must not be null");
		}

		_file = base;
		_isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

		_fileUtils.ensureDirExists(_file);

		if(!_isInternal) {
			/* Check or write volume id file */
			boolean volumeIdOk = false;

			File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");

			if(volumeIdFile.exists()) {
				try {
					// A null first line counts as no id, so a new UUID is written below; a failed
					// read is only logged and takes the same path.
					String volId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);

					if(volId != null) {
						_volumeId = volId;
						volumeIdOk = true;
					}
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
				}
			}

			if(!volumeIdOk) {
				String data = UUID.randomUUID().toString();

				try {
					_fileUtils.write(data.getBytes(Charsets.UTF_8), volumeIdFile);
					_volumeId = data;
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
					// Rethrowing makes construction fail, and the factory turns that failure into
					// a null location.
					throw e;
				}
			}

			File noMediaFile = _fileUtils.createFile(_file, ".nomedia");

			if(!noMediaFile.exists()) {
				try {
					_fileUtils.touch(noMediaFile);
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
					throw e;
				}
			}
		} else {
			// Matches the default selected id in StorageUtils.
			_volumeId = "internal";
		}
	}

	StorageLocation(String volumeId, long capacity) {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_volumeId = volumeId;
		// Placeholder has no file, so free bytes report 0 and total bytes is the given capacity.
		_totalBytes = capacity;
		_isInternal = false;
		_file = null;
	}

	public boolean canWrite() {
		return _fileUtils.canWriteCompat(_file);
	}

	public String getVolumeId() {
		return _volumeId;
	}

	public long getTotalBytes() {
		if(_totalBytes == null) {
			// Read from the volume once and cached, so later calls keep the first value even if
			// the volume changes.
			_totalBytes = (_file == null) ? (0) : (_file.getTotalSpace());
		}

		return _totalBytes;
	}

	public long getFreeBytes() {
		return (_file == null) ? (0) : (_file.getUsableSpace());
	}

	public boolean isInternal() {
		return _isInternal;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal locations hash alike.
		return Objects.hashCode(
				_file,
				_volumeId
				);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof StorageLocation) {
			final StorageLocation that = (StorageLocation) obj;
			return Objects.equal(_file, that._file)
					&& Objects.equal(_volumeId, that._volumeId)
					;
		}
		return false;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("file", _file)
				.add("volumedId", _volumeId)
				.toString();
	}
}
