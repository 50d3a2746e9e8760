package com.daltevo.twoplayerservice;

parcelable SmbDeviceInfo;
