package de.evmevex.blackhole.backend.common.config;

/**
 * A configuration file whose values are read by dotted paths.
 */
public interface ConfigAdapterInterface {

    ConfigAdapter getPath(String path);

    void reload();
}
