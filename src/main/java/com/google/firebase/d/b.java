/*
 * Builds a user-agent string from library name/version pairs. The set passed at construction is
 * formatted once into field a, and the registrar's current set is read on each getUserAgent call
 * and appended after a space. Both sets hold LibraryVersion objects whose getters, like the
 * registrar's getRegisteredVersions, are called through invoke. b() declares a component that
 * depends on the set of LIBRARY_VERSION and is created by c.
 */
package com.google.firebase.d;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public final class b implements UserAgentPublisher {
  // firebase-common keeps LibraryVersion and GlobalLibraryVersionRegistrar.getRegisteredVersions()
  // package-private, so this package reaches them by reflection.
  static final Class<?> LIBRARY_VERSION = classOf("com.google.firebase.platforminfo.LibraryVersion");
  private final String a;
  private final GlobalLibraryVersionRegistrar registrar;

  b(Set<?> versions, GlobalLibraryVersionRegistrar source) {
    this.a = a(versions);
    this.registrar = source;
  }

  /**
   * Example: versions named "x" at "1" and "y" at "2" give "x/1 y/2", with no trailing space; an
   * empty set gives "".
   */
  private static String a(Set<?> versions) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<?> iter = versions.iterator(); iter.hasNext();) {
      Object version = iter.next();
      sb.append(invoke(LIBRARY_VERSION, version, "getLibraryName"));
      sb.append('/');
      sb.append(invoke(LIBRARY_VERSION, version, "getVersion"));
      if (iter.hasNext()) {
        sb.append(' ');
      }
    }

    return sb.toString();
  }

  public static Component<UserAgentPublisher> b() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LIBRARY_VERSION))
        .factory(c.a())
        .build();
  }

  @Override
  public final String getUserAgent() {
    // registered() is read twice per call; an empty registrar returns the fixed string with no
    // trailing space.
    if (registered().isEmpty()) {
      return a;
    }

    return a + " " + a(registered());
  }

  private Set<?> registered() {
    return (Set<?>) invoke(GlobalLibraryVersionRegistrar.class, registrar, "getRegisteredVersions");
  }

  private static Object invoke(Class<?> type, Object target, String method) {
    try {
      // Any missing method or failed call surfaces as IllegalStateException.
      Method m = type.getDeclaredMethod(method);
      m.setAccessible(true);
      return m.invoke(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Runs during static initialization, so a missing class fails the loading of b.
   */
  private static Class<?> classOf(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
