package com.zenlafen.mysql.api;

import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;
import java.util.UUID;

/**
 * The server the tests use: MYSQL_HOST, MYSQL_PORT, MYSQL_USER and MYSQL_PASSWORD, defaulting to
 * this machine's MariaDB as root with an empty password.
 */
class TestServer {
    static final String HOST = setting("MYSQL_HOST", "127.0.0.1");
    static final String PORT = setting("MYSQL_PORT", "3306");
    static final String USER = setting("MYSQL_USER", "root");
    static final String PASSWORD = setting("MYSQL_PASSWORD", "");
    static final String URI = "jdbc:mysql://" + HOST + ":" + PORT;

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null ? fallback : value;
    }

    static MyDriver driver(String blobStore, String maxConnections) throws Exception {
        String blobRoot = Files.createTempDirectory("blobs").toString();
        return new MyDriver(HOST, PORT, USER, PASSWORD, blobStore, blobRoot, null, "1", maxConnections, "36000", "true", "true");
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Runs one statement as the administrator and gives the first column of its first row. */
    static String sql(String query, String... params) throws Exception {
        Connection connection = DriverManager.getConnection(URI, USER, PASSWORD);
        try {
            PreparedStatement statement = connection.prepareStatement(query);
            for (int ix = 0; ix < params.length; ix++) statement.setString(ix + 1, params[ix]);
            if (statement.execute() == false) return null;
            ResultSet resultSet = statement.getResultSet();
            return resultSet.next() ? resultSet.getString(1) : null;
        }
        finally {
            connection.close();
        }
    }

    /** Loads the schema file that ships with the library, as an operator would. */
    static void applySchema() throws Exception {
        InputStream stream = MyDriver.class.getResourceAsStream("/ff_database.sql");
        String script = new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
        for (String query : script.split(";")) {
            if (query.replaceAll("--.*", "").trim().length() > 0) sql(query);
        }
    }

    /** Drops a user that the library created through its GRANT statements. */
    static void dropUser(String userName) throws Exception {
        sql("drop user if exists '" + userName + "'@'%', '" + userName + "'@'localhost'");
    }
}
