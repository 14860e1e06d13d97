package com.zenlafen.core.common.interfaces;

/**
 * A streaming cursor over key/value rows; it holds its resources until drained or closed.
 */
public interface IKeyValueCursor {
    boolean hasNext();

    KeyValueObject next();

    void close();

    /**
     * Time of last use, in milliseconds since the epoch.
     */
    long lastUsed();

    boolean isClosed();
}
