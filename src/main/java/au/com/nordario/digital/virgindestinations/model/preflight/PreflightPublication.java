package au.com.nordario.digital.virgindestinations.model.preflight;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.exceptions.OperationException;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The harness's model of an EDS Publication purged down to just the essentials that we 
 * care about in the harness.
 * 
 */
public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {
	
	@Inject static SignalFactory _signalFactory;
	
	private static final long serialVersionUID = 1L;
	
	@Inject	EntityFactory _entityFactory;
	@Inject NetworkExecutor _netExecutor;
	@Inject SettingsService _settingsService;
	
	private String _id;
	private String _title;
	private String _name;
	private String _href;
	
	private SignalFactory.SignalImpl<String> _logoHrefChanged = null;
	
	private ArrayList<String> _permissions = null;
	
	private AtomicBoolean _isRecent = new AtomicBoolean(false);
	
	private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
	private AtomicBoolean _isEdsPublicationUpdating = new AtomicBoolean(false);
	private UnversionedReference<Publication> _edsPublication = null;
	
	private Runnable _updateEdsPublicationRunnable;
	
	public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
		_id = id;
		_title = title;
		_name = name;
		// A null href means the default path built from the id. Example: id "abc" gives
		// "/publication/abc".
		if(href != null) {
			// Use the provided value as is. This should not be normal operation.
			_href = href;
		} else {
			// Normal EDS operation
			_href = "/publication/" + id;
		}
		_permissions = permissions;
		
		// init() performs the injection, so _settingsService is null before this call. The segment
		// query must therefore be appended after it.
		init();
		
		// Because _href is serialized with the query already attached, readObject does not append
		// it again.
		_href += "?deviceSegment=" + _settingsService.getSegmentName();
	}
	
	private void init() {
		// Fields are injected through the application graph, since the object is built with new or
		// by deserialization, not by Dagger.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_logoHrefChanged = _signalFactory.createSignal();
		
		// Flags
		_isRecent = new AtomicBoolean(false);
		_hasLoadedEdsPublication = new AtomicBoolean(false);
		_isEdsPublicationUpdating = new AtomicBoolean(false);
		
		_updateEdsPublicationRunnable = new Runnable() {
			public void run() {
				// getEdsPublication() may create a shell publication the first time it is called.
				// A shell is fully loaded through refresh(); anything else only checks for an
				// update.
				Publication currentPublication = getEdsPublication().getCurrent();
				Operation op;
				if(currentPublication.isShell()) {
					// Still a shell, so load the full publication
					op = currentPublication.refresh();
				} else {
					op = getEdsPublication().checkForUpdate();
				}
				try {
					try {
						op.waitForCompletion();
						if(op.getState() == OperationState.COMPLETED) {
							// Locks on the same monitor as getEdsPublication(), so the reference
							// is not replaced while it is being updated.
							synchronized (_hasLoadedEdsPublication) {
								getEdsPublication().update(false);
								Publication newPublication = getEdsPublication().getCurrent();
								
								// Listeners fire only if the logo href actually changed.
								// Objects.equals treats two nulls as equal.
								if(!Objects.equals(currentPublication.getLogoHref(), newPublication.getLogoHref())) {
									_logoHrefChanged.dispatch(newPublication.getLogoHref());
								}
							}
						}
						// Success returns early, but the finally block still clears the updating
						// flag and marks the publication recent.
						return;
					} catch (OperationException e) {
					} catch (InterruptedException e) { }
					
					// Reached only after an operation or interrupt exception. A completed wait in
					// any state other than COMPLETED returns above without logging.
					DpsLog.d(DpsLogCategory.OPERATIONS, "Failed to update Publication");
				} finally {
					// Clearing the flag lets refreshEdsPublication() start another run. The
					// publication counts as recent even when the update failed.
					_isEdsPublicationUpdating.set(false);
					_isRecent.set(true);
				}
			}
		};
	}
	
	/**
	 * Method for serialization.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The stream format is a leading long, then id, title, name, href and permissions, in that
		// order. readObject must read them in exactly the same order.
		out.writeLong(1L);
		out.writeObject(_id);
		out.writeObject(_title);
		out.writeObject(_name);
		out.writeObject(_href);
		out.writeObject(_permissions);
	}
	
	/**
	 * Method for deserialization.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The value read here is discarded, not checked.
		in.readLong(); // Read serialVersionUID
		_id = (String) in.readObject();
		_title = (String) in.readObject();
		_name = (String) in.readObject();
		_href = (String) in.readObject();
		_permissions = (ArrayList<String>) in.readObject();
		
		// Transient state (injected services, the signal, flags and the runnable) is rebuilt here.
		// The EDS reference is loaded again on first use.
		init();
	}

	@Override
	public int compareTo(PreflightPublication another) {
		// Case-insensitive ordering by title. A null title throws NullPointerException.
		return _title.compareToIgnoreCase(another._title);
	}

	public String getId() {
		return _id;
	}
	
	public String getTitle() {
		return _title;
	}
	
	/**
	 * Only current logo Href is returned. Changes to the logo Href will be notified on the {@link #getLogoHrefChangedSignal()}
	 * @return <tt>null</tt> is there isn't a logo image to display
	 */
	public String getLogoHref() {
		// Calling this may trigger a database load or create a shell publication.
		return getEdsPublication().getCurrent().getLogoHref();
	}
	
	/**
	 * Used to tell whether a user can access this PreflightPublication.
	 * @return ArrayList&lt;String&gt;
	 */
	public ArrayList<String> getPermissions() {
		return _permissions;
	}
	
	/**
	 * Use to listen for changes to the results of {@link #getLogoHref()}.
	 */
	public Signal<String> getLogoHrefChangedSignal() {
		return _logoHrefChanged;
	}
	
	/**
	 * Use to tell whether a refresh of this publication has finished.
	 * @return <tt>true</tt> if a refresh of the publication has finished
	 */
	public boolean isRecent() {
		return _isRecent.get();
	}
	
	/**
	 * Loads the unversioned {@link au.com.nordario.digital.virgindestinations.model.Publication Publication}
	 * reference from the database, creating a shell Publication if none exists yet.
	 */
	public UnversionedReference<Publication> getEdsPublication() {
		synchronized (_hasLoadedEdsPublication) {
			// Loads only once. If the query throws, the flag stays true and a shell is created
			// instead.
			if(_hasLoadedEdsPublication.compareAndSet(false, true)) {
				// The database key is the id with "urn:" prefixed. Example: id "abc" gives key
				// "urn:abc".
				String projectId = "urn:" + _id;
				synchronized (UnversionedReference.DATABASE_LOCK) {
					try {
						_edsPublication = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(projectId);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
					}
				}
				if(_edsPublication == null) {
					// Doesn't exist in the database yet (has never been loaded). Create a shell.
					Publication publication = _entityFactory.createPublication(_id, _href);
					// The shell is persisted in the background, so it may not be in the database
					// yet when this method returns.
					publication.backgroundPersist();
					_edsPublication = publication.getPublication();
				}
			}
		}
		
		return _edsPublication;
	}
	
	/**
	 * Refreshes the EDS publication in the background and notifies changes to the logo Href.
	 */
	public void refreshEdsPublication() {
		// Only one refresh runs at a time. Calls made while one is running are dropped.
		if(_isEdsPublicationUpdating.compareAndSet(false, true)) {
			_netExecutor.execute(_updateEdsPublicationRunnable);
		}
	}

}
