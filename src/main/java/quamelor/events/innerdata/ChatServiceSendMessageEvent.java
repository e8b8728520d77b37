/*
 * Marker event holding no data; its class alone matters.
 */
package quamelor.events.innerdata;

public class ChatServiceSendMessageEvent {
}
