/*
 * Per-user settings stored through LocalData under a key made of the current user's id followed by
 * a setting name, with values "1" or "0".
 */
package ee.jalbenia.laomees.common;

import android.content.Context;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.data.LocalData;

public class Seadistused {

    public static final String INVENTUURI_SALVESTAMINE_SULGEB = "inventuurisalvestaminesulgeb";
    public static final String PAIGUTUSKORRALDUSED = "paigutuskorraldused";

    public static boolean getPaigutusKorraldusedVaikimisi(Context ctx) {
        // Kasutaja paigutuskorralduste vaikeseadistus
        try {
            LocalData data = new LocalData(ctx);
            // For user id 7 the key is "7paigutuskorraldused". Any stored value except "0", or no
            // value, gives true.
            String seadistus = data.getSeadistus(Seaded.kasutaja.id + Seadistused.PAIGUTUSKORRALDUSED);
            if (seadistus != null && seadistus.equals("0")) {
                return false;
            }
        } catch (Exception ee) {}
        return true;   // vaikimisi
    }

    public static void setPaigutusKorraldusedVaikimisi(Context ctx, boolean true_false) {
        // Kasutaja paigutuskorralduste vaikeseadistus
        try {
            LocalData data = new LocalData(ctx);
            data.salvestaSeadistus(Seaded.kasutaja.id + PAIGUTUSKORRALDUSED
                    , true_false? "1" : "0");
        } catch (Exception ee) {}
    }

    public static boolean getInventuuriSalvestamineSulgeb(Context ctx) {
        // Kas inventuuri salvestamine sulgeb vormi
        try {
            LocalData data = new LocalData(ctx);
            String seadistus = data.getSeadistus(Seaded.kasutaja.id + INVENTUURI_SALVESTAMINE_SULGEB);
            // Here only "1" means true; when nothing is stored the default depends on two checks
            // of the current user.
            if (seadistus != null) {
                return seadistus.equals("1");
            }
        } catch (Exception ee) {}
        return Seaded.kasutaja.kasVunder() || Seaded.kasutaja.kasStarkLogistics(); // vaikimisi
    }

    /**
     * Takes its arguments in the reverse order of setPaigutusKorraldusedVaikimisi.
     */
    public static void setInventuuriSalvestamineSulgeb(boolean true_or_false, Context ctx) {
        // Kas inventuuri salvestamine sulgeb vormi
        try {
            LocalData data = new LocalData(ctx);
            // Save failures are swallowed, so the setting may silently stay unchanged.
            data.salvestaSeadistus(Seaded.kasutaja.id + INVENTUURI_SALVESTAMINE_SULGEB, true_or_false? "1" : "0");
        } catch (Exception ee) {}
    }
}
