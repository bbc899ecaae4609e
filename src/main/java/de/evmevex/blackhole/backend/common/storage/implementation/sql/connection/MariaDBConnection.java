package de.evmevex.blackhole.backend.common.storage.implementation.sql.connection;

import de.evmevex.blackhole.backend.common.storage.implementation.sql.hikari.HikariConnectionFactory;
import de.evmevex.blackhole.backend.common.storage.misc.StorageCredentials;

/**
 * A MariaDB server, through the MariaDB driver.
 */
public class MariaDBConnection extends HikariConnectionFactory {

    public MariaDBConnection(StorageCredentials credentials) {
        super(credentials);
    }

    @Override
    protected String getDriverClassName() {
        return "org.mariadb.jdbc.Driver";
    }

    @Override
    protected String getScheme() {
        return "mariadb";
    }
}
