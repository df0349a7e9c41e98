/**
 * The constructor ignores logName, and tick does nothing.
 */
public class EffectTrack {

    /** Creates a new instance of EffectTrack */
    public EffectTrack(String logName) {
    }

    public void tick() {
    }
}
