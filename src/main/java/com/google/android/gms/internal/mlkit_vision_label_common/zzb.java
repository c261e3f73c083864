package com.google.android.gms.internal.mlkit_vision_label_common;

/**
 * One entry of zzc: its name, its value and the next entry.
 */
final class zzb {
  String name;
  Object value;
  zzb next;

  /**
   * The marker is ignored, and name, value and next all start null.
   */
  zzb(zza marker) {
  }
}
