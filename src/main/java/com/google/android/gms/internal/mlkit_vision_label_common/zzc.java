/*
 * Builds a text form of an object from name and value pairs: each add call appends a node to a
 * singly linked list and returns this for chaining, and toString walks the list from the sentinel
 * in insertion order to produce className{name=value, ...}.
 */
package com.google.android.gms.internal.mlkit_vision_label_common;

import java.util.Arrays;
import java.util.Objects;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public final class zzc {

  private final String className;
  /**
   * Sentinel node that holds no entry; the first real entry is always head.next.
   */
  private final zzb head = new zzb(null);
  private zzb tail = head;

  zzc(String className, zza marker) {
    this.className = Objects.requireNonNull(className);
  }

  /**
   * Appends at the tail, so entries keep their call order, and a repeated name is kept as a second
   * entry rather than replacing the first.
   */
  private zzc addHolder(String name, @NullableDecl Object value) {
    zzb valueHolder = new zzb(null);
    tail.next = valueHolder;
    tail = valueHolder;
    valueHolder.value = value;
    valueHolder.name = name;

    return this;
  }

  public final zzc zzb(String name, float value) {
    return this.addHolder(name, String.valueOf(value));
  }

  public final zzc zza(String name, @NullableDecl Object value) {
    return this.addHolder(name, value);
  }

  public final zzc zzc(String name, int value) {
    return this.addHolder(name, String.valueOf(value));
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder(32).append(this.className).append('{');

    String separator = "";
    for (zzb node = head.next; node != null; node = node.next) {
      Object value = node.value;
      builder.append(separator);
      String name = node.name;
      if (name != null) {
        builder.append(name).append('=');
      }
      // Wrapping the array in an Object[] lets deepToString format any array type, nested ones
      // included, and the outer brackets are then cut off: int[]{1, 2} gives [[1, 2]], appended as
      // [1, 2].
      if (value != null && value.getClass().isArray()) {
        String arrayString = Arrays.deepToString(new Object[]{value});
        builder.append(arrayString, 1, arrayString.length() - 1);
      } else {
        builder.append(value);
      }
      separator = ", ";
    }
    builder.append('}');
    return builder.toString();
  }
}
