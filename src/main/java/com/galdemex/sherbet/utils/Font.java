/*
 * Resolves a style bit-set to a Roboto font file in the app's assets and loads it as a Typeface,
 * caching each result in a static map keyed by the style value. initialize() must run before the
 * first create() that misses the cache, because loading reads assets through the stored Context.
 * clear() empties the cache so later calls load again. Paths follow the pattern
 * fonts/Roboto-<Weight>[Italic].ttf.
 */
package com.galdemex.sherbet.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Font
{
    public static class Style
    {
        /**
         * The low four bits hold one of nine weight codes (0 to 8), and bit 4 is the italic flag,
         * so a style is a weight OR'd with Italic; for example, Bold|Italic is 0b10101.
         */
        public static final int Unknown         = 0b00000000;
        public static final int Thin            = 0b00000001;
        public static final int Light           = 0b00000010;
        public static final int Regular         = 0b00000011;
        public static final int Medium          = 0b00000100;
        public static final int Bold            = 0b00000101;
        public static final int Black           = 0b00000110;
        public static final int Condensed       = 0b00000111;
        public static final int BoldCondensed   = 0b00001000;

        public static final int Italic          = 0b00010000;

        public static final int WeightMask      = 0b00001111;

        public static boolean isRegular(int style)
        {
            return((style & WeightMask) == Regular);
        }

        public static boolean isBold(int style)
        {
            // BoldCondensed counts as both bold and condensed, so isBold and isCondensed both
            // accept it.
            return((style & WeightMask) == Bold) || ((style & WeightMask) == BoldCondensed);
        }

        public static boolean isItalic(int style)
        {
            return((style & Italic) != 0);
        }

        public static boolean isCondensed(int style)
        {
            return((style & WeightMask) == Condensed) || ((style & WeightMask) == BoldCondensed);
        }
    };

    final public static String FontsResourceDirectory = "fonts";
    final public static String DefaultFontName        = "Roboto";
    final public static String DefaultFontExt         = ".ttf";

    protected static Context                      m_Context         = null;
    protected static HashMap<Integer,Typeface>    m_DefaultFontsMap = new HashMap<Integer,Typeface>();

    public static void initialize(Context context)
    {
        m_Context = context;
    }
    
    public static void clear()
    {
        m_DefaultFontsMap.clear();
    }
    
    public static Typeface create()
    {
        return create(Style.Regular);
    }

    public static Typeface create(int style)
    {
        // The cache key is the whole style int, so Unknown (0) and Regular (3) each load and keep
        // their own Typeface even though both resolve to the same file.
        Typeface ret = m_DefaultFontsMap.get(style);
        if(ret == null)
        {
            String fontFilename = fontResourcePath(style);
            // m_Context is null until initialize() runs, so a cache miss before that throws a
            // NullPointerException.
            ret = Typeface.createFromAsset(m_Context.getAssets(), fontFilename);
            if(ret != null)
                m_DefaultFontsMap.put(style, ret);
        }

        return ret;
    }

    protected static String fontResourcePath(int style)
    {
        boolean regular = false;

        String weight = "-";
        // Only the weight nibble picks the name; codes 9 to 15 and Unknown take the default
        // branch.
        switch(style & Style.WeightMask)
        {
            case Style.Thin:
                weight += "Thin";
                break;
            case Style.Light:
                weight += "Light";
                break;
            case Style.Regular:
                weight += "Regular";
                regular = true;
                break;
            case Style.Medium:
                weight += "Medium";
                break;
            case Style.Bold:
                weight += "Bold";
                break;
            case Style.Black:
                weight += "Black";
                break;
            case Style.Condensed:
                weight += "Condensed";
                break;
            case Style.BoldCondensed:
                weight += "BoldCondensed";
                break;
            default:
                // Unknown weight falls back to regular
                weight += "Regular";
                regular = true;
                break;
        }

        boolean italic = ((style & Style.Italic) != 0) ? true : false;
        if(italic)
        {
            // Regular italic drops the weight word: Regular|Italic gives fonts/Roboto-Italic.ttf,
            // while Bold|Italic gives fonts/Roboto-BoldItalic.ttf.
            if(regular)
                weight = "-Italic";
            else
                weight += "Italic";
        }

        return  String.format("%s/%s%s%s", FontsResourceDirectory, DefaultFontName, weight, DefaultFontExt);
    }
}
