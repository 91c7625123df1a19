/*
 * Holds an attribute array for a gallery view, with each int constant giving an attribute's
 * position in that array.
 */
package com.pelvitec.Z7;

public final class GalleryAttrs {
    public static final int Z7Gallery_android_animationDuration = 1;
    public static final int Z7Gallery_android_gravity = 0;
    public static final int Z7Gallery_android_spacing = 2;
    public static final int Z7Gallery_android_unselectedAlpha = 3;
    public static final int[] Z7Gallery = {16842927, 16843026, 16843027, 16843278};
}
