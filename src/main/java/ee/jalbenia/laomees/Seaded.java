/*
 * Keeps global settings and login state in static fields: the current user, admin status, login
 * profile and the list of server settings. The boolean helpers read these fields and return false
 * when the user or profile is missing. getSeadistus looks a name up in seadistused and has fixed
 * defaults for three names. The install helpers build the local path and the download address of
 * the app package.
 */
package ee.jalbenia.laomees;

import android.content.Context;
import android.os.Build;

import ee.jalbenia.laomees.data.Admin;
import ee.jalbenia.laomees.data.Kasutaja;
import ee.jalbenia.laomees.data.Profiil;
import ee.jalbenia.laomees.data.Seadistus;

import java.io.File;
import java.util.ArrayList;

public class Seaded {
    public static boolean debug = false;

    public static String andmebaas = "Laomees";
    public static boolean suurÜhik = false;
    public static String tundmatuKaubaKood = "TUNDMATUKAUP";
    public static String tundmatuKaubaJoonkood = "TUNDMATUKAUP";
    public static boolean filterLadu = true;

    public static ArrayList<Seadistus> seadistused;

    public static Kasutaja kasutaja;
    public static Admin admin;
    public static Profiil loginProfiil;

    private static String installikaUrl_vana = "https://downloads.example/dl/laomees/";
    /**
     * Built from andmebaas when the class loads, so a later change to andmebaas does not update
     * it.
     */
    public static String installikaNimi = andmebaas + ".apk";

    /**
     * The package file is placed in the external cache directory and named installikaNimi.
     */
    public static File getInstallikaFile(Context context) {
        return new File(context.getExternalCacheDir() + File.separator + installikaNimi);
    }

    public static boolean kontrollSkännFiltreerib;

    /**
     * A null list returns null, with no defaults. An entry matching the name wins, but an entry
     * with an empty name never matches. Defaults apply only when the list exists and has no match:
     * "0" for ekraan and kaameraskänner, "1" for tekst, and null for anything else.
     */
    public static String getSeadistus(String nimi) {
        if (seadistused != null) {
            for (Seadistus seadistus : seadistused)
                if (seadistus.nimi.compareTo(nimi) == 0 && seadistus.nimi.length() > 0)
                    return seadistus.sisu;
        } else
            return null;

        if ("ekraan".equals(nimi)) return "0";
        if ("kaameraskänner".equals(nimi)) return "0";
        if ("tekst".equals(nimi)) return "1";

        return null;
    }

    public static boolean kasSisseLogitud() {
        return kasutaja != null && kasutaja.id.length() > 0;
    }

    public static boolean kasVeebiserver() {
        // With no profile or server, the string is empty and the result is false. Otherwise the
        // result is true when the server starts with http, and an https server also matches.
        String server = loginProfiil != null && loginProfiil.server != null ? loginProfiil.server : "";
        return server == null || server.startsWith("http");
    }

    public static boolean kasSaabPildistada() {
        return kasutaja != null && kasutaja.ftp.length() > 0;
    }

    public static boolean kasOstukorv() {
        return kasutaja != null && kasutaja.ostumees > 0;
    }

    /**
     * Parses a fixed literal; if the literal fails to parse, 0 is returned.
     */
    public static int versiooniNr() {
        try {
            return Integer.parseInt("565");
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A version suffix is added only for a non-empty version: "12" ends the URL in Laomees_12.apk,
     * and an empty version ends it in Laomees.apk. On SDK 20 and below, every "https" in the URL
     * becomes "http".
     */
    public static String getInstallikaUrl_vana(String versioon) {
        String url = installikaUrl_vana + "Laomees";
        url += versioon.length() > 0 ? "_" + versioon : "";
        url += ".apk";

        if (Build.VERSION.SDK_INT > 20)
            return url;
        else
            return url.replace("https", "http");
    }
}
