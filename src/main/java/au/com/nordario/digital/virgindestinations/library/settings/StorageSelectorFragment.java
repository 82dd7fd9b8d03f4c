/*
 * Shows a dialog listing the device's storage locations so the user can choose where content is
 * stored. The list is loaded on a background executor and handed to the adapter on the UI thread.
 * A storage-changed signal, subscribed while the fragment exists, reloads it. Picking a row
 * records its volume id and capacity in StorageUtils, or clears both for internal storage, then
 * closes the dialog.
 */
package au.com.nordario.digital.virgindestinations.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.StorageLocation;
import au.com.nordario.digital.virgindestinations.utils.StorageUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
	// Members
	
	@Inject BackgroundExecutor 	_executor;
	@Inject StorageUtils 		_storageUtils;
	@Inject FileUtils 			_fileUtils;
	/**
	 * Package-private so the injection adapter can assign them; they are set in the constructor,
	 * before onCreate uses _storageUtils.
	 */
	@Inject PreferencesService 	_preferencesService;
	/**
	 * Loaded on the executor thread, then written and read by the adapter on the UI thread; until
	 * the first load finishes it is null and getCount reports zero.
	 */
	private List<StorageLocation> _locations;

	/**
	 * Held in a final field so the same instance is passed to add and to remove, letting the
	 * signal find and drop it.
	 */
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void message) 
		{
			refreshUi();
		}
	};

	// Lifecycle
	
	public StorageSelectorFragment()
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Added on create and removed on destroy.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override
	public void onDestroy()
	{
		// Unsubscribed before super.onDestroy, so no later storage change reloads the list for a
		// destroyed fragment.
		_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// First load of the list; until it finishes, the dialog shows no rows.
		refreshUi();
	}

	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// View
		ListView locationsList = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_storage_selector, null);
		locationsList.setAdapter(_storageAdapter);
		locationsList.setOnItemClickListener(this);

		// Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.prefs_storage_dialog_description);
		builder.setView(locationsList);
		
		AlertDialog dialog = builder.create();
		// Touching outside cancels without changing the stored selection.
		dialog.setCanceledOnTouchOutside(true);

		// Return
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		// Rows for unwritable locations are disabled by the adapter, so only writable locations
		// can be clicked through to here.
		StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);

		// Select the chosen location
		if (location.isInternal())
		{
			// Select internal - no choice is also valid if external storage not present
			_storageUtils.setSelectedLocationVolumeId(null);
			// Internal storage is recorded by clearing both the volume id and the capacity.
			_storageUtils.setSelectedLocationCapacity(null);
		}
		else
		{
			// Select external
			_storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
			// The capacity is stored alongside the id, taken from the location's total bytes.
			_storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
		}

		// Close
		this.dismissAllowingStateLoss();
	}

	// Operations
	
	private void refreshUi()
	{
		// Query available storage - asynch operation
		_executor.execute(new Runnable() {
			
			// Runs on the executor thread, so getLocations does not block the UI.
			@Override
			public void run() 
			{
				// getLocations runs off the UI thread; the field is replaced on the UI thread.
				final List<StorageLocation> locations = _storageUtils.getLocations();
				
				// A fragment detached while the query ran has no activity to post to, so the
				// result is dropped.
				if (!isAdded()) return;
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{
						// The field is replaced and the list redrawn together on the UI thread, so
						// the adapter never sees a list mid-change.
						_locations = locations;
						_storageAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	// Adapter
	
	BaseAdapter _storageAdapter = new BaseAdapter()
	{
		// Recycled rows keep their looked-up views in the tag, so findViewById runs only when a
		// row is first inflated.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;

			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_storage, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(2131624146);
				holder.sizeView = (TextView) convertView.findViewById(R.id.text2);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			StorageLocation location = (StorageLocation) getItem(position);

			// Name of drive
			if (location.isInternal())
			{
				holder.titleView.setText(2131230870);
			}
			else
			{
				// External volumes are titled by total capacity, formatted as a value and unit
				// pair.
				holder.titleView.setText(String.format(getResources().getString(R.string.preferences_storage_external_format_size), 
						_fileUtils.getReadableFileSize(location.getTotalBytes()).first, 
						_fileUtils.getReadableFileSize(location.getTotalBytes()).second));
			}

			// Disk space remaining
			if (location.canWrite())
			{
				// Writable locations show free space. Alpha is reset to full because a recycled
				// row may have been dimmed earlier.
				holder.sizeView.setText(String.format(getResources().getString(R.string.preferences_storage_space), 
						_fileUtils.getReadableFileSize(location.getFreeBytes()).first,
						_fileUtils.getReadableFileSize(location.getFreeBytes()).second));
				convertView.setAlpha(1f);
			}
			else
			{
				holder.sizeView.setText(getResources().getString(R.string.preferences_storage_unmounted));
				// Unwritable rows are dimmed to match their disabled state.
				convertView.setAlpha(0.4f);
			}
			
			// Selected?
			if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
			{
				holder.radioButton.setChecked(true);
			}
			else
			{
				// Unchecking explicitly matters because a recycled row may still carry an earlier
				// checked state.
				holder.radioButton.setChecked(false);
			}

			return convertView;
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, since the ids are not stable across reloads.
			return position;
		}

		@Override
		public Object getItem(int position) 
		{
			// Throws if called while _locations is null, but getCount reports zero then, so the
			// list never asks.
			return _locations.get(position);
		}

		@Override
		public int getCount() 
		{
			return _locations == null ? 0 : _locations.size();
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			// Disabling unwritable rows makes them unclickable, which guards onItemClick.
			return ((StorageLocation) getItem(position)).canWrite();
		}
	};

	/**
	 * Caches one row's views; a non-static inner class, so it holds a reference to the fragment.
	 */
	class ViewHolder
	{
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}
}
