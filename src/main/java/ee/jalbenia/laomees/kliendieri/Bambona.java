/*
 * Static builders of PrintInfo choices for three print contexts. Each returns a new list of three
 * entries in the same order (a small label, a large label, and both), all with kasMitu true. The
 * three methods differ only in the objektID prefix: s_, k_ or n_. Display names are joined from
 * string resources through the given Context, so they follow the app's locale.
 */
package ee.jalbenia.laomees.kliendieri;

import android.content.Context;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.PrintInfo;

import java.util.ArrayList;

public class Bambona {

    /**
     * objektID values here are s_etikett, s_etikett2 and s_etikett3; each call builds a fresh
     * list, so callers may modify it.
     */
    public static ArrayList<PrintInfo> getSissetulekuKaubaPrintObjektid(Context context){
        ArrayList<PrintInfo> objektid = new ArrayList<>();

        PrintInfo prInfo;
        prInfo=new PrintInfo();
        prInfo.objektID="s_etikett";
        prInfo.nimetus=context.getString(R.string.väike) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);

        prInfo=new PrintInfo();
        prInfo.objektID="s_etikett2";
        prInfo.nimetus=context.getString(R.string.suur) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);

        prInfo=new PrintInfo();
        prInfo.objektID="s_etikett3";
        // The combined name has the form "<väike> <etikett>, <suur> <etikett>", built from the
        // same four resources as the two single entries.
        prInfo.nimetus= context.getString(R.string.väike) + " " + context.getString(R.string.etikett);
        prInfo.nimetus += ", " + context.getString(R.string.suur) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);

        return objektid;

    }

    /**
     * Same three entries as getSissetulekuKaubaPrintObjektid, with the k_ prefix.
     */
    public static ArrayList<PrintInfo> getEtikettimisePrintObjektid(Context context){
        ArrayList<PrintInfo> objektid = new ArrayList<>();

        PrintInfo prInfo;
        prInfo=new PrintInfo();
        prInfo.objektID="k_etikett";
        prInfo.nimetus=context.getString(R.string.väike) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);

        prInfo=new PrintInfo();
        prInfo.objektID="k_etikett2";
        prInfo.nimetus=context.getString(R.string.suur) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);

        prInfo=new PrintInfo();
        prInfo.objektID="k_etikett3";
        prInfo.nimetus= context.getString(R.string.väike) + " " + context.getString(R.string.etikett);
        prInfo.nimetus += ", " + context.getString(R.string.suur) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);

        return objektid;
    }

    /**
     * Same three entries again with the n_ prefix, in the same order as the other two methods.
     */
    public static ArrayList<PrintInfo> getPakkeüksusePrintObjektid(Context context){
        ArrayList<PrintInfo> objektid = new ArrayList<>();

        PrintInfo prInfo;
        prInfo=new PrintInfo();
        prInfo.objektID="n_etikett";
        prInfo.nimetus=context.getString(R.string.väike) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);

        prInfo=new PrintInfo();
        prInfo.objektID="n_etikett2";
        prInfo.nimetus=context.getString(R.string.suur) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);

        prInfo=new PrintInfo();
        prInfo.objektID="n_etikett3";
        prInfo.nimetus= context.getString(R.string.väike) + " " + context.getString(R.string.etikett);
        prInfo.nimetus += ", " + context.getString(R.string.suur) + " " + context.getString(R.string.etikett);
        prInfo.kasMitu=true;
        objektid.add(prInfo);


        return objektid;
    }

}
