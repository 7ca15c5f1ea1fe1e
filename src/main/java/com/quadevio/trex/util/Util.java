/*
 * Shared random source: `probability(f)` returns true with chance f, so 0.8 gives true 80% of the
 * time.
 */
package com.quadevio.trex.util;

import java.util.Random;

public class Util {
    
    private static Random random = new Random(System.currentTimeMillis());
    
    public static boolean probability(float f) {
        return random.nextFloat() < f;
    }
    
}
