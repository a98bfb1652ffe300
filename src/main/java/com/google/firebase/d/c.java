/*
 * Singleton factory that creates b from the container's LibraryVersion set and the global
 * registrar instance.
 */
package com.google.firebase.d;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.UserAgentPublisher;

final class c implements ComponentFactory<UserAgentPublisher> {
  /**
   * One shared, stateless instance, returned by a().
   */
  private static final c a = new c();

  private c() {}

  public static ComponentFactory<UserAgentPublisher> a() {
    return a;
  }

  @Override
  public final UserAgentPublisher create(ComponentContainer container) {
    // Built through c so the component container supplies the set of LibraryVersion entries.
    return new b(container.setOf(b.LIBRARY_VERSION), GlobalLibraryVersionRegistrar.getInstance());
  }
}
