package stubserver;

/** The code behind one method + path of the server stand-in. */
public interface Route {
    Reply handle(Request req) throws Exception;
}
