package com.google.android.gms.internal.flags;

/**
 * The type of zzb's cache field.
 */
public interface zzd {
}
