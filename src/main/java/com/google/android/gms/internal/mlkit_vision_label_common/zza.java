package com.google.android.gms.internal.mlkit_vision_label_common;

/**
 * Marker type taken by zzc's constructor.
 */
final class zza {
  /**
   * The only constructor is private, so no other class can create a zza instance.
   */
  private zza() {}
}
