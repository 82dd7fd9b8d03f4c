/*
 * Shows a debug list of fixed sample downloads, each row with a label, a Download/Pause/Resume
 * button and a Cancel button that drive a DpsDownloadTask from the injected DpsDownloadManager.
 * Per-download state, the task and the row's widgets live on the SampleDownload enum constants,
 * and _downloadTaskMap links each started task back to its constant. Task callbacks arrive through
 * _response, look up the constant in that map and post label and state updates through
 * ThreadUtils. Button clicks change the state first and then call start, pause, resume or cancel
 * on the task.
 */
package au.com.nordario.digital.virgindestinations.placeholder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTask;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadTaskStatus;
import au.com.nordario.digital.virgindestinations.downloadmanager.IDpsDownloadTaskResponse;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class TestDpsDownloadTaskFragment extends Fragment {

    @Inject
    DpsDownloadManager _downloadManager;

    @Inject
    ThreadUtils        _threadUtils;

    private ListView                         _view        = null;

    private DownloadListAdapter              _adapter     = null;

    /**
     * Keyed by task because the listener callbacks receive only the task and must find their row.
     * It is a concurrent map because callbacks read it on whatever thread the task calls them on,
     * before they post to the UI thread.
     */
    private Map<DpsDownloadTask, SampleDownload> _downloadTaskMap = new ConcurrentHashMap<DpsDownloadTask, TestDpsDownloadTaskFragment.SampleDownload>();

    public TestDpsDownloadTaskFragment() {
        // Injection happens in the constructor, so both fields are set as soon as the fragment
        // exists; the application graph must already be built before any instance is created.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        // The list is built once and reused when the view is recreated. A View can have only one
        // parent, so the old parent must drop it before it is returned again, or adding it to the
        // new container throws.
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
            result = _view;
        }
        return result;
    }

    /**
     * Picks the Download button's label: IDLE shows Download, DOWNLOADING shows Pause and PAUSED
     * shows Resume.
     */
    private enum DownloadState {
        IDLE, DOWNLOADING, PAUSED;
    }

    /**
     * Each constant carries its source URL, temp file (null for every entry here) and target path,
     * plus mutable UI and task state. Enum constants are single instances, so that state is shared
     * by every fragment instance and outlives any one view.
     */
    private enum SampleDownload {
        //@formatter:off
        Download_1("Download_1_50M",   "http://download.thinkbroadband.com/50MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_1_50M.zip"), 
        Download_2("Download_2_20M",   "http://download.thinkbroadband.com/20MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip"), 
        Download_3("Download_3_50M",   "http://download.thinkbroadband.com/50MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_3_50M.zip"), 
        Download_4("Download_4_10M",   "http://download.thinkbroadband.com/10MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_4_10M.zip"),
        Download_5("Download_5_20M",   "http://download.thinkbroadband.com/20MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_5_20M.zip"),
        Download_6("Download_6_5M" ,   "http://download.thinkbroadband.com/5MB.zip" ,    null, "/storage/emulated/0/TestDpsDownloadTask/Download_6_5M.zip"),
        Download_7("Download_7_5M",    "http://download.thinkbroadband.com/5MB.zip" ,    null, "/storage/emulated/0/TestDpsDownloadTask/Download_7_5M.zip"),
        Download_8("Download_8_10M",   "http://download.thinkbroadband.com/10MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_8_10M.zip"), 
        Download_9("Download_9_10M",   "http://download.thinkbroadband.com/10MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_9_10M.zip"), 
        Download_10("Download_10_5M",   "http://download.thinkbroadband.com/5MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_10_5M.zip"), 
        Download_11("Download_2_20M",   "http://download.thinkbroadband.com/20MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip"), 
        Download_12("Download_2_20M",   "http://download.thinkbroadband.com/20MB.zip",   null, "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip");
        //@formatter:on
        
        public final String name;
        public final String from;
        public final String temp;
        public final String to;
        /**
         * getView sets these to the widgets of the row it built last, so clicks and callbacks
         * update whichever row was rendered most recently for this download.
         */
        public Button       downloadButton             = null;
        public Button       cancelButton               = null;
        public TextView     textView                   = null;
        public DownloadState state                     = DownloadState.IDLE;
        /**
         * The task this row currently drives, null when idle. onTaskDone compares against it to
         * tell the current task from older ones.
         */
        public DpsDownloadTask task                    = null;

        SampleDownload(String name, String from, String temp, String to) {
            this.name = name;
            this.from = from;
            this.temp = temp;
            this.to = to;
        }
    }

    public class DownloadListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One row per constant, in declaration order; getItem indexes the same array, so
            // position i maps to the i-th constant.
            return SampleDownload.values().length;
        }

        @Override
        public SampleDownload getItem(int i) {
            return SampleDownload.values()[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View paramView, final ViewGroup parent) {
            // Create a layout view
            Context context = parent.getContext();
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            AbsListView.LayoutParams llp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(llp);

            // Create the text view with the text, and add it to the layout
            final TextView view = new TextView(context);
            // Zero width with weight 1 lets the label take all the space the two buttons leave.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            layout.addView(view, lp);

            // Create the download and cancel buttons, and add them to the layout
            final SampleDownload download = getItem(position);
            if (download != null) {
                view.setText(download.name);

                final Button downloadButton = new Button(context);
                downloadButton.setText("Download");
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.addView(downloadButton, lp1);
                // Non-focusable, so the button does not take focus away from the list row.
                downloadButton.setFocusable(false);
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View arg0) {
                        // Each click moves this row's state machine one step; state is read and
                        // written here and in onTaskDone's posted runnable.
                        if (download.state == DownloadState.IDLE) {
                            // IDLE -> [DOWNLOADING] -> PAUSED
                            download.state = DownloadState.DOWNLOADING;
                            downloadButton.setText("Pause");

                            try {
                                URL fromUrl = new URL(download.from);
                                File tempFile = new File(download.temp);
                                File toFile = new File(download.to);
                                // The state is already DOWNLOADING before this point; if URL
                                // parsing or task creation throws, the row is put back to IDLE
                                // so a later click can try again.
                                download.task = _downloadManager.createDownload(fromUrl, tempFile, toFile, null, null, _response);
                                download.task.start();
                                // Registered so that _response callbacks for this task resolve to
                                // this constant; onTaskDone removes the entry again on a final
                                // status.
                                _downloadTaskMap.put(download.task, download);
                            } catch (Exception e) {
                                download.state = DownloadState.IDLE;
                                downloadButton.setText("Download");
                                download.task = null;
                            }

                        } else if (download.state == DownloadState.DOWNLOADING) {
                            // DOWNLOADING -> [PAUSED] -> IDLE, DOWNLOADING
                            download.state = DownloadState.PAUSED;
                            downloadButton.setText("Resume");
                            if (download.task != null) {
                                download.task.pause();
                            }

                        } else if (download.state == DownloadState.PAUSED) {
                            // PAUSED -> [DOWNLOADING] -> IDLE, PAUSED
                            download.state = DownloadState.DOWNLOADING;
                            downloadButton.setText("Pause");
                            if (download.task != null) {
                                download.task.resume();
                            }
                        }
                    }
                });
                
                final Button cancelButton = new Button(context);
                cancelButton.setText("Cancel");
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.addView(cancelButton, lp2);
                cancelButton.setFocusable(false);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View arg0) {
                            // Cancel only resets the state and the button and asks the task to
                            // stop; the task reference and its map entry are cleared in onTaskDone
                            // when the task reports a final status. If Download is clicked again
                            // before that, the new task replaces download.task, and the old task's
                            // later onTaskDone only removes its own map entry.
                            download.state = DownloadState.IDLE;
                            downloadButton.setText("Download");
                            if (download.task != null) {
                                download.task.cancel();
                            }
                    }
                });
                
                download.downloadButton = downloadButton;
                download.cancelButton = cancelButton;
                download.textView = view;
            }

            // Text size is in sp, but setPadding takes raw pixels, so the 20 above and below does
            // not scale with screen density.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.setPadding(0, 20, 0, 20);
            return layout;
        }
    }

    /**
     * Receives task lifecycle callbacks. Each handler looks up the row by task, drops the event if
     * the task is not in the map, and posts the widget update through _threadUtils so the views
     * are touched only on the UI thread.
     */
    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
        @Override
        public void onTaskStarted(DpsDownloadTask task) {
            final SampleDownload download = _downloadTaskMap.get(task);
            if (download != null){
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = download.name + "(started)";
                        download.textView.setText(text);
                    }
                });
            }
        }

        @Override
        public void onTaskProgress(final DpsDownloadTask task, final long bytesDownloaded, final long bytesTotal) {
            final SampleDownload download = _downloadTaskMap.get(task);
            if (download != null){
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: 2048 of 4096 bytes on Download_4 shows
                        // Download_4_10M(2048/4096).
                        String text = download.name + "(" + bytesDownloaded + "/" + bytesTotal + ")";
                        download.textView.setText(text);
                    }
                });
            }
        }

        @Override
        public void onTaskDone(final DpsDownloadTask task, final DpsDownloadTaskStatus status, Throwable throwable) {
            final SampleDownload download = _downloadTaskMap.get(task);
            if (download != null){
                _threadUtils.runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        if (download.task != task) {
                            // A task that is no longer the row's current task only loses its mapping.
                            _downloadTaskMap.remove(task);
                            return;
                        }
                        String text = download.name;
                        // SUCCEEDED, CANCELLED and FAILED each end the row's task: state goes back
                        // to IDLE, the map entry is removed and task is nulled, so the next
                        // Download click creates a new task. PAUSED changes only the label and
                        // leaves state, task and map entry in place for Resume.
                        if (status == DpsDownloadTaskStatus.SUCCEEDED) {
                            text += "(completed)";
                            download.state = DownloadState.IDLE;
                            download.downloadButton.setText("Download");
                            _downloadTaskMap.remove(download.task);
                            download.task.cancel();
                            download.task = null;
                        } else if (status == DpsDownloadTaskStatus.PAUSED) {
                            text += "(paused)";
                        } else if (status == DpsDownloadTaskStatus.CANCELLED) {
                            text += "(cancelled)";
                            download.state = DownloadState.IDLE;
                            download.downloadButton.setText("Download");
                            _downloadTaskMap.remove(download.task);
                            download.task.cancel();
                            download.task = null;
                        } else if (status == DpsDownloadTaskStatus.FAILED) {
                            text += "(failed)";
                            download.state = DownloadState.IDLE;
                            download.downloadButton.setText("Download");
                            _downloadTaskMap.remove(download.task);
                            download.task.cancel();
                            download.task = null;
                        }
                        // Any status not matched above leaves text as the bare name, so the label
                        // resets to just the download's name.
                        download.textView.setText(text);
                    }
                });
            }
        }
    };
}
