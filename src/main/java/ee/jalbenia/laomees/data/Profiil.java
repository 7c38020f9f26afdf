/*
 * Connection profile: a numeric id, owner, server address, server credentials and the app user
 * name.
 */
package ee.jalbenia.laomees.data;

public class Profiil
{
    public long id = 0;
    public String omanik = "";
    public String server = "";
    public String serveriKasutaja = "";
    public String serveriParool = "";
    public String kasutaja = "";
}
