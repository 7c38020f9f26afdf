/*
 * Describes one scanned or listed warehouse object. The field liik holds one of the type codes
 * declared here. The TEGEVUS codes are the action ids passed to TegevusListener. The object can be
 * put in a Parcel, but only liik, ID and info travel through it, so the alus, partii, kpv, kaup
 * and joonkood fields come back at their defaults after the round trip.
 */
package ee.jalbenia.laomees.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.Date;

public class LaoObjekt implements Parcelable {
    public static final int KAUP = 1;
    public static final int AADRESS = 2;
    public static final int ALUS = 3;
    public static final int NOPPEALUS = 4;
    public static final int KLIENT = 5;
    public static final int NOPPEDOKUMENT = 6;
    public static final int SAADETIS = 7;
    public static final int PARTII = 8;
    public static final int KASUTAJA = 9;
    public static final int OSTUTELLIMUS = 10;
    public static final int SEERIANR = 11;
    public static final int SISSETULEK = 12;
    public static final int VEORING = 13;
    public static final int KAALU_APARAAT = 14;
    public static final int PRINTIMISELE = 15;
    public static final int TOOTMISDOKUMENT = 16;

    public static final int DÜNAAMILINE_1 = 101;
    public static final int DÜNAAMILINE_2 = 102;
    public static final int DÜNAAMILINE_3 = 103;
    public static final int JOONKOOD = 1013;
    public static final int KPV = 1012;

    public static final int TEGEVUS_KOONDATUD_TRÜKI_DOKUMENDID = 1;
    public static final int TEGEVUS_LAOST_VÄLJASTAMINE = 2;
    public static final int TEGEVUS_JUURDE_TELLIMINE = 3;
    public static final int TEGEVUS_PAIGUTUS = 11;
    public static final int TEGEVUS_TRÜKI_DOKUMENDID = 12;
    public static final int TEGEVUS_AVA = 13;
    public static final int TEGEVUS_LAOSEIS = 14;
    public static final int TEGEVUS_EDIT = 15;
    public static final int TEGEVUS_ALUSE_KOONDLEHT = 16;
    public static final int TEGEVUS_PRINT = 17;

    public int liik = 0;
    public String ID = "";
    public String joonkood = "";
    public String info = "";
    public Alus alus = null;
    public Partii partii = null;
    public Date kpv = null;
    public Kaup kaup = null;

    /**
     * Callers receive the object together with one of the TEGEVUS_ codes.
     */
    public static interface TegevusListener {
        public void onLaoObjektiTegevus(LaoObjekt objekt, int tegevusId);
    }

    public static final Creator<LaoObjekt> CREATOR = new Creator<LaoObjekt>() {
        public LaoObjekt createFromParcel(Parcel in) {
            return new LaoObjekt(in);
        }

        public LaoObjekt[] newArray(int size) {
            return new LaoObjekt[size];
        }
    };

    // loeb samas järjekorras, nagu writeToParcel kirjutab
    public LaoObjekt(Parcel in) {
        liik = in.readInt();
        ID = in.readString();
        info = in.readString();
    }

    public LaoObjekt(int liik) {
        this.liik = liik;
    }

    public LaoObjekt(int liik, String ID) {
        this.liik = liik;
        this.ID = ID;
    }

    public LaoObjekt(int liik, String ID, String info) {
        this.liik = liik;
        this.ID = ID;
        this.info = info;
    }

    /**
     * The object is kept only when the type is PARTII and it really is a Partii. In every other
     * case it is dropped and partii stays null.
     */
    public LaoObjekt(int liik, String ID, Object obj) {
        this.liik = liik;
        this.ID = ID;
        if (liik == LaoObjekt.PARTII && obj instanceof Partii) partii = (Partii) obj;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the read order in the Parcel constructor. Adding a field
        // means changing both places the same way.
        parcel.writeInt(liik);
        parcel.writeString(ID);
        parcel.writeString(info);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
       // info may contain HTML markup. Converting it through Html.fromHtml and back to a String
       // leaves plain text for display.
       return Html.fromHtml(info).toString();
    }
}
