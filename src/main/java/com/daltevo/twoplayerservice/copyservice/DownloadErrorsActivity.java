/*
 * Shows the status and error list of one copy task, whose id comes from the intent's data URI as
 * built by launch. onCreate binds the copy service. Once connected, setCopyService wraps the
 * service in a DownloadTasks and adds a listener that ignores events for other task ids. When the
 * tasks attach, or this task is added or removed, the task is looked up again and setCurrentTask
 * refreshes the header and the error list; if the task is gone, the activity finishes. The header
 * buttons pause, resume or cancel the task through CopyService.
 */
package com.daltevo.twoplayerservice.copyservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.common.ServiceBinder;
import com.daltevo.common.Utility;
import com.daltevo.common.ViewHolderEx;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.DownloadTasks;

import java.util.ArrayList;

public class DownloadErrorsActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private MyAdapter adapter;
    private View taskFrame;
    private DownloadTaskStatus currentTask;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton cancelButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view is set up, because the task listener compares every event against
        // this id.
        taskId = CopyService.getTaskIdFromUri(getIntent().getData());
        setContentView(R.layout.activity_download_errors);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        taskFrame = findViewById(R.id.task_frame);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        findTaskVies();

        adapter = new MyAdapter(this);
        recyclerView.setAdapter(adapter);

        // Binds after the views and adapter exist, since the connection path ends in
        // onStatusChanged and onErrorsChanged, which use them.
        copyServiceBinder.bind(this);
    }

    private TextView titleView;
    private TextView notificationStatus;
    private TextView notificationCompletionStatus;
    private ProgressBar progressBar;
    private TextView errorsTitle;

    /**
     * Finds the header views and wires its three buttons to whichever task currentTask holds at
     * click time.
     */
    private void findTaskVies() {
        titleView = findViewById(R.id.notification_title);
        notificationStatus = findViewById(R.id.notification_status);
        pauseButton = findViewById(R.id.notification_pause_button);
        playButton = findViewById(R.id.notification_play_button);
        notificationCompletionStatus = findViewById(R.id.notification_completion_status);
        progressBar = (ProgressBar) findViewById(R.id.notification_progress);
        cancelButton = findViewById(R.id.notification_cancel_button);
        errorsTitle = findViewById(R.id.errors_title);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Uses the id of the task last shown. Any exception is logged under the same
                    // tag rather than thrown from the click handler.
                    CopyService.pauseTask(getContext(), currentTask.getId());
                } catch (Exception ex) {
                    Log.e("DownloadManager", "Can't pause.", ex);
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CopyService.playTask(getContext(), currentTask.getId());
                } catch (Exception ex) {
                    Log.e("DownloadManager", "Can't play.", ex);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CopyService.cancelTask(getContext(), currentTask.getId());
                } catch (Exception ex) {
                    Log.e("DownloadManager", "Can't cancel.", ex);
                }
            }
        });

    }

    /**
     * Ignores null. Otherwise it records the task and switches the header between its running and
     * finished layouts.
     */
    private void onStatusChanged(DownloadTaskStatus currentTask) {
        if (currentTask == null)
            return;

        this.currentTask = currentTask;
        String title = currentTask.getTitle();
        titleView.setText(title);
        notificationStatus.setText(currentTask.getStatusMessage());
        // While running, exactly one of pause or play shows, chosen by isPaused, and progress
        // fills a 0–100 bar. When finished, both buttons hide, the bar becomes invisible but keeps
        // its space, and the message moves to the completion view.
        if (!currentTask.isFinished()) {
            if (currentTask.isPaused()) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBar.setProgress(currentTask.getProgress());
            notificationStatus.setVisibility(View.VISIBLE);
            notificationStatus.setText(currentTask.getStatusMessage());
            notificationCompletionStatus.setVisibility(View.GONE);
        }
        else {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            notificationCompletionStatus.setVisibility(View.VISIBLE);
            notificationCompletionStatus.setText(currentTask.getStatusMessage());
            notificationStatus.setVisibility(View.GONE);
        }
    }

    private DownloadTasks downloadTasks;

    private long taskId;
    private DownloadTasks.Listener taskListener = new DownloadTasks.Listener() {
        @Override
        public void onDownloadTasksChanged(DownloadTasks downloadTasks) {

        }

        @Override
        public void onTaskStatusChanged(DownloadTasks downloadTasks, long taskId, DownloadTaskStatus taskStatus) {
            // Filtering by id keeps updates for other tasks off this screen.
            if (taskId == DownloadErrorsActivity.this.taskId)
                onStatusChanged(taskStatus);
        }

        @Override
        public void onTaskErrorListChanged(DownloadTasks downloadTasks, long taskId, ArrayList<DownloadError> errorMessages) {
            if (taskId == DownloadErrorsActivity.this.taskId)
                onErrorsChanged(errorMessages);
        }

        // Fires once the service's task lists are available; the first lookup of this task happens
        // here.
        @Override
        public void onDownloadTasksAttached(DownloadTasks downloadTasks) {
            findTask(downloadTasks);
        }

        @Override
        public void onTaskAdded(DownloadTasks downloadTasks, DownloadTaskStatus taskStatus) {
            if (taskStatus.getId() != DownloadErrorsActivity.this.taskId)
                return;
            findTask(downloadTasks);
        }

        @Override
        public void onTaskCompleted(DownloadTasks downloadTasks, DownloadTaskStatus taskStatus) {
            if (taskStatus.getId() != DownloadErrorsActivity.this.taskId)
                return;
            onStatusChanged(taskStatus);
        }

        // Looks the task up again after removal. If neither list holds it, setCurrentTask gets
        // null and the activity finishes.
        @Override
        public void onTaskRemoved(DownloadTasks downloadTasks, boolean completed, DownloadTaskStatus taskStatus) {
            if (taskStatus.getId() != DownloadErrorsActivity.this.taskId)
                return;
            findTask(downloadTasks);
        }

        // Both sides are checked, since a switch of the running task changes this task's status
        // whether it was the old or the new one.
        @Override
        public void onRunningTaskChanged(DownloadTasks downloadTasks, DownloadTaskStatus oldStatus, DownloadTaskStatus newStatus) {
            if (oldStatus.getId() == DownloadErrorsActivity.this.taskId)
                onStatusChanged(oldStatus);
            if (newStatus.getId() == DownloadErrorsActivity.this.taskId)
                onStatusChanged(newStatus);
        }

        @Override
        public void onPauseChanged(DownloadTasks downloadTasks, DownloadTaskStatus taskStatus) {
            if (taskStatus.getId() != DownloadErrorsActivity.this.taskId)
                return;
            onStatusChanged(taskStatus);
        }

        // Looks up the task by the activity's id and shows it, or finishes the activity when the
        // task is not found.
        private void findTask(DownloadTasks downloadTasks) {
            setCurrentTask(getTaskById(downloadTasks, taskId));
        }

        // Searches finished tasks before active ones and returns the first match.
        private DownloadTaskStatus getTaskById(DownloadTasks downloadTasks, long id) {
            for (DownloadTaskStatus taskStatus : downloadTasks.getFinishedTasks()) {
                if (taskStatus.getId() == id)
                    return taskStatus;
            }
            for (DownloadTaskStatus taskStatus : downloadTasks.getActiveTasks()) {
                if (taskStatus.getId() == id)
                    return taskStatus;
            }
            return null;
        }
    };

    /**
     * Connection and disconnection both go through setCopyService, which controls how long the
     * DownloadTasks wrapper lives.
     */
    private ServiceBinder<ICopyService> copyServiceBinder = new ServiceBinder<ICopyService>() {
        @Override
        protected Class getServiceClass() {
            return CopyService.class;
        }

        @Override
        protected ICopyService convertBinder(IBinder binder) {
            return ICopyService.Stub.asInterface(binder);
        }

        @Override
        protected void onConnected(ICopyService service) {
            super.onConnected(service);
            setCopyService(service);
        }

        @Override
        protected void onDisconnected() {
            setCopyService(null);
            super.onDisconnected();
        }
    };

    private void updateErrorMessages(DownloadTasks downloadTasks) {

    }

    private ICopyService copyService;

    /**
     * Removes the listener from the old DownloadTasks and closes it before switching services, so
     * a reconnect never leaves two wrappers feeding the activity. If the constructor throws
     * RemoteException, downloadTasks stays null and nothing updates until the next connection.
     */
    private void setCopyService(ICopyService value) {
        if (copyService != null) {
            if (downloadTasks != null) {
                downloadTasks.removeListener(taskListener);
                downloadTasks.close();
                downloadTasks = null;
                updateErrorMessages(null);
            }
        }
        copyService = value;
        if (copyService != null) {
            try {
                downloadTasks = new DownloadTasks(copyService);
                downloadTasks.addListener(taskListener);
            }
            catch (RemoteException ex) {
                Log.e("DownloadManager", "Failed to create DownloadTasks", ex);
            }
        }
    }


    /**
     * Puts the task id into the intent data in the form that onCreate reads back with
     * getTaskIdFromUri.
     */
    static void launch(Activity context, long taskId) {
        Intent intent = new Intent(context, DownloadErrorsActivity.class);
        intent.setData(CopyService.makeTaskUri(taskId));
        context.startActivity(intent);
    }


    /**
     * The same non-null object returns early, but a new status object for the same task goes
     * through and repaints. Null hides the task frame and finishes the activity.
     */
    public void setCurrentTask(DownloadTaskStatus value) {
        if (value != null && value == currentTask)
            return;

        this.currentTask = value;
        if (this.currentTask == null) {
            taskFrame.setVisibility(View.INVISIBLE);
            finish();
            return;
        }
        taskFrame.setVisibility(View.VISIBLE);

        onStatusChanged(value);
        onErrorsChanged(value.getErrorMessages());
    }

    private Context getContext() {
        return this;
    }

    private void onErrorsChanged(ArrayList<DownloadError> errorMessages) {
        // The heading comes from a count-formatted string array resource, given the number of
        // errors; the adapter then takes the same list.
        errorsTitle.setText(Utility.formatCountString(getContext(), R.array.errors_ordinal_status, errorMessages.size()));
        adapter.setItems(errorMessages);
    }

    public DownloadTaskStatus getCurrentTask() {
        return currentTask;
    }

    /**
     * Holds the error list by reference, and setItems redraws every row.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ErrorViewHolder> {
        private ArrayList<DownloadError> items;

        public void setItems(ArrayList<DownloadError> items) {
            this.items = items;
            notifyDataSetChanged();
        }
        @Override
        public ErrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ErrorViewHolder(parent);
        }

        @Override
        public int getItemCount() {
            // Reports no rows until setItems is first called.
            return items == null ? 0 : items.size();
        }

        /**
         * Stable ids come from each DownloadError's own id, which the setHasStableIds call in the
         * constructor relies on.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        private DownloadError getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public void onBindViewHolder(ErrorViewHolder holder, int position) {
            holder.bindItem(getItem(position));
        }

        public MyAdapter(Context context) {
            super();
            setHasStableIds(true);
        }
        private class ErrorViewHolder extends ViewHolderEx<DownloadError> {
            private final TextView textView;
            public ErrorViewHolder(ViewGroup parent) {
                super(parent, R.layout.item_download_error_message);

                textView = (TextView) findViewById(androidx.media.R.id.text);
            }

            @Override
            public void bindItem(DownloadError error) {
                Spanned spanned = Html.fromHtml(
                    "<b>" + Html.escapeHtml(error.getItemTitle()) + ":</b><br/>" +
                    Html.escapeHtml(error.getErrorMessage()));
                textView.setText(spanned);
            }
        }
    }
}
