package stubserver;

/**
 * One area of the server stand-in: registers its routes with StubServer.on/get/post/any, and
 * clears its own in-memory state on reset().
 */
public interface Paths {
    void register(StubServer server);

    default void reset() {
    }
}
