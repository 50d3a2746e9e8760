package com.daltevo.twoplayerservice;

parcelable ClientDeviceInfo;
