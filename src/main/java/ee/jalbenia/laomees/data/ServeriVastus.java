/*
 * Carries one server reply: a numeric kood meant to be compared with OK or VIGA, an error number,
 * message text and untyped payload fields.
 */
package ee.jalbenia.laomees.data;

public class ServeriVastus
{
	public static final int OK = 1, VIGA = 2;

	public int kood = 0, veaNr = 0;
	public String tekst = "";
	public Object väärtus, andmed;
	public Pue4ringuVue4ue4rtused väärtused = new Pue4ringuVue4ue4rtused();

	public ServeriVastus(){}

	public ServeriVastus(int kood, String tekst)
	{
		this.kood = kood;
		this.tekst = tekst;
	}
}
