/*
 * A single shared wrapper around greenrobot's default EventBus. It logs each posted event and
 * catches every Throwable from the library, logging it through Tracer instead of letting it reach
 * the caller. register and unregister check isRegistered first, so repeated calls do nothing
 * rather than fail.
 */
package quamelor.events;

import de.greenrobot.event.EventBus;

import quamelor.utils.helpers.Tracer;

public class Bus {

    /**
     * Created once when the class loads, so every caller of get shares this wrapper and the
     * default bus.
     */
    private static final BusWrapper bus = new BusWrapper(EventBus.getDefault());

    public static BusWrapper get(){
        return bus;
    }

    public static class BusWrapper{
        private final EventBus bus;

        public BusWrapper(EventBus bus){
            this.bus = bus;
        }

        public void post(Object event) {
            // Logs the event's string form before posting, so each post is traced even when
            // delivery throws.
            Tracer.print(""+event);

            try{
                bus.post(event);
            }catch(Throwable e){
                Tracer.e(e);
            }
        }

        public void register(Object subscriber) {
            if (!isRegistered(subscriber)) {
                try {
                    bus.register(subscriber);
                } catch (Throwable e) {
                    Tracer.e(e);
                }
            }
        }

        public void unregister(Object subscriber) {
            if (isRegistered(subscriber)) {
                try {
                    bus.unregister(subscriber);
                } catch (Throwable e) {
                    Tracer.e(e);
                }
            }
        }

        public boolean isRegistered(Object subscriber){
            // Starts false so that a failing check reports the subscriber as not registered.
            boolean isRegistered = false;

            try{
                isRegistered = bus.isRegistered(subscriber);
            }catch(Throwable e){
                Tracer.e(e);
            }

            return isRegistered;
        }
    }
}
