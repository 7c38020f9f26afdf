/*
 * Sends error reports to the admin server on a new background thread, so the caller never waits
 * for the network. Nothing is sent for a user for whom kasKMA is true, for a null error, for an
 * error without a message, or for a message containing the batch-picking text. Every failure while
 * starting the thread or sending the report is swallowed.
 */
package ee.jalbenia.laomees.usecase;

import ee.jalbenia.laomees.AdminServer;
import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.Seaded;

import java.io.PrintWriter;
import java.io.StringWriter;

// Vigade logimine
public class VigadeLogimine {
    public static void veaLogAsync(Throwable viga) {
        veaLogAsync(viga, null);
    }

    public static void veaLogAsync(Throwable viga, String lisatekst) {
        if (Seaded.kasutaja != null && Seaded.kasutaja.kasKMA()) // Ei logi KMA vigu
            return;
        // Errors whose message is null are skipped entirely, even though they would still have a
        // stack trace.
        if (viga != null && viga.getMessage() != null && !viga.getMessage().contains("Seda partiid ei saa komplekteerida soovitud")) {
            try {
                new Thread(new VeaLogiRunnable(new VeaLog(viga, lisatekst))).start();
            } catch (Exception ex) {
            }
        }
    }

    public static class VeaLog {
        /**
         * Owner and user come from the logged-in user, else from the login profile, else empty.
         * They are read on the calling thread when the object is built, not later on the sending
         * thread.
         */
        public String omanik = Seaded.kasutaja != null ? Seaded.kasutaja.omanik : Seaded.loginProfiil != null ? Seaded.loginProfiil.omanik : "";
        public String kasutaja = Seaded.kasutaja != null ? Seaded.kasutaja.id : Seaded.loginProfiil != null ? Seaded.loginProfiil.kasutaja : "";
        public int sektsioon = Olekud.sektsioon;
        public String viga;

        public VeaLog(Throwable error, String lisatekst) {
            if (error == null) {
                viga = null;
                return;
            }
            // The optional extra text goes first, followed by the message, then the full stack
            // trace.
            if (lisatekst != null && lisatekst.length() > 0)
                viga = lisatekst + ":\r\n";
            else
                viga = "";
            viga += error.getMessage() + "\r\n";
            viga += getVeainfo(error);

            // Texts over 7000 characters keep the first 5000 and the last 1900 characters around a
            // short marker. For example, 9000 characters become 5000 + 7 + 1900 = 6907.
            if (viga.length() > 7000) { // Vaja lühendada
                viga = viga.substring(0, 5000) + "\r\n...\r\n" + viga.substring(viga.length() - 1900);
            }
        }

        public String getVeainfo(Throwable viga) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                viga.printStackTrace(pw);
                String stackTrace = sw.toString();
                return stackTrace;
            } catch (Exception ex) {
                return "";
            }
        }
    }

    public static class VeaLogiRunnable implements Runnable {
        private VeaLog veaLog;

        public VeaLogiRunnable(VeaLog veaLog) {
            this.veaLog = veaLog;
        }

        @Override
        public void run() {
            try {
                // A new admin server object is made for each report; any exception is dropped, so
                // a failed report is simply lost.
                new AdminServer().veaLog(veaLog);
            }
            catch (Exception ex) {
            }
        }
    }
}
