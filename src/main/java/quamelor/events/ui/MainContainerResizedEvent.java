/*
 * Holds one flag, isSizeReduced, taken from the constructor's isReduced argument and changeable
 * through its setter.
 */
package quamelor.events.ui;

public class MainContainerResizedEvent {

    private boolean isSizeReduced;

    public MainContainerResizedEvent(boolean isReduced) {
        this.isSizeReduced = isReduced;
    }

    public boolean isSizeReduced() {
        return isSizeReduced;
    }

    public void setSizeReduced(boolean sizeReduced) {
        isSizeReduced = sizeReduced;
    }

}
