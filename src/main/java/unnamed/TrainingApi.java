package unnamed;

/**
 * Another name for ConnectionManager, used where a playback or upload screen fetches a URL.
 */
public class TrainingApi {

    private TrainingApi() {
    }

    public static ConnectionManager getInstance() {
        return ConnectionManager.getInstance();
    }
}
