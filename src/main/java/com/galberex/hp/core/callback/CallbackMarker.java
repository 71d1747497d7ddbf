/*
 * Declares an empty interface; implementing it adds no methods to a type.
 */
package com.galberex.hp.core.callback;

public interface CallbackMarker {
}
