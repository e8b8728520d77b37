/*
 * Marker event with no fields; its type is the signal.
 */
package quamelor.events.innerdata;

public class GetLibraryImagesEvent {
}
