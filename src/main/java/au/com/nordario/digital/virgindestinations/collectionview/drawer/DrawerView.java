/*
 * A vertical LinearLayout that hosts the drawer's RecyclerView list. The constructor fills the
 * injected fields from the application graph. init, called once the drawerList child exists,
 * builds the layout manager and a DrawerAdapter from those fields. setCollectionContext forwards
 * the context to that adapter only once, and onLayout keeps the adapter's selected row fully
 * visible. init must run before setCollectionContext, onLayout or getDrawerAdapter, because each
 * of them dereferences _list.
 */
package au.com.nordario.digital.virgindestinations.collectionview.drawer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class DrawerView extends LinearLayout {

    @Inject ThreadUtils         _threadUtils;
    @Inject BackgroundExecutor  _executor;
    @Inject AuthenticationModel _authModel;
    @Inject SettingsService     _settingsService;
    @Inject SignalFactory       _signalFactory;

    /**
     * Guards setCollectionContext; getAndSet checks and sets in one atomic step, so two concurrent
     * callers cannot both forward a context.
     */
    AtomicBoolean _drawerInitialized = new AtomicBoolean(false);
    private Context              _context;
    private RecyclerView         _list;
    private LinearLayoutManager  _layoutManager;

    public DrawerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        // Injection happens here so that init can pass the injected services straight to the
        // adapter.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void init() {
        // findViewById only finds the list after the layout's children have been inflated.
        _list = (RecyclerView) findViewById(R.id.drawerList);
        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _list.setLayoutManager(_layoutManager);
        final DrawerAdapter adapter = new DrawerAdapter(_context, _threadUtils, _signalFactory, _authModel, _settingsService, _executor);
        _list.setAdapter(adapter);
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        // Only the first call hands the collection context to the adapter
        if (!_drawerInitialized.getAndSet(true)) {
            DrawerAdapter drawerAdapter = (DrawerAdapter) _list.getAdapter();

            if (drawerAdapter != null) {
                drawerAdapter.setCollectionContext(collectionContext);
            } else {
                DpsLog.w(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
                // Clearing the flag lets a later call, made after init, still deliver the context
                // instead of being ignored.
                _drawerInitialized.set(false);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Scroll the selected item into view if it isn't fully visible
        if (getDrawerAdapter() != null) {
            int selectedIndex = getDrawerAdapter().getSelectedIndex();
            // An index of -1 means the adapter has no selected item, so nothing is scrolled.
            if (selectedIndex != -1) {
                // If the first fully visible position is 3 and the last is 8, index 10 scrolls and
                // index 5 does not. When no row is fully visible both positions are -1, so any
                // selection scrolls.
                if (selectedIndex < _layoutManager.findFirstCompletelyVisibleItemPosition() || selectedIndex > _layoutManager.findLastCompletelyVisibleItemPosition()) {
                    _layoutManager.scrollToPosition(selectedIndex);
                }
            }
        }
    }

    public DrawerAdapter getDrawerAdapter() {
        return (DrawerAdapter) _list.getAdapter();
    }

}
