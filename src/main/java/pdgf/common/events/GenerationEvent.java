/*
 * Pairs a free-form event name with a GenEvent kind. The constructors fill in whichever of the two
 * is not supplied.
 */
package pdgf.common.events;

public class GenerationEvent {

    private String eventName;
    private GenEvent event;

    public static enum GenEvent {

        INITIALIZATION_FINISHED,
        GENERATION_STARTED,
        GENERATION_PAUSED,
        GENERATION_FINISHED,
        GENERATION_ABORTED,
        PARALLEL_INITIALIZATION_FINISHED,
        NO_CONFIG_LOADED,
        SCHEMA_CONFIG_LOADED,
        GENERATION_CONFIGLOADED,
        PDGFQuit,
        UNKNOWN;
    }

    public GenerationEvent(String eventName, GenEvent event) {
        this.eventName = eventName;
        this.event = event;
    }

    public GenerationEvent(String eventName) {
        this.eventName = eventName;
        // An event built from a name alone is classified as UNKNOWN.
        this.event = GenEvent.UNKNOWN;
    }

    public GenerationEvent(GenEvent event) {
        // The name defaults to the enum constant's name.
        this.eventName = event.name();
        this.event = event;
    }

    public String getEventName() {
        return eventName;
    }

    public GenEvent getEvent() {
        return event;
    }

    @Override
    public String toString() {
        // For example, new GenerationEvent(GenEvent.GENERATION_STARTED) prints
        // "GENERATION_STARTED:GENERATION_STARTED".
        return eventName + ":" + event.name();
    }


}
