package com.daltevo.twoplayerservice.copyservice;

import com.daltevo.twoplayerservice.copyservice.ICopyServiceObserver;

interface ICopyService {
    long addCopyServiceObserver(ICopyServiceObserver observer);
    void removeCopyServiceObserver(long handle);
}
