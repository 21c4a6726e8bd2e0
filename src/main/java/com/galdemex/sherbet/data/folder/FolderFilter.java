/*
 * Packs catalog filter choices into a single int bit set, with one bit per option. Setter methods
 * turn bits on or off in the shared data field, and the is methods test single bits or group
 * masks. toString renders the set bits as a human-readable summary, and queryString turns them
 * into slash-separated path segments for a catalog query. An empty set gives "" from toString and
 * null from queryString.
 */
package com.galdemex.sherbet.data.folder;

import com.galdemex.sherbet.utils.Utils;

public class FolderFilter 
{
    // Values
    static final private int none               = 0;
    /**
     * Single-bit flags. For example, rentalsOnly | hdOnly is 3, and ratedG | ratedR is 12.
     */
    static final private int rentalsOnly        = (1 << 0);
    static final private int hdOnly             = (1 << 1);

    static final private int ratedG             = (1 << 2);
    static final private int ratedR             = (1 << 3);
    static final private int ratedPG            = (1 << 4);
    static final private int ratedNC17          = (1 << 5);
    static final private int ratedPG13          = (1 << 6);
    static final private int ratedNone          = (1 << 7);

    /**
     * Bit 8, value 256.
     */
    static final private int released2000       = (1 << 8);

    /**
     * Rotten Tomatoes thresholds in bits 9 to 11 (512, 1024, 2048); several can be set at once.
     */
    static final private int rt90               = (1 << 9);
    static final private int rt80               = (1 << 10);
    static final private int rt70               = (1 << 11);
    
    // Collections
    static final private int rated              = (ratedG | ratedR | ratedPG | ratedNC17 | ratedPG13 | ratedNone);
    /**
     * Group masks: rated covers bits 2 to 7 (252), and rt covers bits 9 to 11 (3584). They are
     * used to test whether any flag in the group is set.
     */
    static final private int rt                 = (rt90 | rt80 | rt70);

    // Data
    private int data;
    
    ////////////////////////////////////////////////////////////////////////////
    public FolderFilter( int _data )    { data = _data; }
    ////////////////////////////////////////////////////////////////////////////
    public boolean isRentalsOnly()      { return filterValue( rentalsOnly ); }
    public void setRentalsOnly( boolean b_value ) { filterValue( rentalsOnly, b_value ); }

    public boolean isHdOnly()           { return filterValue( hdOnly ); }
    public void setHdOnly( boolean b_value ) { filterValue( hdOnly, b_value ); }

    public boolean isRatedG()           { return filterValue( ratedG ); }
    public void setRatedG( boolean b_value ) { filterValue( ratedG, b_value ); }

    public boolean isRatedR()           { return filterValue( ratedR ); }
    public void setRatedR( boolean b_value ) { filterValue( ratedR, b_value ); }

    public boolean isRatedPG()          { return filterValue( ratedPG ); }
    public void setRatedPG( boolean b_value ) { filterValue( ratedPG, b_value ); }

    public boolean isRatedNC17()        { return filterValue( ratedNC17 ); }
    public void setRatedNC17( boolean b_value ) { filterValue( ratedNC17, b_value ); }

    public boolean isRatedPG13()        { return filterValue( ratedPG13 ); }
    public void setRatedPG13( boolean b_value ) { filterValue( ratedPG13, b_value ); }

    public boolean isRatedNone()        { return filterValue( ratedNone ); }
    public void setRatedNone( boolean b_value ) { filterValue( ratedNone, b_value ); }

    public boolean isMoviesAfter2000()  { return filterValue( released2000 ); }
    public void setMoviesAfter2000( boolean b_value ){ filterValue( released2000, b_value ); }

    public boolean isRt90()             { return filterValue( rt90 ); }
    public void setRt90( boolean b_value ) { filterValue( rt90, b_value ); }

    public boolean isRt80()             { return filterValue( rt80 ); }
    public void setRt80( boolean b_value ) { filterValue( rt80, b_value ); }

    public boolean isRt70()             { return filterValue( rt70 ); }
    public void setRt70( boolean b_value ) { filterValue( rt70, b_value ); }

    /**
     * True if any threshold bit is set.
     */
    public boolean isRt()               { return filterValue( rt ); }
    /**
     * With none equal to 0, this gives the same result as isEmpty().
     */
    public boolean isNone()             { return data==none; }
    public boolean isRated()            { return filterValue( rated ); }
    public boolean isEmpty()            { return data==0; }

    ////////////////////////////////////////////////////////////////////////////
    private boolean filterValue( int value ) { return (data & value)!=0; }
    /**
     * Sets or clears every bit in the mask. For example, data 5 (rentals plus G) cleared of ratedG
     * gives 5 & ~4 = 1.
     */
    private void filterValue( int value, boolean b_value ) 
    { 
        if( b_value ) data = data | value; else data = data & ~value;
    }    
    ////////////////////////////////////////////////////////////////////////////
    public int getData() { return data; }    
    
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString()    
    {
        String sRet;
        // An empty filter renders as "", while queryString returns null for the same state.
        if( isEmpty() )
            sRet = "";
        else
        {
            StringBuilder sb = new StringBuilder( "" );
            
            if( isRentalsOnly() )
                Utils.appendToParams( sb, "Rentals Only", ", " );

            if( isHdOnly() )
                Utils.appendToParams( sb, "HD Only", ", " );

            if( isMoviesAfter2000() )
                Utils.appendToParams( sb, "Movies released after 2000", ", " );
            
            // Rating labels are collected in a fixed order (G, NC-17, PG, PG-13, R, Unrated), not
            // in bit order. They are joined with ", " and then added to the summary with "; ".
            StringBuilder qsRated = new StringBuilder( "" );
            if( isRated() )
            {
                if( isRatedG() )
                    Utils.appendToParams( qsRated, "G", ", " );
                if( isRatedNC17() )
                    Utils.appendToParams( qsRated, "NC-17", ", " );
                if( isRatedPG() )
                    Utils.appendToParams( qsRated, "PG", ", " );
                if( isRatedPG13() )
                    Utils.appendToParams( qsRated, "PG-13", ", " );
                if( isRatedR() )
                    Utils.appendToParams( qsRated, "R", ", " );
                if( isRatedNone() )
                    Utils.appendToParams( qsRated, "Unrated", ", " );
            }
            if( qsRated.length() > 0 )
                Utils.appendToParams( sb, String.format( "Rated: %s", qsRated.toString() ), "; " );
            
            // Every selected threshold is listed here, while queryString uses only the lowest one.
            StringBuilder qsRt = new StringBuilder( "" );
            if( isRt() )
            {
                if( isRt90() )
                    Utils.appendToParams( qsRt, "90%", ", " );
                if( isRt80() )
                    Utils.appendToParams( qsRt, "80%", ", " );
                if( isRt70() )
                    Utils.appendToParams( qsRt, "70%", ", " );
            }
            if( qsRt.length() > 0 )
                Utils.appendToParams( sb, String.format( "%s Fresh", qsRt.toString() ), "; " );
            
            sRet = sb.toString();
        }

        return sRet;
    }    

    ////////////////////////////////////////////////////////////////////////////
    public String queryString()    
    {
        String sRet;
        if( isEmpty() )
            sRet = null;
        else
        {
            // Segments are always emitted in the order offer type, release year, resolution,
            // rating, then rt_score, each ending in "/".
            StringBuilder sb = new StringBuilder();
            
            // offer type
            if( isRentalsOnly() )
                sb.append( "offer_type/rental/" );
            
            // year
            if( isMoviesAfter2000() )
                sb.append( "release/2000/" );
                            
            // resolution
            if( isHdOnly() )
                sb.append( "resolution/hd/" );
            
            // rating filter
            if( isRated() )                
            {
                StringBuilder qsRated = new StringBuilder();
                // Each selected rating adds both the "mpaa_" and "us_mpaa_" forms, the same two
                // prefixes FolderAsset accepts when reading ratings.
                if( isRatedG() )
                {
                    Utils.appendToParams( qsRated, "mpaa_G", "," );                    
                    Utils.appendToParams( qsRated, "us_mpaa_G", "," );
                }
                if( isRatedNC17() )
                {
                    Utils.appendToParams( qsRated, "mpaa_NC-17", "," );
                    Utils.appendToParams( qsRated, "us_mpaa_NC-17", "," );
                }
                if( isRatedPG() )
                {
                    Utils.appendToParams( qsRated, "mpaa_PG", "," );
                    Utils.appendToParams( qsRated, "us_mpaa_PG", "," );
                }
                if( isRatedPG13() )
                {
                    Utils.appendToParams( qsRated, "mpaa_PG-13", "," );
                    Utils.appendToParams( qsRated, "us_mpaa_PG-13", "," );
                }
                if( isRatedR() )
                {
                    Utils.appendToParams( qsRated, "mpaa_R", "," );
                    Utils.appendToParams( qsRated, "us_mpaa_R", "," );
                }
                if( isRatedNone() )
                {
                    Utils.appendToParams( qsRated, "mpaa_NR", "," );
                    Utils.appendToParams( qsRated, "us_mpaa_NR", "," );
                }
                // The comma-joined rating list is closed with "/" and placed after "rating/".
                qsRated.append( "/" );
                sb.append( "rating/" ).append( qsRated );
            }
            
            // rt filter
            if( isRt() )
            {
                String rt = null;
                // The lowest selected threshold wins because rt70 is checked first. With rt70 and
                // rt90 both set, the segment is "rt_score/70-100/".
                if( isRt70() ) 
                    rt = "70";
                else if( isRt80() ) 
                    rt = "80";
                else if( isRt90() ) 
                    rt = "90";
                
                if( rt!=null )
                    sb.append( "rt_score/" ).append( rt ).append( "-100/" );                
            }
            
            sRet = sb.toString();
        }

        return sRet;
    }        
}
