/*
 * Holds an integer id, a description and a default flag, all at defaults unless the two-argument
 * constructor sets them.
 */
package ee.jalbenia.laomees.data;

public class Muf5uf5t {
    public int id = 0;
    public String kirjeldus = "";
    public boolean vaikimisi = false;

    public Muf5uf5t() {
        super();
    }

    public Muf5uf5t(int id, String kirjeldus) {
        super();
        this.id = id;
        this.kirjeldus = kirjeldus;
    }
}
