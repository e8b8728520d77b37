/*
 * Event carrying the id of a removed member, returned by getMemberId.
 */
package quamelor.events;

public class MemberRemovedEvent {

    String memberId;

    public MemberRemovedEvent(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }
}
