/*
 * Shows a debug list of boolean preferences, one row per CheckboxSetting, with the setting's key
 * as the label next to a checkbox. Each row reads the stored value through the injected
 * PreferencesService when it is built and writes the new value back whenever the checkbox is
 * toggled, so the preference store holds all the state. The list view itself is built once and
 * reused when the view is recreated.
 */
package au.com.nordario.digital.virgindestinations.placeholder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;

import javax.inject.Inject;

public class TestSettingsFragment extends Fragment {
    /**
     * Each constant's name field is the preference key used for both reading and writing, and it
     * is also the row label; changing it changes which stored preference the row controls.
     */
    private enum CheckboxSetting {
        FILL_SCREEN ("EnableArticleFillScreen"),
        SKIP_COLLECTION_BROWSE_PAGE ("SkipCollectionBrowsePage"),
        ENABLE_TILE_DOWNLOAD_UI ("EnableTileDownloadUi"),
        ENABLE_PEEKABOO_VIEW ("EnablePeekabooView"),
        ENABLE_EXPLICIT_DOWNLOAD ("EnableExplicitDownload"),
        DISABLE_CARD_PREFETCH ("DisableCardPrefetch"),
        ENABLE_EXTENSIBILITY ("EnableExtensibility");

        public final String name;

        CheckboxSetting(String name) {
            this.name = name;
        }
    }

    @Inject
    PreferencesService _preferencesService;

    private ListView                         _view        = null;
    private DownloadListAdapter              _adapter     = null;

    public TestSettingsFragment() {
        // Injected in the constructor, so _preferencesService is set before onCreateView or any
        // row binding runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        // Reuses the list built on an earlier call. It must be detached from its old parent first,
        // because adding a view that is still attached to another parent throws.
        if (_view != null) {
            if (_view.getParent() instanceof ViewGroup) {
                ((ViewGroup) _view.getParent()).removeView(_view);
            }
            result = _view;
        } else {
            _adapter = new DownloadListAdapter();
            _view = new ListView(getActivity().getApplicationContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _view.setLayoutParams(lp);
            _view.setAdapter(_adapter);
            _view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                }
            });
            result = _view;
        }
        return result;
    }

    public class DownloadListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count and getItem both come from CheckboxSetting.values(), so position i is
            // the i-th declared setting.
            return CheckboxSetting.values().length;
        }

        @Override
        public CheckboxSetting getItem(int i) {
            return CheckboxSetting.values()[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View paramView, final ViewGroup parent) {
            // Create a layout view
            Context context = parent.getContext();
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            AbsListView.LayoutParams llp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(llp);

            // Create the text view with the text, and add it to the layout
            final TextView view = new TextView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            layout.addView(view, lp);

            // Create the checkbox, and add it to the layout
            final CheckboxSetting setting = getItem(position);
            if (setting != null) {
                view.setText(setting.name);

                final CheckBox checkbox = new CheckBox(context);
                // getBoolean returns a boxed value, and a null result is shown as unchecked, the
                // same as the false default.
                Boolean enabled = _preferencesService.getBoolean(setting.name, false);
                checkbox.setChecked(enabled == null ? false : enabled);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.addView(checkbox, lp1);
                // Non-focusable, so the checkbox does not take focus away from the list row.
                checkbox.setFocusable(false);
                // The listener is attached after setChecked, so showing the stored value does not
                // write it back; only user toggles reach setBoolean.
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                        _preferencesService.setBoolean(setting.name, value);
                    }
                });

            }

            // Text size is 20 sp, while the padding of 20 above and below is in raw pixels.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.setPadding(0, 20, 0, 20);
            return layout;
        }
    }
}
