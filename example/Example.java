/*
 * Walks through the library against a running MySQL server, with defaults for any argument not
 * given. It builds a driver that keeps blobs in a new temporary folder, then finds or creates a
 * database and a collection in it. It merges two map objects and reads them back by key, by key
 * prefix and by a full dump. It stores a file as a blob and prints its length, then removes the
 * database and closes the driver. Each step uses the database or collection obtained by an earlier
 * one, so the order is fixed.
 */
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.mysql.api.MyCollection;
import com.zenlafen.mysql.api.MyDatabase;
import com.zenlafen.mysql.api.MyDriver;
import com.zenlafen.mysql.api.MyIdCursor;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A short tour of the library: arguments are host, port, user and password, defaulting to
 * 127.0.0.1, 3306, root and an empty password.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        String port = args.length > 1 ? args[1] : "3306";
        String user = args.length > 2 ? args[2] : "root";
        String password = args.length > 3 ? args[3] : "";
        // Setting the root logger to WARNING hides the library's info messages, so only the
        // printed lines and warnings appear.
        Logger.getLogger("").setLevel(Level.WARNING);

        String blobRoot = Files.createTempDirectory("example-blobs").toString();
        // "file" names the file blob store, the one store BlobSaver accepts; with any other name
        // the blob calls below fail, as BlobTest checks.
        MyDriver driver = new MyDriver(host, port, user, password, "file", blobRoot, null, "1", "4", "36000", "true", "true");

        // findDatabase gives null when the database is absent, and creating an existing one
        // throws, so find-then-create lets the example run again after an interrupted run.
        MyDatabase database = driver.findDatabase("example_main", "example", "example-secret");
        if (database == null)
            database = driver.createDatabase("example_main", "example", "example-secret");
        System.out.println("database: " + database.getDatabaseName());

        // Same pattern for the collection: createCollection throws MyDatabaseException on a name
        // that already exists.
        MyCollection collection = database.findCollection("notes");
        if (collection == null)
            collection = database.createCollection("notes");
        System.out.println("collection: " + collection.getCollectionName());

        for (String key : new String[] {"note-1", "note-2"}) {
            Map<String, Object> note = new HashMap<String, Object>();
            note.put("title", "Title of " + key);
            // merge is used rather than persist because persist throws on a key that already
            // exists; merge stores the object whether the key is new or not.
            collection.merge(key, note, HashMap.class);
        }
        System.out.println("find note-1: " + collection.find("note-1"));

        // With true the match is on the key's start, so "note-" gives note-1 and note-2.
        MyIdCursor keys = collection.index("note-", true);
        while (keys.hasNext())
            System.out.println("key: " + keys.next().getId());

        // The dump cursor holds a pooled connection until it is drained or closed; the loop below
        // drains it, which closes it.
        IKeyValueCursor rows = collection.dumpCollection();
        while (rows.hasNext()) {
            KeyValueObject row = rows.next();
            System.out.println("dump: " + row.getKey() + " = " + row.getValue());
        }

        File file = File.createTempFile("example", ".txt");
        Files.write(file.toPath(), "hello, blob".getBytes("UTF-8"));
        // persist copies the file into the blob store under the key, so the temporary file itself
        // is not the stored blob.
        collection.persist("blob-1", file.toURI());
        // "hello, blob" is 11 bytes in UTF-8, so this prints 11.
        System.out.println("blob length: " + collection.findStreamWithLength("blob-1").getLength());

        // Prints true when the database was found, its credentials matched and it was dropped.
        System.out.println("removed: " + driver.removeDatabase("example_main", "example", "example-secret"));
        driver.close();
    }
}
