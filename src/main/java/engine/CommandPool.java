/*
 * Static memory counters. usage moves up and down as ObjectRegistry reserves and frees bytes per
 * id, reserved only grows, and the free room is budget minus both. Caches registered here are
 * consulted in registration order by ensureFree.
 */
package engine;

import common.ObjectList;
import engine.detail.ResourceCache;

/**
 * The engine's memory account. Loaders reserve the bytes they hold and release them when freed;
 * addReserved sets memory aside for good (pixel buffers). The budget is the VM's maximum heap, and
 * the registered caches give back their expired entries when an allocation needs room.
 */
public final class CommandPool {
    /**
     * Set when the class loads and set again by init; usage and reserved are never reset.
     */
    private static long budget = Runtime.getRuntime().maxMemory();
    private static long usage;
    private static long reserved;
    private static ObjectList caches = new ObjectList();

    /**
     * Takes the current heap limit as the budget; the account itself is kept.
     */
    public static void init() {
        budget = Runtime.getRuntime().maxMemory();
    }

    public static void init(ResourceCache cache) {
        init();
        register(cache);
    }

    public static void register(ResourceCache cache) {
        // indexOf keeps a cache from being listed twice, so one ensureFree call never trims it
        // twice.
        if (caches.indexOf(cache) < 0) {
            caches.add(cache);
        }
    }

    public static void reserve(int bytes) {
        usage += bytes;
    }

    public static void release(int bytes) {
        usage -= bytes;
    }

    public static void addReserved(int bytes) {
        reserved += bytes;
    }

    /**
     * Releases expired cache entries until the budget has room for bytes more (or no cache can
     * give more back).
     */
    public static void ensureFree(int bytes) {
        // The room test runs again before each further cache, so later caches are left alone once
        // bytes fit.
        for (int i = 0; i < caches.size() && budget - reserved - usage < bytes; i++) {
            ResourceCache cache = (ResourceCache) caches.get(i);
            long needed = bytes - (budget - reserved - usage);
            // Asks the cache to shrink by the shortfall. With budget 100, reserved 10 and usage
            // 85, the room is 5; a request for 20 bytes leaves a shortfall of 15, so a 40-byte
            // cache is trimmed to 25, and a cache smaller than the shortfall is trimmed to 0.
            cache.trim((int) Math.max(0, cache.getSize() - needed));
        }
    }

    /**
     * Bytes in use: reserved by the loaders plus set aside.
     */
    public static int getUsage() {
        // The long sum is narrowed to int.
        return (int) (usage + reserved);
    }
}
