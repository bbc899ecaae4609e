package de.evmevex.blackhole.backend.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads text to a haste-style paste service: POST BASE/documents with the text answers
 * {"key":"KEY"}, and the paste is at BASE/KEY. BASE is the system property evmevex.paste-url.
 */
public class PasteUtil {

    public static final String DEFAULT_URL = "https://paste.md-5.net";
    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * @return the link to the paste, or "Upload failed" when the service could not be used
     */
    public static String paste(String text) {
        String base = System.getProperty("evmevex.paste-url", DEFAULT_URL).replaceAll("/+$", "");
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(base + "/documents").toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "EvmeVex");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                Matcher matcher = KEY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (matcher.find())
                    return base + "/" + matcher.group(1);
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
        return "Upload failed";
    }
}
