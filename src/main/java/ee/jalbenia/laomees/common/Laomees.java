/*
 * Reports whether a list of units holds one with quantity exactly 1 for which kasKaalutaaraÜhik
 * holds; null gives false.
 */
package ee.jalbenia.laomees.common;

import ee.jalbenia.laomees.data.Kaubaudchik;

import java.util.ArrayList;

public class Laomees {
    public static boolean kasTaaraKaalugaÜhik(ArrayList<Kaubaudchik> koostaja) {
        if (koostaja == null) {
            return false;
        }
        for (Kaubaudchik ym: koostaja) {
            if (ym.kogus == 1d && ym.kasKaalutaaraÜhik()) {
                return true;
            }
        }
        return false;
    }
}
