/*
 * Carries one message over EventBus: a kind code plus up to two untyped payloads. Senders pick a
 * constant and fill the payloads; subscribers that react to a kind cast data and data2 themselves,
 * so a payload of the wrong type fails at the receiver's cast rather than when the event is
 * posted.
 */
package ee.jalbenia.laomees.common;

/**
 * Message sent over EventBus. liik selects the meaning and decides what data and data2 hold.
 * Receivers compare liik with ==, so every code must stay distinct. 15 is unused.
 */
public class BusEvent {
    public static final int UUENDA = 1;
    public static final int SISSETULEKU_AVAMINE = 2;
    public static final int SKÄNN_TEKST = 3;
    public static final int SKÄNN = 4;
    public static final int KAAMERA = 5;
    public static final int UUED_FOTOD = 6;
    public static final int INVENTUURI_DOKUMENT = 7;
    public static final int SAADA_FOTO = 8;
    public static final int NOPPEDOKUMENDI_AVAMINE = 9;
    public static final int NOPPEPAKKEÜKSUS = 10;
    public static final int SEADED_SALVESTATUD = 11;
    public static final int TAGASI = 12;
    public static final int LAOOBJEKT_EDIT = 13;
    public static final int LAOOBJEKT_PAIGUTUS = 14;
    public static final int LAOOBJEKT_AVA = 16;
    public static final int LAOOBJEKT_LAOSEIS = 17;
    /**
     * BaseFragment expects a Boolean in data: true hides its options menu, false shows it.
     */
    public static final int MAINMENU = 18;
    public static final int LAOOBJEKT_LISATUD = 19;
    public static final int PAIGUTUSKORRALDUS = 20;
    public static final int PAIGUTUSKORRALDUSED_KUVATUD = 21;
    public static final int NOPPEKAUP = 22;
    public static final int PAIGUTUSKONTROLL = 23;
    public static final int SORTEERIMISELE = 24;
    public static final int VEORING = 25;
    public static final int SEOTUD_TAARA = 26;
    public static final int KAAMERA_SKÄNN = 27;
    public static final int KONTROLL_DOKUMENT = 28;
    public static final int DOK_LISAD = 29;
    public static final int INVENTUURI_DOKUMENDI_RIDA = 30;
    public static final int SISSETULEKU_RIDA = 31;
    public static final int TOOTMIS_DOKUMENT = 32;
    public static final int LAOSEISU_SISESTUS = 33;
    public static final int TOOTMIS_RIDA = 34;
    public static final int SISSETULEKU_RIDA_EDIT = 35;
    public static final int LOG_LISANDUS = 36;
    public static final int LOG_MUUTUS = 37;
    public static final int LOG_VIEW = 38;
    public static final int NOPPEDOKUMENTIDE_AVAMINE = 39;
    public static final int PAIGUTUS = 40;
    public static final int OSTUKORV = 41;
    public static final int OSTUKORVI_KAUP = 42;
    public static final int KEY_EVENT = 43;
    public static final int PAIGUTUSKORRALDUSTE_LAADIMINE = 44;
    public static final int NOPPEDOKUMENTIDE_LAADIMINE = 45;
    public static final int NOPPEINFO_LAADIMINE = 46;
    public static final int INVENTUURI_DOKUMENT_2 = 47;
    public static final int INVENTUURI_DOKUMENDI_RIDA_2 = 48;
    public static final int INVENTUURI_DOKUMENDI_LUGEMISED = 49;
    /**
     * Posted by BaseFragment.toast with the message text in data.
     */
    public static final int TOAST = 50;
    /**
     * A new kind needs a number not already listed here.
     */
    public static final int KONTROLL = 51;


    public int liik;
    /**
     * Untyped payloads; each stays null when the constructor used does not set it.
     */
    public Object data;
    public Object data2;

    /**
     * For kinds whose meaning needs no payload; data and data2 then stay null.
     */
    public BusEvent(int liik) {
        this.liik = liik;
    }

    public BusEvent(int liik, Object data) {
        this.liik = liik;
        this.data = data;
    }

    public BusEvent(int liik, Object data, Object data2) {
        this(liik, data);
        this.data2 = data2;
    }
}
