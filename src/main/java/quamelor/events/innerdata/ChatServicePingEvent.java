/*
 * Empty marker event; posting it is the whole signal.
 */
package quamelor.events.innerdata;

public class ChatServicePingEvent {
}
