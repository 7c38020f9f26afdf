/*
 * Shopping-basket header with payment type, kind, client and its list of item rows.
 */
package ee.jalbenia.laomees.data;

import java.util.ArrayList;

public class Ostukorv
{
    /**
     * Codes for makseliik; only 1 and 4 have names here.
     */
    public static final int MAKSELIIK_SULA = 1;
    public static final int MAKSELIIK_KAART = 4;

    public String id = "";
    public String kirjeldus = "";
    public String lisainfo = "";
    public double summa = 0.0d;

    /**
     * Starts at 0, which matches neither named payment code until a value is assigned.
     */
    public int makseliik = 0; 
    public Liik liik = null;
    public Klient klient = null;
    public String omanikladu = null;
    
    public ArrayList<OstukorviKaup> ostukorviKaubad = new ArrayList<>();
}
