package de.evmevex.blackhole.backend.common.storage.implementation.sql.connection;

import de.evmevex.blackhole.backend.common.storage.implementation.sql.hikari.HikariConnectionFactory;
import de.evmevex.blackhole.backend.common.storage.misc.StorageCredentials;

/**
 * A MySQL server, through the MySQL driver.
 */
public class SQLConnection extends HikariConnectionFactory {

    public SQLConnection(StorageCredentials credentials) {
        super(credentials);
    }

    @Override
    protected String getDriverClassName() {
        return "com.mysql.cj.jdbc.Driver";
    }

    @Override
    protected String getScheme() {
        return "mysql";
    }
}
