/*
 * Holds a maximum texture width and height in shared static fields.
 */
package com.brirotec.touba;

public final class TextureSize {

    public static int maxWidth;

    public static int maxHeight;
}
