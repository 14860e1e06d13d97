/*
 * Tests proxy databases and the host table. Class setup creates a proxy database on the test
 * server through a MyDatabaseHost; teardown drops that database, deletes its ff_proxy row and
 * drops the owner. Tests check that host selection turns to the least used host, that the proxy
 * user can connect, and that a stored proxy data source reads back with every field in place and
 * is listed once.
 */
package com.zenlafen.mysql.api;

import static com.zenlafen.mysql.api.TestServer.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.sql.DriverManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Host rows point at the tests' server; the second host is never connected to.
 */
public class ProxyTest {
    private static final String OWNER = unique("u");
    private static final String NAME = unique("proxy");
    private static MyDriver s_driver;

    @BeforeClass
    public static void createProxyDatabase() throws Exception {
        applySchema();
        s_driver = driver("file", "2");
        // Arguments are domain, context, database name, user, password, env, access, host and
        // port, in the order the getters are read in getProxyDataSourceGivesEveryFieldInItsPlace.
        MyProxyDataSource proxy = new MyProxyDataSource("shop", "main", NAME, OWNER, "secret", "test", "rw", HOST, PORT);
        s_driver.createDatabase(proxy, new MyDatabaseHost(HOST, PORT, 0, USER, PASSWORD));
    }

    @AfterClass
    public static void removeProxyDatabase() throws Exception {
        // "if exists" keeps teardown from failing when the database is already gone.
        sql("drop database if exists " + NAME);
        sql("delete from ff_database.ff_proxy where db_name=?", NAME);
        dropUser(OWNER);
    }

    @Test
    public void getDatabaseHostTakesTheLeastUsedHostsInTurn() throws Exception {
        // The sums below only hold on an empty ff_host, so the test is skipped otherwise.
        assumeTrue("ff_host holds rows of its own", "0".equals(sql("select count(*) from ff_database.ff_host")));
        // With no host rows, getDatabaseHost gives null.
        assertNull(s_driver.getDatabaseHost());
        String other = unique("host") + ".invalid";
        // Two hosts, both with count 0, so either may be chosen first.
        sql("insert into ff_database.ff_host(db_host,db_port,db_count,db_user_name,db_password) values(?,?,0,?,?)", HOST, PORT, USER, PASSWORD);
        sql("insert into ff_database.ff_host(db_host,db_port,db_count,db_user_name,db_password) values(?,?,0,?,?)", other, PORT, USER, PASSWORD);
        try {
            // Each call picks a least used host and adds one to its db_count, so the second call
            // must pick the other host.
            MyDatabaseHost first = s_driver.getDatabaseHost();
            MyDatabaseHost second = s_driver.getDatabaseHost();
            assertNotEquals(first.getDatabaseHost(), second.getDatabaseHost());
            // The second host had count 0 before it was picked, so the returned object carries the
            // count read before the increment.
            assertEquals(0, second.getDatabaseCount());
            // Two calls, one increment each: the counts sum to 2.
            assertEquals("2", sql("select sum(db_count) from ff_database.ff_host"));
        }
        finally {
            // Deletes both rows by host in finally, so ff_host is empty again even on failure.
            sql("delete from ff_database.ff_host where db_host in (?,?)", HOST, other);
        }
    }

    @Test
    public void createDatabaseOnAHostGrantsTheProxyUser() throws Exception {
        // Connecting as the owner with "secret" proves the proxy user was granted; no exception is
        // the pass.
        DriverManager.getConnection(URI + "/" + NAME, OWNER, "secret").close();
    }

    @Test
    public void getProxyDataSourceGivesEveryFieldInItsPlace() throws Exception {
        MyProxyDataSource proxy = s_driver.getProxyDataSource(NAME);
        // One joined string compares every field at once, so a swapped pair shows in a single
        // failure message.
        assertEquals("shop main " + NAME + " " + OWNER + " secret test rw " + HOST + " " + PORT,
                     proxy.getDomain() + " " + proxy.getContext() + " " + proxy.getDatabaseName() + " "
                     + proxy.getDatabaseUserName() + " " + proxy.getDatabasePassword() + " " + proxy.getDatabaseEnv() + " "
                     + proxy.getDatabaseAccess() + " " + proxy.getDatabaseHost() + " " + proxy.getDatabasePort());
        // An unknown name gives null.
        assertNull(s_driver.getProxyDataSource(unique("none")));

        int listed = 0;
        for (MyProxyDataSource each : s_driver.getProxyDataSources()) {
            if (NAME.equals(each.getDatabaseName())) listed++;
        }
        assertEquals(1, listed);
        // The list is expected to hold one entry per ff_proxy row.
        assertEquals(sql("select count(*) from ff_database.ff_proxy"), String.valueOf(s_driver.getProxyDataSources().size()));
    }
}
