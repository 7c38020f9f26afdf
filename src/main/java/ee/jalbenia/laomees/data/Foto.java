package ee.jalbenia.laomees.data;

import android.graphics.Bitmap;

import java.io.File;

public class Foto
{
  public File fail;
  public Bitmap väikeBitmap; //nimekirja jaoks
  public String kaup;
  public String tarnija;
  public String klient;
  public String ostukorv;
  public String reaID; //rea ID mida paigutamas oder kogumas
  public String dokID; //kogumise kontekstis kogutav order

  public boolean saadetud;

  /**
   * fail and väikeBitmap are not set here and stay null until assigned. saadetud starts false.
   */
  public Foto()
  {
    kaup = null;
    tarnija = null;
    klient = null;
    ostukorv = null;
    reaID = null; //rea ID mida paigutamas oder kogumas
    dokID = null; //kogumise kontekstis kogutav order
    saadetud = false;
  }
}
