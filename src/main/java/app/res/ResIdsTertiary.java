package app.res;

/**
 * Holds three fixed int constants, tertiaryResIdA to tertiaryResIdC, that other code can read
 * statically.
 */
public final class ResIdsTertiary {
    public static final int tertiaryResIdA = 0x7f0d0021;
    public static final int tertiaryResIdB = 0x7f0d0031;
    public static final int tertiaryResIdC = 0x7f0d0034;
}
