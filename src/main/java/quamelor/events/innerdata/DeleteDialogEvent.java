/*
 * Empty marker event; subscribers act on its type only.
 */
package quamelor.events.innerdata;

public class DeleteDialogEvent {
}
