package com.galdemex.sherbet.utils;

/**
 * The left, top, right and bottom edges of a control, as View.layout takes them.
 */
public class LayoutParam
{
    private final int m_L;
    private final int m_T;
    private final int m_R;
    private final int m_B;

    public LayoutParam(int l, int t, int r, int b)
    {
        m_L = l;
        m_T = t;
        m_R = r;
        m_B = b;
    }

    public int getL()
    {
        return m_L;
    }

    public int getT()
    {
        return m_T;
    }

    public int getR()
    {
        return m_R;
    }

    public int getB()
    {
        return m_B;
    }
}
