package ee.jalbenia.laomees.common;

import android.view.View;

import ee.jalbenia.laomees.Util;

public abstract class BaseViewMVC {

    /**
     * Same value as View.VISIBLE.
     */
    public static final int VISIBLE = 0;
    public static final int GONE = View.GONE;
    public static final int INVISIBLE = View.INVISIBLE;

    protected View rootView;

    /**
     * Tagastab põhivaate.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Hides the view by default while waiting, unlike BaseFragment's one-argument version.
     */
    protected void alustaOotamist(View toodaVaade) {
        alustaOotamist(toodaVaade, true);
    }

    /**
     * Alustab ootamist antud vaate juures.
     *
     * @param taustSelgeks kui true, peidetakse vaade ootamise ajaks
     */
    protected void alustaOotamist(View toodaVaade, boolean taustSelgeks) {
        if (taustSelgeks) {
            toodaVaade.setVisibility(INVISIBLE);
        }
        Util.alustaOotamist(toodaVaade);
    }

    /**
     * Lõpetab ootamise ja teeb vaate uuesti nähtavaks.
     *
     * @param toodaVaade vaade, mille juures oodati
     */
    protected void lõpetaOotamine(View toodaVaade) {
        // Always makes the view visible, even if it was hidden before waiting started.
        toodaVaade.setVisibility(VISIBLE);
        Util.lõpetaOotamine(toodaVaade);
    }
}
