package unnamed;

/**
 * Byte buffer that collects a TCP stream until whole messages can be taken from its front. It
 * holds at most capacity bytes: data that would overflow it replaces the unparsed rest.
 */
public class StreamBuffer {
    public final int capacity;
    public byte[] data;
    public int size = 0;

    public StreamBuffer(int capacity) {
        this.capacity = capacity;
        this.data = new byte[capacity];
    }

    public synchronized void append(byte[] bytes, int len) {
        if (bytes == null || len <= 0) {
            return;
        }
        if (len > capacity) {
            len = capacity;
        }
        if (size + len > capacity) {
            size = 0;
        }
        System.arraycopy(bytes, 0, data, size, len);
        size += len;
    }

    /**
     * Returns a copy of the buffered bytes.
     */
    public synchronized byte[] getBytes() {
        byte[] out = new byte[size];
        System.arraycopy(data, 0, out, 0, size);
        return out;
    }

    /**
     * Drops n bytes from the front.
     */
    public synchronized void consume(int n) {
        if (n >= size) {
            size = 0;
            return;
        }
        if (n > 0) {
            System.arraycopy(data, n, data, 0, size - n);
            size -= n;
        }
    }
}
