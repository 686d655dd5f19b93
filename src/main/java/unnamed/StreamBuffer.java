/*
 * Abstract base that holds a Sink given at construction and leaves reading SocketMessage requests,
 * put, flush, the finish check and close to subclasses.
 */
package unnamed;

public abstract class StreamBuffer {
    protected Sink output;
    protected static final int BUFFER_SIZE = 256 * 1024;

    public StreamBuffer(Sink output) {
        this.output = output;
    }

    public abstract int read(SocketMessage request);

    public abstract void flush();

    public abstract void put(String key, int len);

    public abstract boolean isFinished();

    public abstract void close();
}
