package com.google.android.gms.internal.mlkit_vision_label_common;

/**
 * One entry of zzc: zza the name, zzb the value, zzc the next entry.
 */
final class zzb {
  String zza;
  Object zzb;
  zzb zzc;

  zzb(zza marker) {
  }
}
