/*
 * Sends each message to the host's console, to the log file, or both; file lines get a timestamp
 * and the priority and lose their § colour codes. write is synchronized so lines from concurrent
 * callers never interleave in the file, and writeAsync only queues write on the main executor.
 * zipLog takes the same lock, archives the file as a numbered gzip and deletes it, so the next
 * write starts a fresh file.
 */
package de.evmevex.blackhole.backend.common.log;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * Writes to the host's console (through logRaw) and, while general.log is on, to logs/latest.log
 * in the data folder.
 */
public class Logger {

    public enum Priority {
        INFO, DEBUG, ERROR
    }

    public enum Type {
        CONSOLE, FILE, BOTH
    }

    private final EvmeVexInterface evmeVexInterface;
    private final File logFile;

    public Logger(EvmeVexInterface evmeVexInterface) {
        this.evmeVexInterface = evmeVexInterface;
        this.logFile = new File(evmeVexInterface.getFolder(), "logs/latest.log");
    }

    public void write(String message) {
        write(Priority.INFO, Type.BOTH, message);
    }

    public void write(Priority priority, String message) {
        write(priority, Type.BOTH, message);
    }

    public synchronized void write(Priority priority, Type type, String message) {
        if (type != Type.FILE)
            evmeVexInterface.logRaw(message);
        // CONSOLE stops here, and so does every type while logging() is false; the priority
        // appears only in the file line.
        if (type == Type.CONSOLE || !evmeVexInterface.logging())
            return;
        logFile.getParentFile().mkdirs();
        String line = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] [" + priority + "] "
                + message.replaceAll("§.", "") + System.lineSeparator();
        try {
            Files.write(logFile.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    public void writeAsync(Type type, String message) {
        writeAsync(Priority.INFO, type, message);
    }

    public void writeAsync(Priority priority, String message) {
        writeAsync(priority, Type.BOTH, message);
    }

    public void writeAsync(Priority priority, Type type, String message) {
        evmeVexInterface.getMainExecutorService().submit(() -> write(priority, type, message));
    }

    /**
     * Packs latest.log into logs/DATE-N.log.gz and starts a new file.
     */
    public synchronized void zipLog() {
        if (!logFile.exists())
            return;
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File target;
        // Takes the first free number: if DATE-1.log.gz and DATE-2.log.gz exist, the archive
        // becomes DATE-3.log.gz.
        for (int i = 1; (target = new File(logFile.getParentFile(), date + "-" + i + ".log.gz")).exists(); i++) ;
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            Files.copy(logFile.toPath(), out);
        } catch (IOException ignored) {
            // latest.log is kept, not deleted, when the copy fails.
            return;
        }
        logFile.delete();
    }
}
