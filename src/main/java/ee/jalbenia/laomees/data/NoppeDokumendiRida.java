/*
 * Holds one line of a picking document: the target amount and its allowed range, the amount
 * already picked, and unit data. The methods compare these amounts to decide whether the line is
 * complete or over-delivered, and whether to show the larger unit, whose choice also depends on
 * the global Seaded.suurÜhik flag. kaubaÜhikud can be filled lazily through koostaVaikimisÜhik, or
 * taken from another copy of the same line.
 */
package ee.jalbenia.laomees.data;

import android.text.Spanned;

import ee.jalbenia.laomees.Seaded;

import java.util.ArrayList;

public class NoppeDokumendiRida {
    public String id = "";
    public int jrk;
    public String dokID = "";
    public String kaubaID = "";
    public String nimetus = "";
    public String joonkood = "";
    public String partiiID = "";
    public String partiiInfo = "";
    public String aadress = "";
    public String alus = "";
    public double kogusVaja = 0;
    public double kogusMin = 0;
    public double kogusMax = 0;
    public double kogusKomplekteeritud = 0;
    public boolean taara = false;
    public String ladu = "";
    public String värv = "";
    public String probleem = "";
    public boolean kaubaTuvastusNõutud = false;
    public boolean aadressiTuvastusNõutud = false;
    public boolean partiiTuvastusNõutud = false;
    public boolean asendatav = false;
    public ArrayList<Noppimine> noppimised;
    public ArrayList<NoppePartii> noppePartiid;
    public String ühik = "";
    public String suurÜhik = "";
    public double suurÜhikKordaja = 0;
    public ArrayList<Kaubaudchik> kaubaÜhikud;
    public String koondKaubaID = "";
    public String filtreering = "";
    public boolean kogusLukus = false;
    public boolean märgistatud = false;
    public Spanned dokNimetus = null;

    public boolean piisavaltKomplekteeritud() {
        return piisavaltKomplekteeritud(kogusKomplekteeritud);
    }

    /**
     * Example: with kogusVaja 10, kogusMin 9 and kogusMax 11, an amount of 10.5 passes. If
     * kogusMin is 0, only exactly 10 passes.
     */
    public boolean piisavaltKomplekteeritud(double komplekteeritud) {
        // täpselt vajalik kogus on alati piisav
        if (kogusVaja == komplekteeritud) return true;
        // vahemik kehtib ainult siis, kui nii miinimum kui maksimum on määratud
        if (kogusMin == 0 || kogusMax == 0) return false;
        return komplekteeritud >= kogusMin && komplekteeritud <= kogusMax;
    }

    public boolean kasKaalukaup() {
        return ühik.trim().compareToIgnoreCase("kg") == 0;
    }

    /**
     * When no maximum is set, the needed amount is the limit. For example, with kogusVaja 5 and 4
     * already picked, adding 2 gives 6 > 5, which is true.
     */
    public boolean kasÜletarne(double lisaKogus) {
        return lisaKogus + kogusKomplekteeritud > (kogusMax == 0 ? kogusVaja : kogusMax);
    }

    public void koostaVaikimisÜhik() {
        if (kaubaÜhikud == null || kaubaÜhikud.isEmpty()) {
            if (kaubaÜhikud == null) {
                kaubaÜhikud = new ArrayList<>();
            }
            if (kaubaÜhikud.isEmpty()) {
                // The fallback entry uses the row's own unit with factor 1.0, so later code can
                // rely on the list having at least one unit.
                kaubaÜhikud.add(new Kaubaudchik(ühik, 1.0, ""));
            }
        }
    }

    public boolean samaRida(NoppeDokumendiRida row) {
        return row != null && row.id.equals(id);
    }

    public void kopeeriSobivadÜhikud(NoppeDokumendiRida row) {
        if (samaRida(row)) {
            if (kaubaÜhikud == null || kaubaÜhikud.isEmpty()) {
                if (row.kaubaÜhikud != null) {
                    // The other row's list object is assigned, not copied, so both rows then share
                    // the same list. Nothing happens unless the ids match and this row has no
                    // units yet.
                    kaubaÜhikud = row.kaubaÜhikud;
                }
            }
        }
    }

    public boolean kasSeeriaNrVajalik() {
        return nimetus.contains("[SN]");
    }

    public boolean kasKuvaSuurÜhik() {
        if (suurÜhikKordaja != 0) {
            // Both amounts are converted to large units. Example: with factor 12, kogusVaja 24 and
            // 18 picked, the delta is 2 − 1.5 = 0.5, which is between 0 and 1, so the large unit
            // is hidden. A delta of 0 or at least 1 falls back to the global setting.
            double maxDelta = Math.abs(kogusVaja / suurÜhikKordaja - kogusKomplekteeritud / suurÜhikKordaja);
            if (maxDelta < 1 && maxDelta != 0) {
                return false;
            }
            return Seaded.suurÜhik;
        }
        return false;
    }

    public boolean kasErimõõt() {
        return nimetus.contains("[ERIMÕÕT]");
    }
}
