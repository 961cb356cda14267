/*
 * Maps the member names of one struct to their declared positions, keyed by String.hashCode. The
 * constructor splits the member list and sorts the hashes in ascending order, carrying each
 * original position along with its hash. indexOf then binary-searches the sorted hashes and
 * returns the original position.
 */
package engine.detail;

import engine.EngineException;

public class MemberTable {
    private int[] hashes;
    private int[] indices;
    public final String name;

    public MemberTable(String structName, String members) {
        String delimiter = ",";
        // A space anywhere in the list switches the delimiter to comma-plus-space, and each part
        // is still trimmed before hashing.
        if (members.indexOf(" ") >= 0) {
            delimiter = ", ";
        }

        String[] parts = members.split(delimiter);
        hashes = new int[parts.length];
        indices = new int[parts.length];

        for (int i = 0; i < parts.length; ++i) {
            hashes[i] = parts[i].trim().hashCode();
            indices[i] = i;
        }

        // 按哈希值升序排序，下标随之交换
        for (int i = 0, count = parts.length; i < count - 1; ++i) {
            for (int j = i + 1; j < count; ++j) {
                swapIfGreater(i, j);
            }
        }

        this.name = structName;
    }

    private void swapIfGreater(int i, int j) {
        int hi = hashes[i];
        int hj = hashes[j];
        if (hi > hj) {
            hashes[i] = hj;
            hashes[j] = hi;

            int temp = indices[i];
            indices[i] = indices[j];
            indices[j] = temp;
        }
    }

    /**
     * Example: members "b,a" hash to 98 and 97, so sorting gives hashes [97,98] with indices
     * [1,0], and indexOf("a") returns 1. A missing name ends the search with rightIndex below
     * leftIndex and raises EngineException code 4.
     */
    public int indexOf(String value) {
        int hash = value.hashCode();
        int leftIndex = 0, rightIndex = hashes.length - 1;
        while (true) {
            if (rightIndex < leftIndex) {
                break;
            }

            int middle = leftIndex + ((rightIndex - leftIndex) >> 1);
            int middleHash = hashes[middle];
            if (hash == middleHash) {
                return indices[middle];
            } else if (hash > middleHash) {
                leftIndex = middle + 1;
            } else {
                rightIndex = middle - 1;
            }
        }

        throw new EngineException(4, "Don't find member: " + value);
    }

    @Override
    public boolean equals(Object o) {
        String right = (String) o;

        return this.name.equals(right);
    }
}
