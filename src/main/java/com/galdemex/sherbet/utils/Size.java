/*
 * A mutable width and height pair of ints, zero by default, whose public fields and accessors read
 * and write the same values.
 */
package com.galdemex.sherbet.utils;

public class Size
{
    public int Height = 0;
    public int Width  = 0;

    public Size()
    {
    }

    public Size(int width, int height)
    {
        Width    = width;
        Height   = height;
    }

    public Size(Size size)
    {
        // Copies through the source's accessors; a null source throws a NullPointerException.
        Width  = size.width();
        Height = size.height();
    }

    public int width()
    {
        return Width;
    }

    public void setWidth(int width)
    {
        Width = width;
    }

    public int height()
    {
        return Height;
    }

    public void setHeight(int height)
    {
        Height = height;
    }
}
