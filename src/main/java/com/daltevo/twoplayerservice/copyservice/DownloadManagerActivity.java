/*
 * Shows the copy/download tasks run by CopyService and lets the user play, pause or cancel them
 * one at a time or all at once. onCreate binds to the service. When the binder connects,
 * setCopyService wraps the ICopyService in a DownloadTasks object and hands it to MyAdapter, which
 * registers a listener and rebuilds its sorted item list whenever the task set changes. Clicks on
 * row buttons, on the all-task buttons and a right swipe on a row all go back to the service
 * through static CopyService calls, not through the bound interface. The all-task button bar is
 * recomputed from the active and finished task lists after changes, and onDestroy tears down the
 * DownloadTasks before unbinding.
 */
package com.daltevo.twoplayerservice.copyservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.common.ServiceBinder;
import com.daltevo.common.Utility;
import com.daltevo.common.ViewHolderEx;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.NonScrollListView;
import com.daltevo.twoplayerservice.DownloadTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadManagerActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ICopyService copyService;
    private DownloadTasks downloadTasks;
    /**
     * Swipe-to-cancel support: rows can be swiped only to the right and never dragged, and a
     * finished swipe asks the service to cancel that row's task. Only MyViewHolder rows take part,
     * because any other holder gets no movement flags.
     */
    private ItemTouchHelper.Callback touchHelperCallback = new ItemTouchHelper.Callback() {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (!(viewHolder instanceof MyViewHolder)) {
                return;
            }
            DownloadTaskStatus task = ((MyViewHolder)viewHolder).getTask();
            if (task == null) {
                return;
            }
            // The adapter's list is not touched here; it changes only through the DownloadTasks
            // listener callbacks below.
            CopyService.cancelTask(DownloadManagerActivity.this, task.getId());
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (!(viewHolder instanceof MyViewHolder)) {
                return 0;
            }

            // Zero drag directions and RIGHT as the only swipe direction.
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.RIGHT);
        }

    };

    /**
     * Connects the service binding to this activity: it turns the raw IBinder into the AIDL
     * ICopyService proxy and sends connect and disconnect into setCopyService. On disconnect the
     * tasks are torn down before the base class handles the disconnect, which is the reverse of
     * the connect order.
     */
    private ServiceBinder<ICopyService> copyServiceBinder = new ServiceBinder<ICopyService>() {
        @Override
        protected Class getServiceClass() {
            return CopyService.class;
        }

        @Override
        protected ICopyService convertBinder(IBinder iBinder) {
            return ICopyService.Stub.asInterface(iBinder);
        }

        @Override
        protected void onConnected(ICopyService iCopyService) {
            super.onConnected(iCopyService);
            setCopyService(iCopyService);
        }

        @Override
        protected void onDisconnected() {
            setCopyService(null);
            super.onDisconnected();
        }
    };

    private MyAdapter adapter;
    private ImageButton playAll;
    private ImageButton pauseAll;
    private ImageButton cancelAll;
    /**
     * Last state applied to the all-task buttons. It starts as None, so if the first computed
     * state is also None, the layout's initial visibility is left as it is.
     */
    private ButtonSelection buttonSelection = ButtonSelection.None;
    /**
     * Swaps the service this screen works with. Any existing DownloadTasks is closed and detached
     * from the adapter first, so the old one stops driving the list. A new DownloadTasks is then
     * built for a non-null service. If that throws RemoteException, the error is logged and the
     * adapter is left without tasks, although copyService still holds the new reference. Calling
     * this twice with null does no harm, because the teardown runs only while a service is held.
     */
    private void setCopyService(ICopyService copyService) {
        if (this.copyService != null) {
            if (downloadTasks != null) {
                downloadTasks.close();
                downloadTasks = null;
                adapter.setTasks(null);
            }
        }
        this.copyService = copyService;
        if (this.copyService != null) {
            try {
                downloadTasks = new DownloadTasks(copyService);
                adapter.setTasks(downloadTasks);
            }
            catch (RemoteException e) {
                Log.e("DownloadManager", "Failed to create DownloadTasks", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CopyService.hello(this);
        setContentView(R.layout.activity_download_results);
        Intent intent = getIntent();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        playAll = (ImageButton)findViewById(R.id.notification_play_all_button);
        pauseAll = (ImageButton)findViewById(R.id.notification_pause_all_button);
        cancelAll = (ImageButton)findViewById(R.id.notification_cancel_all_button);
        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all-task buttons send -1 in place of a task id, while the per-row buttons
                // send a real id.
                CopyService.playTask(DownloadManagerActivity.this, -1);
            }
        });
        pauseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CopyService.pauseTask(DownloadManagerActivity.this, -1);
            }
        });
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CopyService.cancelTask(DownloadManagerActivity.this, -1);
            }
        });

        recyclerView.setLayoutManager(linearLayoutManager);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The adapter must exist before bind() is called, because the connect callback calls
        // adapter.setTasks.
        adapter = new MyAdapter(this);
        recyclerView.setAdapter(adapter);

        copyServiceBinder.bind(this);

        loadIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Closes the DownloadTasks and removes the adapter's listener before unbinding from the
        // service.
        setCopyService(null);
        copyServiceBinder.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Maps a state to the visibility of the three all-task buttons. Play shows play and cancel,
     * Pause shows pause and cancel, and Cancel shows only cancel. None hides play and pause and
     * makes cancel INVISIBLE rather than GONE, so it keeps its space. Passing the current state
     * again changes nothing.
     */
    private void setButtonSelectionState(ButtonSelection state) {
        if (buttonSelection != state) {
            buttonSelection = state;
            switch (buttonSelection) {
                case Play:
                    playAll.setVisibility(View.VISIBLE);
                    pauseAll.setVisibility(View.GONE);
                    cancelAll.setVisibility(View.VISIBLE);
                    break;
                case Pause:
                    playAll.setVisibility(View.GONE);
                    pauseAll.setVisibility(View.VISIBLE);
                    cancelAll.setVisibility(View.VISIBLE);
                    break;
                case Cancel:
                    playAll.setVisibility(View.GONE);
                    pauseAll.setVisibility(View.GONE);
                    cancelAll.setVisibility(View.VISIBLE);
                    break;
                default:
                    playAll.setVisibility(View.GONE);
                    pauseAll.setVisibility(View.GONE);
                    cancelAll.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; any other item is reported as not handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                homeClicked();
                return true;
        }
        return false;
    }

    private void homeClicked() {
        // The isFinishing check keeps finish from being called on an activity that is already
        // closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadIntent(intent);
    }

    private void loadIntent(Intent intent) {
    }

    /**
     * Chosen by updateButtonState: None when there are no tasks, Cancel when only finished tasks
     * remain, Play when every active task is paused, and Pause when at least one active task is
     * not paused.
     */
    private enum ButtonSelection {
        None,
        Cancel,
        Play,
        Pause
    };
    /**
     * Holds a sorted snapshot of the active and finished tasks from the attached DownloadTasks.
     * Stable ids are task ids, so a row keeps its identity when a rebuild moves it to another
     * position.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private final Context context;
        /**
         * Swapped for a new list on each full rebuild rather than changed in place;
         * getTaskPosition searches it from the start.
         */
        private List<DownloadTaskStatus> items = new ArrayList<>();
        private DownloadTasks tasks;

        private DownloadTasks.Listener taskListener = new DownloadTasks.Listener() {
            @Override
            public void onDownloadTasksChanged(DownloadTasks downloadTasks) {
                // Builds a fresh list, swaps it in and notifies a full change. The order comes
                // from DownloadTaskStatus.compareTo: running tasks first, then unfinished before
                // finished, then oldest timestamp first.
                List<DownloadTaskStatus> tasks = new ArrayList<>();
                tasks.addAll(downloadTasks.getActiveTasks());
                tasks.addAll(downloadTasks.getFinishedTasks());
                Collections.sort(tasks);
                items = tasks;

                notifyDataSetChanged();
                updateButtonState(downloadTasks);
            }

            // Examples: active tasks [paused, running] give Pause; active [paused, paused] give
            // Play; no active tasks with 2 finished give Cancel; no tasks at all gives None. The
            // loop does not break early, but once any running task is seen the result stays Pause.
            private void updateButtonState(DownloadTasks downloadTasks) {
                ButtonSelection newState = ButtonSelection.None;
                if (downloadTasks.getActiveTasks().size() != 0) {
                    newState = ButtonSelection.Play;
                    for (DownloadTaskStatus item: downloadTasks.getActiveTasks()) {
                        if (!item.isPaused()) {
                            newState = ButtonSelection.Pause;
                        }
                    }
                }
                else if (downloadTasks.getFinishedTasks().size() != 0) {
                    newState = ButtonSelection.Cancel;
                }
                setButtonSelectionState(newState);
            }

            // Redraws only the row for taskId. A task that is not in the current snapshot gives -1
            // and is ignored, for example one added since the last full rebuild.
            private void invalidateItem(long taskId) {
                int itemPosition = getTaskPosition(taskId);
                if (itemPosition == -1) {
                    return;
                }
                notifyItemChanged(itemPosition);
            }
            @Override
            public void onTaskStatusChanged(DownloadTasks downloadTasks, long id, DownloadTaskStatus taskStatus) {
                invalidateItem(id);
                updateButtonState(downloadTasks);
            }

            @Override
            public void onTaskErrorListChanged(DownloadTasks downloadTasks, long id, ArrayList<DownloadError> errorList) {
                invalidateItem(id);
            }

            @Override
            public void onDownloadTasksAttached(DownloadTasks downloadTasks) {
                onDownloadTasksChanged(downloadTasks);
            }

            // Adding, completing or removing a task only recomputes the button bar here; the list
            // itself is not rebuilt in these callbacks.
            @Override
            public void onTaskAdded(DownloadTasks downloadTasks, DownloadTaskStatus task) {
                updateButtonState(tasks);
            }

            @Override
            public void onTaskCompleted(DownloadTasks downloadTasks, DownloadTaskStatus task) {
                updateButtonState(tasks);
            }

            @Override
            public void onTaskRemoved(DownloadTasks downloadTasks, boolean wasActiveTask, DownloadTaskStatus task) {
                updateButtonState(tasks);
            }

            @Override
            public void onRunningTaskChanged(DownloadTasks downloadTasks, DownloadTaskStatus oldRunningTask, DownloadTaskStatus newRunningTask) {
                onDownloadTasksChanged(downloadTasks);
            }

            @Override
            public void onPauseChanged(DownloadTasks downloadTasks, DownloadTaskStatus task) {
                invalidateItem(task.getId());
                updateButtonState(tasks);
            }
        };

        public MyAdapter(Context context) {
            this.context = context;
            setHasStableIds(true);
        }

        private DownloadTaskStatus getItem(int position) {
            return items.get(position);
        }
        /**
         * Linear search by task id; returns -1 when the id is not in items.
         */
        private int getTaskPosition(long taskId) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId() == taskId) {
                    return i;
                }
            }
            return -1;
        }
        /**
         * Removes the listener from the previous DownloadTasks and resets the buttons to None. It
         * then attaches the listener to the new one and at once fires onDownloadTasksAttached to
         * load its current tasks. Passing null only detaches; the items list is not cleared here.
         */
        private void setTasks(DownloadTasks tasks) {
            if (this.tasks != null) {
                this.tasks.removeListener(taskListener);
                setButtonSelectionState(ButtonSelection.None);
            }

            this.tasks = tasks;
            if (this.tasks != null) {
                this.tasks.addListener(taskListener);
                taskListener.onDownloadTasksAttached(tasks);
            }
        }

        @Override
        public long getItemId(int position) {
            // The task id is the stable id that setHasStableIds(true) relies on.
            return getItem(position).getId();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MyViewHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
            DownloadTaskStatus task = getItem(i);
            myViewHolder.bindItem(task);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Opens DownloadErrorsActivity for the given task, where its whole error list is shown.
     */
    private void showErrorMessages(long taskId) {
        DownloadErrorsActivity.launch(this, taskId);
    }

    /**
     * One task row. bindItem replaces currentTask on each bind, and the click listeners set once
     * in the constructor read it at click time, so a recycled holder acts on the task it last
     * showed.
     */
    private class MyViewHolder extends ViewHolderEx<DownloadTaskStatus> {
        private final TextView titleView;
        private final TextView notificationStatus;
        private final ImageButton pauseButton;
        private final ImageButton playButton;
        private final TextView notificationCompletionStatus;
        private ProgressBar progressBar;
        private final ImageButton cancelButton;
        private final View errorPanel;
        private final TextView errorsTitle;
        private final Button moreButton;
        private NonScrollListView errorsListView;
        private DownloadTaskStatus currentTask;
        /**
         * Created lazily by maybeInitializeErrorsRecyclerView, only for rows that have shown
         * errors.
         */
        private ErrorsAdapter adapter;

        DownloadTaskStatus getTask() { return currentTask; }
        public MyViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_download_task);

            titleView = itemView.findViewById(R.id.notification_title);
            notificationStatus = itemView.findViewById(R.id.notification_status);
            pauseButton = itemView.findViewById(R.id.notification_pause_button);
            playButton = itemView.findViewById(R.id.notification_play_button);
            notificationCompletionStatus = itemView.findViewById(R.id.notification_completion_status);
            progressBar = itemView.findViewById(R.id.notification_progress);
            cancelButton = itemView.findViewById(R.id.notification_cancel_button);
            errorPanel = itemView.findViewById(R.id.error_panel);
            errorsTitle = itemView.findViewById(R.id.errors_title);
            moreButton = itemView.findViewById(R.id.more_button);

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showErrorMessages(currentTask.getId());
                }
            });

            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exceptions from the service call are logged and swallowed, so a failed click
                    // leaves the row as it was.
                    try {
                        CopyService.pauseTask(getContext(), currentTask.getId());
                    } catch (Exception e) {
                        Log.e("DownloadManager", "Can't pause.", e);
                    }
                }
            });
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CopyService.playTask(getContext(), currentTask.getId());
                    } catch (Exception e) {
                        Log.e("DownloadManager", "Can't play.", e);
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CopyService.cancelTask(getContext(), currentTask.getId());
                    } catch (Exception e) {
                        Log.e("DownloadManager", "Can't cancel.", e);
                    }
                }
            });
        }

        @Override
        public void bindItem(DownloadTaskStatus t) {
            Context context = itemView.getContext();
            this.currentTask = t;
            String title = t.getTitle();
            titleView.setText(title);
            notificationStatus.setText(t.getStatusMessage());
            // An unfinished task shows exactly one of pause or play, depending on its paused flag,
            // along with the progress bar and status line. A finished task hides both buttons and
            // shows its message in the completion line instead.
            if (!t.isFinished()) {
                if (t.isPaused()) {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
                else {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }

                progressBar.setVisibility(View.VISIBLE);
                // Progress is read as a percentage, 0 to 100.
                progressBar.setMax(100);
                progressBar.setProgress(t.getProgress());
                notificationStatus.setVisibility(View.VISIBLE);
                notificationStatus.setText(t.getStatusMessage());
                notificationCompletionStatus.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                // INVISIBLE rather than GONE, so the bar's space stays in the layout.
                progressBar.setVisibility(View.INVISIBLE);
                notificationCompletionStatus.setVisibility(View.VISIBLE);
                notificationCompletionStatus.setText(t.getStatusMessage());
                notificationStatus.setVisibility(View.GONE);
            }
            // The error panel appears only when there are errors. It shows a count title, at most
            // MAX_ERROR_MESSAGE entries and a More button when there are more than that. Example:
            // 6 errors show 4 entries plus More, while exactly 4 errors show 4 entries and no
            // More.
            if (t.getErrorMessages().size() == 0) {
                errorPanel.setVisibility(View.GONE);
            }
            else {
                errorPanel.setVisibility(View.VISIBLE);
                errorsTitle.setText(Utility.formatCountString(getContext(), R.array.errors_ordinal_status, t.getErrorMessages().size()));
                maybeInitializeErrorsRecyclerView();
                ArrayList<DownloadError> errorMessages = t.getErrorMessages();
                adapter.setItems(errorMessages);
                boolean hasMore = errorMessages != null && errorMessages.size() > ErrorsAdapter.MAX_ERROR_MESSAGE;
                moreButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Finds the list view and creates its adapter on first use; later binds of the same holder
         * reuse both.
         */
        private void maybeInitializeErrorsRecyclerView() {
            if (adapter == null) {
                errorsListView = itemView.findViewById(R.id.errors_list_view);
                adapter = new ErrorsAdapter(getContext());
                errorsListView.setAdapter(adapter);
            }
        }

        private class ErrorsViewHolder extends ViewHolderEx<DownloadError> {
            private final TextView text;

            ErrorsViewHolder(ViewGroup parent) {
                super(parent, R.layout.item_download_error_message);

                text = itemView.findViewById(androidx.media.R.id.text);
            }

            @Override
            public void bindItem(DownloadError downloadError) {
                text.setText("<b>" + downloadError.getItemTitle() + ":</b> " + downloadError.getErrorMessage());
            }
        }

        /**
         * ListView adapter capped at MAX_ERROR_MESSAGE entries. It keeps its own items list
         * instead of ArrayAdapter's internal one, and getCount, getItem and getItemId all read
         * that list.
         */
        private class ErrorsAdapter extends ArrayAdapter<DownloadError> {
            /**
             * Also used by bindItem to decide whether the More button is shown.
             */
            private static final int MAX_ERROR_MESSAGE = 4;
            private final Context context;
            private ArrayList<DownloadError> items;
            public ErrorsAdapter(Context context) {
                super(context, 0);
                this.context = context;
            }

            /**
             * Returns early when the ids match the stored list. Otherwise it copies up to the
             * first 4 entries into a new list and notifies. Example: 7 errors copy indexes 0 to 3.
             */
            public void setItems(ArrayList<DownloadError> items) {
                if (areItemsTheSame(items)) {
                    return;
                }
                int size = Math.min(items.size(), MAX_ERROR_MESSAGE);
                ArrayList<DownloadError> newItems = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    newItems.add(items.get(i));
                }
                this.items = newItems;
                notifyDataSetChanged();
            }

            private boolean areItemsTheSame(ArrayList<DownloadError> newItems) {
                if (items == null || items == null) {
                    return this.items == newItems;
                }
                // Compares against the truncated length. Example: 9 incoming errors match a stored
                // list of 4 when the first 4 ids are equal, so errors after the fourth do not
                // cause a refresh.
                if (items.size() != Math.min(newItems.size(), MAX_ERROR_MESSAGE)) {
                    return false;
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getId() != newItems.get(i).getId()) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public int getCount() {
                // Reports 0 before setItems has ever stored a list.
                return items == null ? 0 : items.size();
            }

            @Override
            public DownloadError getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return items.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_download_error_message, parent, false);
                }
                DownloadError item = getItem(position);
                TextView text = convertView.findViewById(androidx.media.R.id.text);
                Spanned spanned = Html.fromHtml("<b>" + Html.escapeHtml(item.getItemTitle()) + ":</b><br/>" + Html.escapeHtml(item.getErrorMessage()));
                text.setText(spanned);
                return convertView;
            }
        }
    }
}
