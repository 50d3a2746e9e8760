package com.daltevo.media;

parcelable RepeatMode;
