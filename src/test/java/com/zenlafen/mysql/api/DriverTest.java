/*
 * Tests MyDriver against the test server. It covers rebuilding the system database ff_database
 * when missing, loading databases recorded by an earlier driver, and creating a database with its
 * grant and record. It covers credential checks on find and remove, and the limit and reuse of the
 * per-database connection pool. Each test builds its own drivers and unique database names; the
 * one owner user is dropped after all tests.
 */
package com.zenlafen.mysql.api;

import static com.zenlafen.mysql.api.TestServer.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.sql.DriverManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DriverTest {
    private static final String OWNER = unique("u");
    /**
     * The password holds a single quote, so creating the user and checking credentials must cope
     * with quotes in a password.
     */
    private static final String SECRET = "pw'" + OWNER;

    @BeforeClass
    public static void schema() throws Exception {
        applySchema();
    }

    @AfterClass
    public static void dropOwner() throws Exception {
        dropUser(OWNER);
    }

    @Test
    public void populateMetadataCreatesTheSystemDatabaseWhereMissing() throws Exception {
        // Adds the row counts of three tables; sql returns the single value as text.
        String records = sql("select (select count(*) from ff_database.ff_credential) + (select count(*) from ff_database.ff_proxy)"
                             + " + (select count(*) from ff_database.ff_host)");
        // assumeTrue skips the test, not fails it, when records exist, so ff_database is dropped
        // only while it holds none.
        assumeTrue("ff_database holds records, so it is not dropped", "0".equals(records));
        sql("drop database ff_database");
        try {
            // Building a driver alone is expected to recreate ff_database.
            driver("file", "2");
            assertEquals("ff_credential", sql("select table_name from information_schema.tables where table_schema='ff_database'"));
        }
        finally {
            // Re-applying the schema in finally restores it even if the assertion failed.
            applySchema();
        }
    }

    @Test
    public void laterDriverLoadsRecordedDatabasesWithTheirCollections() throws Exception {
        String name = unique("db");
        // The database is made by one driver; the driver built after it must already know it.
        driver("file", "2").createDatabase(name, OWNER, SECRET).createCollection("items");

        MyDriver later = driver("file", "2");
        assertNotNull(later.findDatabase(name, OWNER, SECRET).findCollection("items"));
        // removeDatabase sees only what populateMetadata loaded
        assertTrue(later.removeDatabase(name, OWNER, SECRET));
    }

    @Test
    public void createDatabaseGrantsRecordsAndRefusesTheSameNameTwice() throws Exception {
        MyDriver driver = driver("file", "2");
        String name = unique("Shop.");
        MyDatabase database = driver.createDatabase(name, OWNER, SECRET);
        try {
            // The name is expected with dots turned to underscores and lowercased, so "Shop.x"
            // would become "shop_x".
            assertEquals(name.replace('.', '_').toLowerCase(), database.getDatabaseName());
            // Connecting directly as the owner with the secret proves the grant was made.
            DriverManager.getConnection(URI + "/" + database.getDatabaseName(), OWNER, SECRET).close();
            // The credential record names the owner.
            assertEquals(OWNER, sql("select db_user_name from ff_database.ff_credential where db_name=?", database.getDatabaseName()));
            try {
                driver.createDatabase(name, OWNER, SECRET);
                fail("created twice");
            }
            catch (MyDriverException expected) {
            }
        }
        finally {
            // removeDatabase takes the original spelling, and runs in finally even if an assertion
            // failed.
            driver.removeDatabase(name, OWNER, SECRET);
        }
    }

    @Test
    public void findDatabaseChecksCredentialsOfADatabaseMadeElsewhere() throws Exception {
        // finder did not create the database, so its findDatabase must rely on the stored record.
        MyDriver finder = driver("file", "2");
        MyDriver maker = driver("file", "2");
        String name = unique("db");
        maker.createDatabase(name, OWNER, SECRET);
        try {
            assertEquals(name, finder.findDatabase(name, OWNER, SECRET).getDatabaseName());
            try {
                // A wrong password throws MyAuthException rather than giving null.
                finder.findDatabase(name, OWNER, "wrong");
                fail("wrong password accepted");
            }
            catch (MyAuthException expected) {
            }
            // An unknown name gives null.
            assertNull(finder.findDatabase(unique("none"), OWNER, SECRET));
        }
        finally {
            maker.removeDatabase(name, OWNER, SECRET);
        }
    }

    @Test
    public void removeDatabaseDropsItAndItsRecord() throws Exception {
        MyDriver driver = driver("file", "2");
        String name = unique("db");
        driver.createDatabase(name, OWNER, SECRET);

        // An unknown name gives false; a wrong user throws MyAuthException.
        assertFalse(driver.removeDatabase(unique("none"), OWNER, SECRET));
        try {
            driver.removeDatabase(name, "someone", SECRET);
            fail("wrong user accepted");
        }
        catch (MyAuthException expected) {
        }
        assertTrue(driver.removeDatabase(name, OWNER, SECRET));
        // Both the schema and its credential record must be gone; sql gives null for no row.
        assertNull(sql("select schema_name from information_schema.schemata where schema_name=?", name));
        assertNull(sql("select db_name from ff_database.ff_credential where db_name=?", name));
    }

    @Test
    public void poolHandsOutNoMoreThanItsMaximumAndReusesPushedConnections() throws Exception {
        MyDriver driver = driver("file", "2");
        String name = unique("db");
        driver.createDatabase(name, OWNER, SECRET);
        try {
            // With this driver two pops succeed and a third gives null.
            MyConnector first = driver.pop(name);
            MyConnector second = driver.pop(name);
            assertNotNull(second);
            assertNull(driver.pop(name));
            driver.push(second);
            // After a push, the next pop hands out the same underlying connection.
            assertSame(second.getWrappedConnection(), driver.pop(name).getWrappedConnection());
        }
        finally {
            driver.removeDatabase(name, OWNER, SECRET);
        }
    }
}
