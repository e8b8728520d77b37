package quamelor.events.innerdata;

/**
 * Post to bus when user wants to delete band
 */
public class DeleteBandEvent {

    /**
     * Fixed at construction; there is no setter for the band id.
     */
    private final String mBandId;

    public DeleteBandEvent(String bandId) {
        this.mBandId = bandId;
    }

    public String getBandId() {
        return mBandId;
    }
}
