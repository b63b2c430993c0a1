package soltevan.grapher.util;

/**
 * The time of one draw pass, printed to the log.
 */
public class StatisticsGC3 {
    private static long startTime;

    public static void start() {
        startTime = System.nanoTime();
    }

    public static void stop() {
        System.out.println("Draw time: " + (System.nanoTime() - startTime) / 1000000 + " ms");
    }
}
