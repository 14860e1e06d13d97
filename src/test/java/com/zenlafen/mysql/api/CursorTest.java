/*
 * Tests streaming key/value cursors of one collection, "stock", holding apple, apricot and banana,
 * each with its length as value. The tests check that dumpCollection and findKV give each matching
 * row once, and that the connection comes back when a cursor is drained, empty, closed early,
 * fails to open or is closed by the harvester. drain reads a cursor to its end into a sorted map;
 * assertConnectionIsBack pops the pool's connection and pushes it back.
 */
package com.zenlafen.mysql.api;

import static com.zenlafen.mysql.api.TestServer.*;
import static org.junit.Assert.*;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursorHarvester;
import com.zenlafen.core.common.interfaces.KeyValueObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The driver allows one connection, so a pop shows whether a cursor still holds it.
 */
public class CursorTest {
    private static final String OWNER = unique("u");
    private static final String NAME = unique("shop_");
    private static MyDriver s_driver;
    private static MyCollection s_collection;

    @BeforeClass
    public static void createCollection() throws Exception {
        applySchema();
        s_driver = driver("file", "1");
        s_collection = s_driver.createDatabase(NAME, OWNER, "secret").createCollection("stock");
        for (String key : new String[] {"apple", "apricot", "banana"})
            s_collection.persist(key, key.length(), Integer.class);
    }

    @AfterClass
    public static void removeDatabase() throws Exception {
        s_driver.removeDatabase(NAME, OWNER, "secret");
        dropUser(OWNER);
    }

    private static Map<String, Object> drain(IKeyValueCursor cursor) {
        Map<String, Object> rows = new TreeMap<String, Object>();
        while (cursor.hasNext()) {
            KeyValueObject row = cursor.next();
            // Map.put returns the previous value, so a non-null result means the cursor gave the
            // same key twice.
            assertNull("key given twice", rows.put(row.getKey(), row.getValue()));
        }
        return rows;
    }

    private static void assertConnectionIsBack() {
        // pop gives null when no connection is free; pushing it back right away keeps the pool
        // full for the next check.
        MyConnector connector = s_driver.pop(NAME);
        assertNotNull("connection still held", connector);
        s_driver.push(connector);
    }

    @Test
    public void dumpCollectionGivesEveryRowOnceAndHandsTheConnectionBack() throws Exception {
        File file = File.createTempFile("blob", ".txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        MyCollection collection = s_driver.findDatabase(NAME, OWNER, "secret").createCollection("dump");
        collection.persist("a", 1, Integer.class);
        collection.persist("b", "two", String.class);
        // persist with a URI returns the saved blob's URI; the dump is expected to show its
        // absolute path under "uri".
        String uri = new File(collection.persist("c", file.toURI())).getAbsolutePath();

        IKeyValueCursor cursor = collection.dumpCollection();
        // While the cursor is open, pop gives null: the cursor holds the only connection.
        assertNull(s_driver.pop(NAME));
        Map<String, Object> rows = drain(cursor);
        assertEquals(1, rows.get("a"));
        assertEquals("two", rows.get("b"));
        assertEquals(uri, ((Map<?, ?>) rows.get("c")).get("uri"));
        assertEquals(3, rows.size());
        // Reading to the end closes the cursor by itself.
        assertTrue(cursor.isClosed());
        assertConnectionIsBack();
        collection.removeBlob("c");
    }

    @Test
    public void findKVGivesTheMatchingKeysAndCloseHandsTheConnectionBack() throws Exception {
        // "ap" with true matches key starts, "na" with false matches the end of banana; TreeMap
        // keeps the keys sorted, so the text compares stably.
        assertEquals("[apple, apricot]", drain(s_collection.findKV("ap", true)).keySet().toString());
        assertEquals("[banana]", drain(s_collection.findKV("na", false)).keySet().toString());

        // A cursor with no rows comes back closed and has already returned its connection.
        IKeyValueCursor empty = s_collection.findKV("zz", true);
        assertTrue(empty.isClosed());
        assertFalse(empty.hasNext());
        assertConnectionIsBack();

        // Closing after one of two rows must still give the connection back.
        IKeyValueCursor partial = s_collection.findKV("a", true);
        partial.next();
        partial.close();
        assertConnectionIsBack();
    }

    @Test
    public void aCursorThatFailsToOpenHandsTheConnectionBack() throws Exception {
        MyDatabase database = s_driver.findDatabase(NAME, OWNER, "secret");
        // The collection object outlives its dropped table, so findKV and dumpCollection on it
        // must fail yet still return the connection.
        MyCollection gone = database.createCollection("gone");
        database.removeCollection("gone");
        try {
            gone.findKV("a", true);
            fail("found keys in a dropped table");
        }
        catch (MyCollectionException expected) {
        }
        assertConnectionIsBack();
        try {
            gone.dumpCollection();
            fail("dumped a dropped table");
        }
        catch (MyCollectionException expected) {
        }
        assertConnectionIsBack();

        MyCollection broken = database.createCollection("broken");
        // Puts a row whose value is a plain string where an object is expected.
        sql("insert into " + NAME + ".broken values('a', 'not an object')");
        try {
            // Reading that row fails while the cursor opens, so findKV throws instead of returning
            // a cursor.
            broken.findKV("a", true);
            fail("read a row that holds no object");
        }
        catch (MyCollectionException expected) {
        }
        assertConnectionIsBack();
    }

    @Test
    public void harvesterClosesOnlyCursorsIdlePastTheLimit() throws Exception {
        IKeyValueCursor cursor = s_collection.findKV("a", true);
        // A limit of 60000 ms is far above the cursor's age, so it stays open.
        IKeyValueCursorHarvester.instance().harvest(60000);
        assertFalse(cursor.isClosed());

        // Sleeping 20 ms makes the cursor's age exceed the 10 ms limit; harvest(10) also closes
        // any other registered cursor idle that long.
        Thread.sleep(20);
        IKeyValueCursorHarvester.instance().harvest(10);
        assertTrue(cursor.isClosed());
        // A cursor closed by the harvester has returned its connection.
        assertConnectionIsBack();
    }
}
