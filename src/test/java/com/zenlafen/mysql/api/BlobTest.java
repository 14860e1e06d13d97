/*
 * Tests blob storage of a collection against the test server. Class setup applies the schema,
 * makes a driver for the "file" store, creates one database with a "files" collection and writes a
 * temporary source file; teardown removes the database and drops its owner user. The tests check
 * that persist stores a copy that can be found by key and by its returned URI, and that removeBlob
 * deletes both file and row but refuses a row holding no blob. They also check that a driver set
 * to another store fails with an error naming that store.
 */
package com.zenlafen.mysql.api;

import static com.zenlafen.mysql.api.TestServer.*;
import static org.junit.Assert.*;

import com.zenlafen.core.common.interfaces.IStreamWithLength;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BlobTest {
    private static final String OWNER = unique("u");
    private static final String NAME = unique("shop_main");
    /**
     * getBytes() uses the platform charset, so the length of the é varies, but every check
     * compares against this same array.
     */
    private static final byte[] BYTES = "blob \u00e9 bytes".getBytes();
    private static MyDriver s_driver;
    private static MyCollection s_collection;
    private static URI s_source;

    @BeforeClass
    public static void createCollection() throws Exception {
        applySchema();
        s_driver = driver("file", "2");
        s_collection = s_driver.createDatabase(NAME, OWNER, "secret").createCollection("files");
        File source = File.createTempFile("source", ".bin");
        Files.write(source.toPath(), BYTES);
        s_source = source.toURI();
    }

    @AfterClass
    public static void removeDatabase() throws Exception {
        s_driver.removeDatabase(NAME, OWNER, "secret");
        dropUser(OWNER);
    }

    private static byte[] read(InputStream stream) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, then closes the stream so the blob file
        // is not left open.
        for (int b = stream.read(); b >= 0; b = stream.read()) bytes.write(b);
        stream.close();
        return bytes.toByteArray();
    }

    @Test
    public void persistedBlobIsACopyFoundByKeyAndByUri() throws Exception {
        URI saved = s_collection.persist("doc", s_source);
        File copy = new File(saved);
        // The copy's folder path is expected to end in a folder named shop, then one named by NAME
        // from its sixth character on.
        assertTrue(copy.getParentFile().getAbsolutePath().endsWith(File.separator + "shop" + File.separator + NAME.substring(5)));
        // The saved blob is a copy, not the source file itself.
        assertFalse(copy.equals(new File(s_source)));

        assertArrayEquals(BYTES, read(s_collection.findBlobStream("doc")));
        IStreamWithLength byKey = s_collection.findStreamWithLength("doc");
        assertEquals(BYTES.length, byKey.getLength());
        assertArrayEquals(BYTES, read(byKey.getStream()));
        // findStreamWithLength takes the saved URI as well as the key.
        IStreamWithLength byUri = s_collection.findStreamWithLength(saved);
        assertEquals(BYTES.length, byUri.getLength());
        assertArrayEquals(BYTES, read(byUri.getStream()));

        // An unknown key gives null rather than an exception.
        assertNull(s_collection.findBlobStream("none"));
        assertNull(s_collection.findStreamWithLength("none"));
    }

    @Test
    public void removeBlobDeletesFileAndRowButRefusesARowWithoutBlob() throws Exception {
        File copy = new File(s_collection.persist("gone", s_source));
        s_collection.removeBlob("gone");
        assertFalse(copy.exists());
        // The one-string index call answers whether the key still has a row.
        assertFalse(s_collection.index("gone"));

        // A row with a plain value and no blob; removeBlob on it must throw and leave the row in
        // place.
        s_collection.persist("plain", "text", String.class);
        try {
            s_collection.removeBlob("plain");
            fail("removed a blob that is not there");
        }
        catch (MyCollectionException expected) {
        }
        assertTrue(s_collection.index("plain"));
    }

    @Test
    public void anotherBlobStoreIsAnErrorThatNamesIt() throws Exception {
        // A second driver on the same database with store "cloud"; BlobSaver rejects any store but
        // "file" with a message holding the store name, and the test expects that text in the
        // MyCollectionException.
        MyDriver driver = driver("cloud", "2");
        MyCollection collection = driver.findDatabase(NAME, OWNER, "secret").findCollection("files");
        try {
            collection.persist("elsewhere", s_source);
            fail("saved to an unknown store");
        }
        catch (MyCollectionException expected) {
            assertTrue(expected.getMessage().contains("cloud"));
        }
    }
}
