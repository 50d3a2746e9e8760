package com.daltevo.twoplayerservice.copyservice;

import com.daltevo.twoplayerservice.copyservice.DownloadError;
import com.daltevo.twoplayerservice.copyservice.DownloadTaskStatus;

interface ICopyServiceObserver {
    void onTaskAdded(in DownloadTaskStatus task);
    void onAttach(in DownloadTaskStatus[] activeTasks, in DownloadTaskStatus[] finishedTasks);
    void onTaskStatusChanged(long idTask, int progress, String statusMessage);
    void onTaskCompleted(long idTask, long timeStamp);
    void onTaskRemoved(long idTask);
    void onTaskError(long idTask, in DownloadError errorMessage);
    void onRunningTaskChanged(long idTaskWhichIsNowRunning);
    void onPauseChanged(long idTask, boolean value);
}
