package com.zenlafen.core.common.interfaces;

import java.io.InputStream;

/**
 * A blob's content with its size in bytes.
 */
public interface IStreamWithLength {
    InputStream getStream();

    long getLength();
}
