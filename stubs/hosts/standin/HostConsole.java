/*
 * Stand-in for a host's console (Spigot server or BungeeCord proxy): it reads console lines from
 * standard input, in one language for both stand-in hosts, and hands each to the host.
 *
 *   /evmevex ARGS        the console runs a command
 *   ping ADDRESS         a server-list ping; the host prints the answer
 *   join NAME ADDRESS    pre-login, then join; prints the kick message or that the player joined
 *   quit NAME            the player leaves
 *   op NAME              the player gets every permission (players have none otherwise)
 *   NAME /evmevex ARGS   the player runs a command
 *   log TEXT             the host writes TEXT to its log
 *   tab [NAME] /evmevex ARGS  the command's completions for the last argument, as "Completions: a, b"
 *                        (a trailing space starts an empty argument)
 *   stop                 the host disables its plug-ins and ends
 *
 * What a player is sent is printed as "[NAME] TEXT" (chat) or "[NAME|actionbar] TEXT".
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class HostConsole {

    /**
     * Reads standard input until "stop" or its end, then stops the host.
     */
    public void run() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                handle(line);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        stop();
    }

    void handle(String raw) {
        String line = raw.trim();
        String[] words = line.split(" ", 3);
        if (line.isEmpty())
            return;
        if (line.startsWith("/"))
            command(null, line.substring(1));
        else if (words[0].equals("ping") && words.length == 2)
            ping(words[1]);
        else if (words[0].equals("join") && words.length == 3)
            join(words[1], words[2]);
        else if (words[0].equals("quit") && words.length == 2)
            quit(words[1]);
        else if (words[0].equals("op") && words.length == 2)
            op(words[1]);
        else if (words[0].equals("tab") && line.contains("/")) {
            // The untrimmed line keeps a trailing space, which asks for the next argument.
            String rest = raw.stripLeading().substring(3);
            String name = rest.substring(0, rest.indexOf('/')).trim();
            tab(name.isEmpty() ? null : name, rest.substring(rest.indexOf('/') + 1));
        } else if (words[0].equals("log") && words.length > 1)
            log(line.substring(4));
        else if (words.length > 1 && words[1].startsWith("/"))
            command(words[0], line.substring(words[0].length() + 2));
        else
            System.out.println("Unknown console line: " + line);
    }

    /**
     * Runs a command line (without its slash) as the named player, or as the console when name is
     * null.
     */
    protected abstract void command(String name, String commandLine);

    protected abstract void ping(String address);

    protected abstract void join(String name, String address);

    protected abstract void quit(String name);

    protected abstract void op(String name);

    protected abstract void log(String text);

    protected abstract void stop();

    /**
     * Prints the completions of a command line (without its slash) as the named player, or as the
     * console when name is null.
     */
    protected void tab(String name, String commandLine) {
        System.out.println("Completions are not supported by this host");
    }

    /**
     * Text without its legacy colour codes.
     */
    public static String plain(String text) {
        return text == null ? null : text.replaceAll("§.", "");
    }

    public static void printToPlayer(String name, String text) {
        System.out.println("[" + name + "] " + plain(text));
    }

    public static void printActionBar(String name, String text) {
        System.out.println("[" + name + "|actionbar] " + plain(text));
    }
}
