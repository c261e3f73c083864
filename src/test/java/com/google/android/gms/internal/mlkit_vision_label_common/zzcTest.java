/*
 * Checks zzc's text form: entries added by zza, zzb and zzc print as name=value in call order
 * inside Name{...}, arrays and nested arrays print by content, null prints as null, and no entries
 * gives Name{}.
 */
package com.google.android.gms.internal.mlkit_vision_label_common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class zzcTest {

  @Test
  public void listsNamedEntriesInOrderWithArraysByContent() {
    assertEquals("Name{a=1, b=[x, y]}", new zzc("Name", null).zza("a", 1).zza("b", new String[]{"x", "y"}).toString());
    assertEquals("Name{grid=[[1, 2], [3]], none=null}", new zzc("Name", null).zza("grid", new int[][]{{1, 2}, {3}}).zza("none", null).toString());
    assertEquals("Name{}", new zzc("Name", null).toString());
  }

  @Test
  public void floatAndIntEntriesKeepTheirNames() {
    assertEquals("Name{score=0.5, rank=2}", new zzc("Name", null).zzb("score", 0.5f).zzc("rank", 2).toString());
  }
}
