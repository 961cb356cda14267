/*
 * Plain data record pairing a source part name and index with the name and index that replace them
 * when an animation instance draws.
 */
package extend;

/**
 * One binding of an animation instance: the part (or image) name and index an animation draws
 * are replaced by target and targetIndex. An index below 0 matches every index of that name and
 * replaces only the name (see Animation.resolveBinding).
 */
public class PartMapping {
    public String name;
    public int index;
    public String target;
    public int targetIndex;

    /**
     * This form leaves both names null and both indexes 0.
     */
    public PartMapping() {
    }

    public PartMapping(String name, int index, String target, int targetIndex) {
        this.name = name;
        this.index = index;
        this.target = target;
        this.targetIndex = targetIndex;
    }
}
