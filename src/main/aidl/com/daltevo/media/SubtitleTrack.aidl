package com.daltevo.media;

parcelable SubtitleTrack;
