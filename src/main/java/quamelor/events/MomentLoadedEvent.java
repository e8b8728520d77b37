/*
 * Marker event with no data; subscribers react to its type alone.
 */
package quamelor.events;

public class MomentLoadedEvent {
}
