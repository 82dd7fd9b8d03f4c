/*
 * Shows every preflight account with its publications in a swipe-to-refresh grid, where
 * publication cells take one column and account headers and error rows span the full width. The
 * account list is read from the injected preflight model at construction. After that it arrives
 * through the model's account-list-refreshed signal, which the fragment follows only between
 * onResume and onPause. Each update rebuilds a flat item list on the UI thread, installs a fresh
 * PreflightProjectsAdapter and stops the refresh spinner.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsFragment extends Fragment
{
    @Inject
    PreflightModel _preflightModel;

    @Inject
    ThreadUtils _threadUtils;

    private List<MasterAccount>   _accounts         = null;
    private RecyclerView          _projectsView     = null;
    private RecyclerView.Adapter  _projectsAdapter  = null;
    private GridLayoutManager     _projectsLayoutManager = null;
    private SwipeRefreshLayout    _swipeRefreshLayout = null;

    public PreflightProjectsFragment()
    {
        // Injection must come first because the next line reads the injected model.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _accounts = _preflightModel.getAccounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The column count comes from resources, so it can differ by device configuration.
        final int columns = getResources().getInteger(R.integer.project_column_count);

        _swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.preflight_projects_fragment, container, false);
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                _preflightModel.refreshAccounts();
            }
        });

        _projectsView = (RecyclerView) _swipeRefreshLayout.findViewById(R.id.gridView);

        _projectsLayoutManager = new GridLayoutManager(getActivity(), columns);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                int spanSize;

                // Only publications (type 1) occupy a single cell; everything else fills the row.
                // With 3 columns, three publications sit side by side, while each account header
                // takes a whole row.
                switch(_projectsAdapter.getItemViewType(position))
                {
                    case 1:
                        spanSize = 1;
                        break;
                    default:
                        spanSize = columns;
                }

                return spanSize;
            }
        };

        // Caches span indexes so the layout need not recompute them for each position.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        _projectsLayoutManager.setSpanSizeLookup(spanSizeLookup);
        _projectsView.setLayoutManager(_projectsLayoutManager);
        _projectsView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.publication_margin));
        // When accounts are already known, the grid is built straight away through the UI-thread
        // helper; otherwise it stays empty until the refreshed signal arrives.
        if(_accounts != null && !_accounts.isEmpty())
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showProjectView();
                }
            });
        }

        return _swipeRefreshLayout;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes only for an authenticated session; the result comes back through the handler
        // added next.
        if(AdobeAuthManager.sharedAuthManager().isAuthenticated())
            _preflightModel.refreshAccounts();

        _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unsubscribing here stops dispatches from reaching the fragment while it is not resumed.
        _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
    }

    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>()
    {
        @Override
        public void onDispatch(final List<MasterAccount> data)
        {
            // The account list and the views are changed only inside this runnable, posted to the
            // UI thread.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _accounts = data;
                    showProjectView();
                    // Stops the spinner whether the refresh came from a swipe or from onResume.
                    _swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    };

    private void showProjectView()
    {
        // Builds the flat list the adapter expects: each account followed by its publications, or
        // by a NoProjectsError when it has none. Account A with two publications and account B
        // with none give [A, p1, p2, B, NoProjectsError]; a null or empty account list gives just
        // [NoAccountsError].
        List<Object> objects = new ArrayList<>();

        if(_accounts != null && !_accounts.isEmpty())
        {
            for(MasterAccount account : _accounts)
            {
                objects.add(account);

                if(account.getPublications().isEmpty())
                    objects.add(new PreflightProjectsAdapter.NoProjectsError());
                else
                    objects.addAll(account.getPublications());
            }
        }
        else
        {
            objects.add(new PreflightProjectsAdapter.NoAccountsError());
        }

        // A new adapter is always created. The first is attached with setAdapter and later ones
        // with swapAdapter, where false asks RecyclerView not to recycle all existing views first.
        if(_projectsAdapter == null)
        {
            _projectsAdapter = new PreflightProjectsAdapter(getActivity(), objects);
            _projectsView.setAdapter(_projectsAdapter);
        }
        else
        {
            _projectsAdapter = new PreflightProjectsAdapter(getActivity(), objects);
            _projectsView.swapAdapter(_projectsAdapter, false);
        }
    }

    /**
     * Adds the same offset on all four sides of every item, so neighbours are separated by twice
     * the dimension: with an 8px publication_margin, cells are 16px apart and 8px in from the
     * RecyclerView's content edge.
     */
    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration
    {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset)
        {
            mItemOffset = itemOffset;
        }

        /**
         * Converts the dimension resource to whole pixels with getDimensionPixelSize.
         */
        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId){
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
