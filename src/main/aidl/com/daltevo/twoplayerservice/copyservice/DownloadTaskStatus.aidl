package com.daltevo.twoplayerservice.copyservice;

parcelable DownloadTaskStatus;
