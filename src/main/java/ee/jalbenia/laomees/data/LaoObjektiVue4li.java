package ee.jalbenia.laomees.data;

import android.widget.EditText;

public class LaoObjektiVue4li {
    public static final int VÄÄRTUS_TEXT = 0;
    public static final int VÄÄRTUS_CHECK = 1;

    public static final String LABEL_KAUBAKOOD = "Kaubakood";

    public String laoObjektiID = "";
    public int liik = 0;
    public String label = "";
    public String väärtus = "";
    /**
     * Takes VÄÄRTUS_TEXT or VÄÄRTUS_CHECK; väärtus stays a String in both cases.
     */
    public int väärtuseLiik = VÄÄRTUS_TEXT;

    public EditText editText = null;
}
