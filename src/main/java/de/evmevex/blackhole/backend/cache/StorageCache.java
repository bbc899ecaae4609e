/*
 * Maps string keys to entries that never expire, filled from storage in the constructor and
 * written back whole on each synchronize call. The storage type is asked for on every load and
 * write. Subclasses convert entries: fromValues gets the whole row with the key at index 0, and
 * toValues returns the values for the remaining columns, in order. Read and write errors are
 * logged, not thrown.
 */
package de.evmevex.blackhole.backend.cache;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.common.config.ConfigAdapter;
import de.evmevex.blackhole.backend.common.log.Logger;
import de.evmevex.blackhole.backend.common.util.StackTraceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;

/**
 * A cache kept in storage: loaded when it is built, written back whole by synchronize(). File
 * storage keeps a tab-separated line per entry in the data folder; SQL storage a row per entry
 * in the given table, with the key in the first column.
 */
public abstract class StorageCache<V> {

    protected final EvmeVexInterface evmeVexInterface;
    private final Cache<String, V> cache;
    private final String fileName, table;
    private final String[] columns;

    /**
     * load runs inside this constructor, before a subclass's constructor body, so fromValues must
     * not use subclass fields; storage type, SQL connection and folder must already be set.
     */
    protected StorageCache(EvmeVexInterface evmeVexInterface, Class<V> type, String fileName, String table, String... columns) {
        this.evmeVexInterface = evmeVexInterface;
        this.cache = Cache2kBuilder.of(String.class, type).eternal(true).build();
        this.fileName = fileName;
        this.table = table;
        this.columns = columns;
        load();
    }

    protected abstract V fromValues(String[] values);

    protected abstract String[] toValues(V value);

    public Cache<String, V> getCache() {
        return cache;
    }

    private void load() {
        try {
            for (String[] row : read()) {
                cache.put(row[0], fromValues(row));
            }
        } catch (IOException | SQLException | RuntimeException e) {
            error(e);
        }
    }

    private List<String[]> read() throws IOException, SQLException {
        List<String[]> rows = new ArrayList<>();
        if (evmeVexInterface.getStorageType() == ConfigAdapter.StorageType.SQL) {
            // Table and column names are joined into the statement text; values come back as
            // strings in the order of columns.
            try (Connection connection = evmeVexInterface.getSQLConnection().getConnection();
                 PreparedStatement statement = connection.prepareStatement("SELECT " + String.join(", ", columns) + " FROM " + table);
                 ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    String[] row = new String[columns.length];
                    for (int i = 0; i < columns.length; i++)
                        row[i] = result.getString(i + 1);
                    rows.add(row);
                }
            }
        } else if (getFile().exists()) {
            for (String line : Files.readAllLines(getFile().toPath(), StandardCharsets.UTF_8))
                if (!line.isEmpty())
                    rows.add(line.split("\t", columns.length));
        }
        return rows;
    }

    /**
     * Writes the whole cache to storage, replacing what was stored.
     */
    public synchronized void synchronize() {
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, V> entry : cache.asMap().entrySet()) {
            List<String> row = new ArrayList<>();
            row.add(entry.getKey());
            Collections.addAll(row, toValues(entry.getValue()));
            rows.add(row.toArray(new String[0]));
        }
        try {
            if (evmeVexInterface.getStorageType() == ConfigAdapter.StorageType.SQL)
                writeTable(rows);
            else {
                List<String> lines = new ArrayList<>();
                rows.forEach(row -> lines.add(String.join("\t", row)));
                // The file is rewritten whole; an empty cache leaves an empty file.
                Files.write(getFile().toPath(), lines, StandardCharsets.UTF_8);
            }
        } catch (IOException | SQLException e) {
            error(e);
        }
    }

    private void writeTable(List<String[]> rows) throws SQLException {
        try (Connection connection = evmeVexInterface.getSQLConnection().getConnection()) {
            // Delete and inserts run as one transaction, so a failure restores the earlier rows
            // rather than leaving the table empty.
            connection.setAutoCommit(false);
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table);
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.length - 1) + "?)")) {
                delete.executeUpdate();
                for (String[] row : rows) {
                    // Each row needs one value per column; a shorter array from toValues throws an
                    // index exception, which synchronize does not catch.
                    for (int i = 0; i < columns.length; i++)
                        insert.setString(i + 1, row[i]);
                    insert.addBatch();
                }
                // With an empty cache no insert is batched, so the commit leaves the table empty.
                insert.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                // Undoes the delete and any inserts before the error passes to synchronize, which
                // logs it.
                connection.rollback();
                throw e;
            }
        }
    }

    private File getFile() {
        return new File(evmeVexInterface.getFolder(), fileName);
    }

    /**
     * The console gets a short notice naming the file; the stack trace goes only to the file log.
     */
    private void error(Exception e) {
        evmeVexInterface.getLog().write(Logger.Priority.ERROR, "§cAn error occurred while reading or writing " + fileName + ". Please check your log");
        evmeVexInterface.getLog().write(Logger.Priority.ERROR, Logger.Type.FILE, StackTraceUtil.getStackTrace(e));
    }
}
