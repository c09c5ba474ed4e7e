/*
 * Callback given a class when finished; being Parcelable, it can be written to a Parcel.
 */
package com.mirevo.application.event;

import android.os.Parcelable;

public interface OnFragmentFinishListener extends Parcelable {
  /** Fragment is finished. */
  public void onFinish(Class<?> cls);
}
