package ee.jalbenia.laomees.data;

/**
 * klass sisaldab inventuuri dokumendi nimekirja kirjet
 */
public class InventuuriDokument
{
  //väljad
  public String id;
  public String nimetus;
  public String kommentaar;
  public boolean task;//kas on task

  /**
   * task is not set here, so it keeps the Java default of false.
   */
  public InventuuriDokument()
  {
    id = "";
    nimetus = "";
    kommentaar = "";
  }
}
