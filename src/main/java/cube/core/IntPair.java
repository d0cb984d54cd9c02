/*
 * Holds two mutable ints, first and second, both set by the constructor.
 */
package cube.core;

/**
 * Include two int variables.
 */
public class IntPair {

    public int first;

    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
