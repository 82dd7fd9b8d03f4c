/*
 * Keeps two parallel lists in step: _files holds the File behind each row and _adapter holds the
 * row's text, so a tap at position p opens _files.get(p). show refills both and remembers the
 * folder in _dir. onCreateView reuses _dir, so a view created again for the same fragment instance
 * reopens the last folder instead of the files folder.
 */
package au.com.nordario.digital.virgindestinations.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A debugging page, like its neighbours: browses the app's external (sd card) files folder, listing each file with
 * its size; a tap on a folder opens it, the first row goes up again.
 */
public class SdcardBrowserFragment extends Fragment {

    private File _dir = null;
    private final List<File> _files = new ArrayList<>();
    private ArrayAdapter<String> _adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = new ListView(getActivity());
        _adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        view.setAdapter(_adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps on plain files do nothing; only folders, including the ".." row, are
                // opened.
                File file = _files.get(position);
                if (file.isDirectory()) {
                    show(file);
                }
            }
        });
        show(_dir != null ? _dir : getActivity().getExternalFilesDir(null));
        return view;
    }

    private void show(File dir) {
        _dir = dir;
        _files.clear();
        _adapter.clear();
        // getExternalFilesDir can return null when external storage is unavailable; the list then
        // stays empty.
        if (dir == null) {
            return;
        }
        // Only a file-system root has no parent, so the up row appears everywhere else and can
        // climb above the files folder.
        if (dir.getParentFile() != null) {
            _files.add(dir.getParentFile());
            _adapter.add("..");
        }
        // listFiles returns null when the folder cannot be read. Sorting uses File.compareTo,
        // which compares path names.
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                _files.add(child);
                _adapter.add(child.isDirectory() ? child.getName() + "/"
                        : child.getName() + "  " + FileUtils.getReadableFileSize(child.length()).first
                        + " " + FileUtils.getReadableFileSize(child.length()).second);
            }
        }
    }
}
