/*
 * Implements CompletionListener with no members of its own.
 */
package app.credentials;

public final class EmptyListener implements listeners.CompletionListener {
}
