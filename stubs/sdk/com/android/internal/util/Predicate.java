/*
 * Stand-in for the framework's hidden Predicate interface, which Fresco 0.9's memory caches use:
 * the host's framework (Android 15) no longer has it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
