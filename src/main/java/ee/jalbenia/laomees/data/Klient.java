/*
 * Pairs an id with a display name and defines four integer type codes. toString returns the name,
 * so anything that renders the object as text shows the name.
 */
package ee.jalbenia.laomees.data;

public class Klient {
    public static final int TARNIJA = 1;
    public static final int KLIENT = 2;
    public static final int OSTUKORVI_KLIENT = 3;
    public static final int LAO_OMANIK = 4;

    public String id;
    public String nimetus;

    public Klient(String id, String nimetus) {
        super();
        this.id = id;
        this.nimetus = nimetus;
    }

    @Override
    public String toString() {
        return nimetus;
    }
}
