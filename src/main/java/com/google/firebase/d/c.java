package com.google.firebase.d;

final class c implements com.google.firebase.components.g {
  private static final c a = new c();

  private c() {}

  public static com.google.firebase.components.g a() {
    return a;
  }

  @Override
  public final Object a(com.google.firebase.components.e container) {
    // Built through c so the component container supplies the set of e entries.
    return new b(container.b(e.class), d.b());
  }
}
