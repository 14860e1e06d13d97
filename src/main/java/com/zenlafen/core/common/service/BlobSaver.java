package com.zenlafen.core.common.service;

import com.zenlafen.core.common.interfaces.IStreamWithLength;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Saves, opens and removes blobs in a blob store. The one store is "file": blobs are files under
 * a root folder, named by their absolute path or their file: URI.
 */
public final class BlobSaver {
    private static final String CLASS_NAME = BlobSaver.class.getName();
    private static final String BLOB_STORE_FILE = "file";

    private BlobSaver() {
    }

    /**
     * Copies the source's bytes into a new file under blobUri/domain/context and returns its URI.
     */
    public static URI saveBlobStream(String domain, String context, String blobUri, String blobStore,
                                     String blobCredentials, URI source, String contentType) throws Exception {
        checkStore(blobStore);
        File folder = new File(new File(blobUri, domain), context);
        if (folder.isDirectory() == false && folder.mkdirs() == false)
            throw new IOException("cannot create blob folder[" + folder + "]");
        File blob = File.createTempFile("blob", ".bin", folder);
        InputStream inputStream = source.toURL().openStream();
        try {
            Files.copy(inputStream, blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        finally {
            inputStream.close();
        }
        LOGGER.info(CLASS_NAME, "saved blob[" + source + "] as [" + blob + "]");
        return blob.toURI();
    }

    public static IStreamWithLength findBlobStreamWithLength(String blobStore, String uri) throws Exception {
        final File blob = toFile(blobStore, uri);
        final InputStream inputStream = new FileInputStream(blob);
        final long length = blob.length();
        return new IStreamWithLength() {
            public InputStream getStream() {
                return inputStream;
            }

            public long getLength() {
                return length;
            }
        };
    }

    public static void removeBlob(String blobStore, String uri, String blobCredentials) throws Exception {
        Files.delete(toFile(blobStore, uri).toPath());
    }

    /**
     * Takes both an absolute path and the text of a file: URI.
     */
    private static File toFile(String blobStore, String uri) {
        checkStore(blobStore);
        return uri.startsWith(BLOB_STORE_FILE + ":") ? new File(URI.create(uri)) : new File(uri);
    }

    private static void checkStore(String blobStore) {
        if (BLOB_STORE_FILE.equals(blobStore) == false)
            throw new IllegalArgumentException("unknown blob store[" + blobStore + "]");
    }
}
