/*
 * ResourceCache sums getMemorySize, trims only entries whose isExpired is true, and calls release
 * on each entry it drops.
 */
package engine.detail;

/**
 * An object kept in a ResourceCache: found by its name (its equals takes the name), sized for the
 * engine's memory account, and released when it has expired and memory runs short.
 */
public interface Cacheable {
    int getMemorySize();

    boolean isExpired();

    void release();
}
