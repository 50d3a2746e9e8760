package com.daltevo.twoplayerservice.copyservice;

parcelable DownloadError;
