/*
 * Tests collections of a database created once per class with a driver built by TestServer. Tests
 * cover creating, finding, scanning and removing collections, including how a collection name is
 * rewritten. They cover persisting, finding, merging and removing objects, including text with
 * characters outside the Basic Multilingual Plane. They check key matching by prefix, suffix and
 * substring, and that lookups of absent keys leave no statement open on the pooled connection. The
 * three keys helpers turn expected names or a cursor's ids into sorted sets, so order does not
 * matter.
 */
package com.zenlafen.mysql.api;

import static com.zenlafen.mysql.api.TestServer.*;
import static org.junit.Assert.*;

import com.mysql.cj.jdbc.JdbcConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CollectionTest {
    private static final String OWNER = unique("u");
    private static final String NAME = unique("db");
    private static MyDriver s_driver;
    private static MyDatabase s_database;

    /**
     * Value type for persist and find; find returns it as Object, hence the casts below.
     */
    public static class Person {
        public String name;
        public int age;
    }

    @BeforeClass
    public static void createDatabase() throws Exception {
        applySchema();
        s_driver = driver("file", "4");
        s_database = s_driver.createDatabase(NAME, OWNER, "secret");
    }

    @AfterClass
    public static void removeDatabase() throws Exception {
        s_driver.removeDatabase(NAME, OWNER, "secret");
        dropUser(OWNER);
    }

    @Test
    public void databaseCreatesFindsScansAndRemovesCollections() throws Exception {
        // The name "1People.Main" is expected to become "xpeople_main", while find, index and
        // remove still take the original spelling.
        MyCollection collection = s_database.createCollection("1People.Main");
        assertEquals("xpeople_main", collection.getCollectionName());
        try {
            s_database.createCollection("1People.Main");
            fail("created twice");
        }
        catch (MyDatabaseException expected) {
        }
        assertEquals("xpeople_main", s_database.findCollection("1People.Main").getCollectionName());
        assertTrue(s_database.indexCollection("1People.Main"));
        Set<String> scanned = new TreeSet<String>();
        for (MyCollection each : s_database.scan()) scanned.add(each.getCollectionName());
        assertTrue(scanned.contains("xpeople_main"));

        assertTrue(s_database.removeCollection("1People.Main"));
        assertFalse(s_database.indexCollection("1People.Main"));
        assertNull(s_database.findCollection("1People.Main"));
        // sql gives null when the query returns no row, so this checks the table was dropped.
        assertNull(sql("select table_name from information_schema.tables where table_schema=? and table_name='xpeople_main'", NAME));
    }

    @Test
    public void objectsArePersistedFoundMergedAndRemoved() throws Exception {
        MyCollection collection = s_database.createCollection("people");
        Person ann = new Person();
        ann.name = "Ann";
        ann.age = 40;
        // persist returns true for a new key and throws MyCollectionException when the key exists.
        assertTrue(collection.persist("ann", ann, Person.class));
        assertEquals("Ann", ((Person) collection.find("ann")).name);
        try {
            collection.persist("ann", ann, Person.class);
            fail("persisted twice");
        }
        catch (MyCollectionException expected) {
        }

        ann.age = 41;
        // merge on an existing key returns true and replaces the stored object.
        assertTrue(collection.merge("ann", ann, Person.class));
        assertEquals(41, ((Person) collection.find("ann")).age);

        Map<String, Object> note = new HashMap<String, Object>();
        // The emoji is a surrogate pair, four bytes in UTF-8; the test expects it stored and read
        // back unchanged.
        note.put("text", "smile \uD83D\uDE00");
        // merge of a key not yet stored returns false.
        assertFalse(collection.merge("note", note, HashMap.class));
        assertEquals(note, collection.find("note"));

        assertTrue(collection.remove("ann"));
        assertNull(collection.find("ann"));
        // Removing "ann" leaves the other key in place.
        assertTrue(collection.index("note"));
    }

    @Test
    public void keyMatchesReturnExactlyTheMatchingKeys() throws Exception {
        MyCollection collection = s_database.createCollection("fruit");
        for (String key : new String[] {"apple", "apricot", "banana", "pineapple"})
            collection.persist(key, key.length(), Integer.class);

        assertEquals(keys("apple", "apricot", "banana", "pineapple"), keys(collection.find()));
        // true matches the key's start: "ap" gives apple and apricot.
        assertEquals(keys("apple", "apricot"), keys(collection.find("ap", true)));
        // false matches the key's end: "apple" gives apple and pineapple.
        assertEquals(keys("apple", "pineapple"), keys(collection.find("apple", false)));
        // contains matches anywhere in the key: "pp" gives apple and pineapple.
        assertEquals(keys("apple", "pineapple"), keys(collection.contains("pp")));
        assertEquals(keys("apple", "apricot", "banana", "pineapple"), keys(collection.index()));
        assertEquals(keys("banana"), keys(collection.index("b", true)));
        assertEquals(keys("pineapple"), keys(collection.index("neapple", false)));
        assertTrue(collection.index("banana"));
        // The one-string index call is an exact match, so the prefix "ban" gives false.
        assertFalse(collection.index("ban"));
    }

    @Test
    public void lookingUpAnAbsentKeyLeavesNoStatementOpenOnThePooledConnection() throws Exception {
        MyCollection collection = s_database.createCollection("lookup");
        assertNull(collection.find("absent"));
        assertNull(collection.findBlobStream("absent"));
        assertNull(collection.findStreamWithLength("absent"));
        // A connection popped from the pool after the three lookups must report zero active
        // statements.
        MyConnector connector = s_driver.pop(NAME);
        try {
            assertEquals(0, connector.getConnection().unwrap(JdbcConnection.class).getActiveStatementCount());
        }
        finally {
            // Pushing back in finally returns the connection to the pool even when the assertion
            // fails, so later tests still have it.
            s_driver.push(connector);
        }
    }

    private static Set<String> keys(String... keys) {
        Set<String> set = new TreeSet<String>();
        for (String key : keys) set.add(key);
        return set;
    }

    /**
     * Object cursor rows carry an id object, whose getId gives the key string.
     */
    private static Set<String> keys(MyObjectCursor cursor) {
        Set<String> set = new TreeSet<String>();
        while (cursor.hasNext()) set.add(cursor.next().getId().getId());
        return set;
    }

    /**
     * Id cursor rows give the key string from one getId call.
     */
    private static Set<String> keys(MyIdCursor cursor) {
        Set<String> set = new TreeSet<String>();
        while (cursor.hasNext()) set.add(cursor.next().getId());
        return set;
    }
}
