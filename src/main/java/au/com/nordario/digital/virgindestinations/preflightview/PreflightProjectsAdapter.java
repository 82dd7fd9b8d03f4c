/*
 * Feeds a RecyclerView a flat, mixed list of account headers, publications and two kinds of error
 * marker, choosing a view type for each item from its runtime class. getItemViewType maps each
 * object to an int, onCreateViewHolder inflates a layout for that int, and onBindViewHolder casts
 * both holder and item back by the same int, so the three switches must stay in step. Publication
 * holders subscribe to their publication's logo-href signal and load the logo through Glide from a
 * delivery URL built by the settings service. Tapping a publication makes it current, saves
 * orientation and id to preferences, and navigates to the collection screen.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount;
import au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * The hosting activity, used as Glide's lifecycle owner, as the destroyed-state check before
     * loading, and as the source for navigation.
     */
    private Activity     _context;
    /**
     * Items are only read by position here; their order decides the rows shown.
     */
    private List<Object> _items;

    public PreflightProjectsAdapter(Activity context, List<Object> items)
    {
        _context = context;
        _items = items;

        // Injection runs after the fields are set and before any binding can happen, filling the
        // four @Inject fields through the application graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;

        switch(viewType)
        {
            case 0:
                View accountView = LayoutInflater.from(parent.getContext()).inflate(R.layout.preflight_account_item, parent, false);
                viewHolder = new AccountViewHolder(accountView);
                break;
            case 1:
                View projectView = LayoutInflater.from(parent.getContext()).inflate(R.layout.preflight_project_item, parent, false);
                viewHolder = new PublicationViewHolder(projectView);
                break;
            // Types 2 and 3 share one layout and holder; they differ only in the description text
            // set during binding.
            case 2:
            case 3:
                View errorView = LayoutInflater.from(parent.getContext()).inflate(R.layout.preflight_error_item, parent, false);
                viewHolder = new ErrorViewHolder(errorView);
                break;
            default:
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Object item = _items.get(position);

        // The view type is recomputed from the item, so the casts below match what getItemViewType
        // reported for this position.
        switch(getItemViewType(position))
        {
            case 0:
                AccountViewHolder accountViewHolder = (AccountViewHolder) holder;
                MasterAccount account = (MasterAccount) item;
                accountViewHolder.accountView.setText(account.getTitle());
                break;
            case 1:
                PublicationViewHolder publicationViewHolder = (PublicationViewHolder) holder;

                final PreflightPublication publication = (PreflightPublication) item;
                publicationViewHolder.nameView.setText(publication.getTitle());
                // A new listener is set on every bind, so a recycled row always opens the
                // publication it currently shows.
                publicationViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The current publication and both preference values are stored first, and
                        // navigation comes last.
                        MainApplication.setPublication(publication.getEdsPublication());

                        _preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                        _preferencesService.setString("PreflightPublication", publication.getId());
                        PreflightNavigator.goToCollectionActivity(_context);
                    }
                });

                // Rebinding moves the holder's logo subscription from its previous publication to
                // this one.
                publicationViewHolder.setPublication(publication);

                // Publications that are not recent are refreshed; if the logo href then changes,
                // the holder's signal handler reloads the logo.
                if(!publication.isRecent())
                    publication.refreshEdsPublication();

                break;
            case 2:
                ErrorViewHolder errorAccountViewHolder = (ErrorViewHolder) holder;
                errorAccountViewHolder.descriptionView.setText(R.string.error_account_description);
                break;
            case 3:
                ErrorViewHolder errorProjectViewHolder = (ErrorViewHolder) holder;
                errorProjectViewHolder.descriptionView.setText(R.string.error_project_description);
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Defaults to 0, the account type; an unrecognised object is logged and keeps this
        // default.
        int viewType = 0;

        Object item = _items.get(position);

        if(!(item instanceof MasterAccount))
        {
            if(item instanceof PreflightPublication)
                viewType = 1;
            else if(item instanceof NoAccountsError)
                viewType = 2;
            else if(item instanceof NoProjectsError)
                viewType = 3;
            else
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
        }

        return viewType;
    }

    private class PublicationViewHolder extends RecyclerView.ViewHolder
    {
        public TextView  nameView;
        public ImageView logoView;

        private PreflightPublication _publication;

        /**
         * Runs when the publication's logo href changes; a null href is ignored, and the reload is
         * posted to the UI thread before any view is touched.
         */
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>()
        {
            @Override
            public void onDispatch(String data)
            {
                if(data != null)
                {
                    // The holder may be rebound before the posted task runs. Comparing against the
                    // publication captured here drops a stale reload: if the row is reused for
                    // publication B, a late signal from A no longer loads A's logo into B's row.
                    final PreflightPublication publicationAtRequestTime = _publication;

                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(_publication == publicationAtRequestTime)
                                loadLogo();
                        }
                    });
                }
            }
        };

        public PublicationViewHolder(View view)
        {
            super(view);

            nameView = (TextView)view.findViewById(R.id.name);
            logoView = (ImageView)view.findViewById(R.id.logo);
        }

        /**
         * Expects a non-null publication; it swaps the signal subscription so that a recycled
         * holder listens only to the publication it shows.
         */
        private void setPublication(PreflightPublication publication)
        {
            if(_publication != null)
                _publication.getLogoHrefChangedSignal().remove(_logoChangedHandler);

            _publication = publication;
            _publication.getLogoHrefChangedSignal().add(_logoChangedHandler);

            // The error drawable is shown first, so an old logo never lingers while the new one
            // loads or when there is none.
            logoView.setImageResource(R.drawable.error);

            // With no href yet, Glide.clear cancels any pending load for this view, so a previous
            // publication's logo cannot arrive later.
            if(_publication.getLogoHref() != null)
                loadLogo();
            else
                Glide.clear(logoView);
        }

        private void loadLogo()
        {
            // Skips the load once the activity is destroyed, because Glide is tied to this
            // activity's lifecycle.
            if(!_context.isDestroyed())
            {
                // The logo href is turned into a delivery URL by the settings service; the source
                // image is kept in the disk cache, and the error drawable is used as the
                // placeholder.
                Glide.with(_context)
                     .load(_settingsService.createDeliveryUrlOnUiThread(_publication.getLogoHref()))
                     .fitCenter()
                     .animate(android.support.design.R.anim.abc_fade_in)
                     .placeholder(R.drawable.error)
                     .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                     .into(logoView);
            }
        }
    }

    private static class AccountViewHolder extends RecyclerView.ViewHolder
    {
        public TextView accountView;

        public AccountViewHolder(View view)
        {
            super(view);

            accountView = (TextView)view.findViewById(R.id.text);
        }
    }

    private static class ErrorViewHolder extends RecyclerView.ViewHolder
    {
        public TextView  descriptionView;

        public ErrorViewHolder(View view)
        {
            super(view);

            descriptionView = (TextView)view.findViewById(R.id.description);
            // LinkMovementMethod makes links inside the error description strings clickable.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Empty marker types: only their class matters, mapping to view types 2 and 3.
     */
    static class NoAccountsError
    {
    }

    static class NoProjectsError
    {
    }
}
