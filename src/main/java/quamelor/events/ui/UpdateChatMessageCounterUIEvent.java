/*
 * Empty class with no state, so only its type distinguishes it.
 */
package quamelor.events.ui;

public class UpdateChatMessageCounterUIEvent {
}
