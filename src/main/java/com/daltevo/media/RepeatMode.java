/*
 * Repeat modes that travel through Parcels as their position in the declaration order, so
 * reordering the constants changes how values already written will decode.
 */
package com.daltevo.media;

import android.os.Parcel;
import android.os.Parcelable;

public enum RepeatMode implements Parcelable {
  NoRepeat,
  RepeatAll,
  RepeatTrack,
  UpnpControl;

  public static final Creator<RepeatMode> CREATOR = new Creator<RepeatMode>() {
    @Override
    public RepeatMode createFromParcel(Parcel in) {
      return RepeatMode.fromInteger(in.readInt());
    }

    @Override
    public RepeatMode[] newArray(int size) {
      return new RepeatMode[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.toInteger());
  }

  public int toInteger() {
    return ordinal();
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for any value outside 0 to 3.
   */
  public static RepeatMode fromInteger(int i) {
    return RepeatMode.values()[i];
  }

  /**
   * Cycles from NoRepeat to RepeatAll to RepeatTrack and back to NoRepeat. Cycling never enters
   * UpnpControl, and once a mode is UpnpControl it stays there.
   */
  public RepeatMode nextValue() {
    if (this == RepeatMode.UpnpControl) {
      return this;
    } else {
      RepeatMode next = fromInteger(toInteger() + 1);
      if (next == RepeatMode.UpnpControl) {
        // Cycling wraps around before UpnpControl.
        return RepeatMode.NoRepeat;
      }
      return next;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
