/*
 * Marker event without fields; only its type signals subscribers.
 */
package quamelor.events;

public class ReloadMomentsEvent {
}
