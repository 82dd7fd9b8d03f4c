/*
 * Base view model that wraps a non-null model object and its article. It receives a SignalFactory
 * through Dagger injection at the end of construction. It also gives subclasses one read/write
 * lock for guarding their mutable state.
 */
package au.com.nordario.digital.virgindestinations.collectionview.model;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class AbstractContentViewModel<T> {
	public static enum DispatchChange {
		YES,
		NO
	}
	
	@Inject SignalFactory _signalFactory;
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	/**
	 * Both lock fields are views of the same ReentrantReadWriteLock, so readers share access while
	 * a writer excludes everyone else.
	 */
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();

    public final T model;
    public final Article article;

    public AbstractContentViewModel(T overlay, Article article) {
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }
        this.model = overlay;
        this.article = article;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
