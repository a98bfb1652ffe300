/*
 * Feeds two library versions, x at 1 and then y at 2, through a hand-built component container to
 * a user-agent publisher. It expects them joined as name/version pairs, separated by a space and
 * in insertion order.
 */
package com.google.firebase.d;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UserAgentPublisherTest {

    @Test
    public void publishesTheRegisteredLibraryVersions() {
        // A LinkedHashSet keeps insertion order, which the expected string "x/1 y/2" depends on.
        final Set<Object> versions = new LinkedHashSet<>();
        versions.add(LibraryVersionComponent.create("x", "1").getFactory().create(null));
        versions.add(LibraryVersionComponent.create("y", "2").getFactory().create(null));
        ComponentContainer container = new ComponentContainer() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> Set<T> setOf(Class<T> type) {
                // The test fails if the publisher asks for any set other than the library-version
                // one.
                assertEquals("com.google.firebase.platforminfo.LibraryVersion", type.getName());
                return (Set<T>) versions;
            }

            @Override
            public <T> T get(Class<T> type) {
                // The other lookups give null; only setOf is expected to be used.
                return null;
            }

            @Override
            public <T> Provider<T> getProvider(Class<T> type) {
                return null;
            }

            @Override
            public <T> Provider<Set<T>> setOfProvider(Class<T> type) {
                return null;
            }
        };

        UserAgentPublisher publisher = b.b().getFactory().create(container);

        assertEquals("x/1 y/2", publisher.getUserAgent());
    }
}
