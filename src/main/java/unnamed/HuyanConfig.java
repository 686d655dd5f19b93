package unnamed;

/**
 * Eye-protection ("huyan") mode: when the switch is on, screens show a warm overlay.
 */
public class HuyanConfig {

    /** Preference key of the eye-protection switch. */
    public static final String HUYAN_SWITCH_KEY = "huyan_switch";
}
