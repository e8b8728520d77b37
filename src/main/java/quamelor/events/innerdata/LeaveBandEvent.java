package quamelor.events.innerdata;

/**
 * Post to bus when user wants to leave band
 */
public class LeaveBandEvent {

    /**
     * Fixed at construction; there is no setter for the band id.
     */
    private final String mBandId;

    public LeaveBandEvent(String bandId) {
        this.mBandId = bandId;
    }

    public String getBandId() {
        return mBandId;
    }
}
