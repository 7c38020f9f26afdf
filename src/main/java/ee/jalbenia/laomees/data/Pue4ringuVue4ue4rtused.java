/*
 * Plain record with ids defaulting to null, unlike info, which defaults to an empty string.
 */
package ee.jalbenia.laomees.data;

public class Pue4ringuVue4ue4rtused
{
    public String id = null;
    public String reaID = null;
    public double kogus = 0.0d;
    public String info = "";
    public String dokID = null;
}
