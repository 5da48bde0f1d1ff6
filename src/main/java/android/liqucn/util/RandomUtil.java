/*
 * Gives static random values from one shared generator, seeded with the uptime when the class
 * loads; randomString instead uses a random UUID and does not touch that generator.
 */
package android.liqucn.util;

import android.os.SystemClock;

import java.util.Random;
import java.util.UUID;

/**
 * 随机数工具类
 */
public final class RandomUtil {
    private static final Random sRandom = new Random(SystemClock.uptimeMillis());

    private RandomUtil() {
        //no instance
    }

    public static String randomString() {
        return UUID.randomUUID().toString();
    }

    public static long randomLong() {
        return sRandom.nextLong();
    }

    public static long randomPositiveLong() {
        return Math.abs(randomLong());
    }

    public static int randomInt() {
        return sRandom.nextInt();
    }

    /**
     * Returns a value from 0 up to n minus 1; n must be positive, or Random throws
     * IllegalArgumentException.
     */
    public static int randomInt(int n) {
        return sRandom.nextInt(n);
    }

    public static int randomPositiveInt() {
        return Math.abs(randomInt());
    }

    public static boolean randomBoolean() {
        return sRandom.nextBoolean();
    }

    public static float randomFloat() {
        return sRandom.nextFloat();
    }

    public static double randomDouble() {
        return sRandom.nextDouble();
    }

}
