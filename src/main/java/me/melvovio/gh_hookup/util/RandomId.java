/*
 * Gives random ints from 0 up to Integer.MAX_VALUE minus one, because nextInt excludes its bound.
 */
package me.melvovio.gh_hookup.util;

import java.util.Random;

public class RandomId {

    private static final Random RANDOM = new Random();

    /**
     * A random non-negative int.
     */
    public static int getID() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
