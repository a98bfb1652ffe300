package com.google.firebase.d;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public final class b implements g {
  private final String a;
  private final d b_3;

  b(Set<e> versions, d source) {
    this.a = a(versions);
    this.b_3 = source;
  }

  /**
   * Joins each entry as first value, a slash, second value, separated by single spaces with no
   * trailing space. Two entries give "x/1 y/2"; an empty set gives "".
   */
  private static String a(Set<e> versions) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<e> iter = versions.iterator(); iter.hasNext();) {
      e version = iter.next();
      sb.append(version.a());
      sb.append('/');
      sb.append(version.b());
      if (iter.hasNext()) {
        sb.append(' ');
      }
    }

    return sb.toString();
  }

  public static com.google.firebase.components.b<g> b() {
    return com.google.firebase.components.b.a(g.class)
        .a(new n(e.class, 2))
        .a(c.a())
        .a();
  }

  @Override
  public final String a() {
    if (b_3.a().isEmpty()) {
      return a;
    }

    // When the source is empty, the string built at construction is returned as is, with no
    // trailing space.
    return a + " " + a(b_3.a());
  }
}
