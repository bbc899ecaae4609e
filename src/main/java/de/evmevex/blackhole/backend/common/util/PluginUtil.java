package de.evmevex.blackhole.backend.common.util;

import java.util.List;

public class PluginUtil {

    /**
     * Adds the name to the list (1) or removes it when it is there (0).
     */
    public static int toggle(String name, List<String> list) {
        if (list.remove(name))
            return 0;
        list.add(name);
        return 1;
    }
}
