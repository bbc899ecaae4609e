package de.evmevex.blackhole.backend.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HTTPUtil {

    private static final String IPV4_PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    /**
     * True for a literal IPv4 or IPv6 address; a host name is never looked up.
     */
    public static boolean validate(String address) {
        if (address == null)
            return false;
        if (address.matches(IPV4_PART + "(\\." + IPV4_PART + "){3}"))
            return true;
        if (!address.contains(":") || !address.matches("[0-9a-fA-F:.]+"))
            return false;
        try {
            // With a colon in it the string is parsed as an IPv6 literal, without a lookup.
            InetAddress.getByName(address);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads url into file; on failure the file is left missing.
     */
    public static void downloadFile(String url, File file) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
    }
}
