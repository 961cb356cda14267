/*
 * Keeps Cacheable entries in a LinkedDeque ordered by recency, and a lookup by name moves the hit
 * to the front. put adds an entry at the front. Once the summed size exceeds maxSize, put trims
 * expired entries from the back toward trimSize. Sizes are summed afresh on every call rather than
 * stored.
 */
package engine.detail;

import common.LinkedDeque;

/**
 * Cache of loaded resources found by name (a Cacheable's equals takes its name). The most recently
 * used entry stands at index 0. When the cached size passes maxSize, expired entries are released,
 * the least recently used first, until the size is back at trimSize or nothing expired is left.
 */
public final class ResourceCache {
    private final LinkedDeque entries = new LinkedDeque();
    private final int trimSize;
    private final int maxSize;

    public ResourceCache(int trimSize, int maxSize) {
        this.trimSize = trimSize;
        this.maxSize = maxSize;
    }

    /**
     * The cached object of that name, moved to the front as the most recently used, or null.
     */
    public Cacheable get(String name) {
        return (Cacheable) entries.moveToFront(name);
    }

    public void put(Cacheable item) {
        // The new entry becomes the front, as the most recently used.
        entries.addFirst(item);
        if (getSize() > maxSize) {
            // Trimming can stop above trimSize, or even above maxSize, when too few entries have
            // expired. Unexpired entries are never dropped.
            trim(trimSize);
        }
    }

    /**
     * Sum of the memory sizes of the cached objects.
     */
    public int getSize() {
        int size = 0;
        for (int i = 0; i < entries.size(); i++) {
            size += ((Cacheable) entries.get(i)).getMemorySize();
        }
        return size;
    }

    /**
     * Releases expired entries from the least recently used on, until the size is at most target.
     */
    public void trim(int target) {
        int size = getSize();
        // Walks from the back so removeAt(i) leaves the indices still to visit unchanged. With
        // target 100 and size 150, an expired last entry of 30 goes (size 120). An unexpired 40
        // before it stays, and the loop goes on.
        for (int i = entries.size() - 1; i >= 0 && size > target; i--) {
            Cacheable item = (Cacheable) entries.get(i);
            if (item.isExpired()) {
                size -= item.getMemorySize();
                entries.removeAt(i);
                item.release();
            }
        }
    }

    /**
     * Releases and drops every entry.
     */
    public void clear() {
        while (entries.size() > 0) {
            ((Cacheable) entries.removeFirst()).release();
        }
    }
}
