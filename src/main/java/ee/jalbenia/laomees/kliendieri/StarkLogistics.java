/*
 * Reads the barcode text as JSON, copies a non-empty lot_no into partiiNr and a positive quantity
 * into kogus; text that is not a JSON object leaves joonkood unchanged.
 */
package ee.jalbenia.laomees.kliendieri;

import ee.jalbenia.laomees.data.Joonkood;

import org.json.JSONException;
import org.json.JSONObject;

public class StarkLogistics {

    public static void parseJoonkood(Joonkood joonkood){
        // json struktuur
        try {
            JSONObject jo = new JSONObject(joonkood.tekst);
            String v2li = jo.optString("lot_no");

            if (v2li.length() > 0)
                joonkood.partiiNr=v2li;

            int v2li2=jo.optInt("quantity");

            if(v2li2 > 0)
                joonkood.kogus=v2li2;
        } catch (JSONException e) {}

    }
}
