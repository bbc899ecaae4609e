package de.evmevex.blackhole.backend.common.util;

import java.util.Arrays;

public class ArrayUtil {

    /**
     * A copy of the array without the element at index.
     */
    public static String[] remove(String[] array, int index) {
        String[] result = Arrays.copyOf(array, array.length - 1);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
