package com.daltevo.twoplayerservice;

import com.daltevo.twoplayerservice.IDatasourceListener;

interface IForegroundPlayerServices {
    void release();
    void onPrepared();
    void setVideoDatasourceListener(IDatasourceListener videoDatasourceListener);
    void setImageDatasourceListener(IDatasourceListener imageDatasourceListener);
    void setForegroundState(int state);
    void setCanSeek(boolean canSeek);
    void seekComplete();
    void updatePosition(long position, long duration);
    void setCurrentVolume(int streamType, boolean mute, int currentVolume, int maxVolume);
    int getVersion();
}
