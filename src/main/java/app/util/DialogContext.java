/*
 * Marks the holder that the registration lookup dialog hands to its listeners.
 */
package app.util;

public interface DialogContext {
}
