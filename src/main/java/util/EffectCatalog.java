package util;

/** The effect catalogs of the two layouts, and the version name before the server gives one. */
public class EffectCatalog {
    public static final String defaultName = "1.0";
    public static final int[] newEffects = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    public static final int[] classicEffects = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
}
