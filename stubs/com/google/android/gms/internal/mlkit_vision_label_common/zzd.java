// Part of the ML Kit image labelling stand-in: the factory that makes the first commit's zzc
// (whose constructor is package-private) for ImageLabel's toString.
package com.google.android.gms.internal.mlkit_vision_label_common;

public final class zzd {
  private zzd() {
  }

  public static zzc zza(String className) {
    return new zzc(className, null);
  }
}
