/*
 * Static helpers used across the app's screens: logging, keyboard control, confirmation dialogs, a
 * wait spinner, lenient parsing of quantities, integers, dates and booleans, image shrinking with
 * EXIF rotation, device and permission checks, and HTML text styling. The static context field is
 * shared state that several helpers read instead of taking a Context, so it must be set before the
 * three-argument küsiKinnitust, jahEiKüsimus, alustaOotamist and getAndroid run. The three
 * listener interfaces are the callbacks that the dialog builders invoke from their buttons.
 * getSeadmeID(Context) fills a per-process cache that the no-argument overload only reads.
 */
package ee.jalbenia.laomees;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.google.android.material.snackbar.Snackbar;

import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.usecase.VigadeLogimine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {
    /**
     * Cache for the device identifier; empty until getSeadmeID(Context) first runs, then reused
     * for the life of the process.
     */
    private static String seadmeID = "";
    /**
     * Price format with grouping and exactly two decimals, e.g. 1234.5 prints as 1,234.50 in an
     * English locale; the separators follow the default locale.
     */
    public static DecimalFormat numberHindFormat = new DecimalFormat("###,##0.00");
    /**
     * Quantity format with up to four decimals and no trailing zeros: 2.50 prints as 2.5 and 3.0
     * as 3.
     */
    public static DecimalFormat numberKogusFormat = new DecimalFormat("0.####");
    public static Context context = null;
    /**
     * Created lazily by hoiatusHeli and kept for later calls.
     */
    static ToneGenerator toneKomplekteeritud;

    public static void log(String message) {
        // Every line goes under the tag laomees with a ___ prefix, so app output can be filtered
        // out of the system log.
        Log.i("laomees", "___" + message);
    }

    public static void debug(Object o, String message) {
        // Silent unless the debug setting is on; the runtime class name of o prefixes the message
        // to show where it came from.
        if (Seaded.debug) {
            log(o.getClass().getName() + " --- " + message);
        }
    }

    public static void peidaKlaviatuur(IBinder windowToken, Context context) {
        if (windowToken == null || context == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly forced it open.
        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void kuvaKlaviatuur(EditText editText, final Context context) {
        if (editText == null || context == null) return;
        // Posting defers the request to the view's message queue, after pending work such as
        // layout, so the input method is asked once the view is in place.
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    public static void saadaEmail(String email, String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_SUBJECT, "test");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
    }

    /**
     * Plain message with a single OK button that only closes the dialog; no callback is invoked.
     */
    public static void Teade(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("OK", (d, i) -> {
                    d.dismiss();
                })
                .setMessage(message);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static AlertDialog küsiKinnitust(Context context, String message, LihtneDialogListener listener) {
        // Uses the localized yes label as the confirm button text.
        return küsiKinnitust(context, message, context.getString(R.string.jah), listener);
    }

    public static AlertDialog küsiKinnitust(String message, String jah, LihtneDialogListener listener) {
        // Builds on the shared static context rather than a passed one.
        return küsiKinnitust(context, message, jah, listener);
    }

    public static AlertDialog küsiKinnitust(Context context, String message, String jah, LihtneDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Windows line breaks become <br> because HTML parsing collapses raw newlines into spaces;
        // a lone \n is not converted.
        message = message.replace("\r\n", "<br>");
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(jah, (d, b) -> {
            // The listener runs before the dialog closes; the cancel button and a back press
            // invoke nothing.
            if (listener != null) listener.jah();
            d.dismiss();
        });
        builder.setNegativeButton(context.getString(R.string.katkesta), (d, b) -> {
            d.dismiss();
        });
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Callback for küsiKinnitust; jah fires only from the positive button.
     */
    public interface LihtneDialogListener {
        void jah();
    }

    /**
     * Two-outcome callback: jah maps to the positive button and ei to the negative one.
     */
    public interface JahEiDialogListener {
        void jah();

        void ei();
    }

    /**
     * jah1 is the positive, jah2 the negative and katkesta the neutral button of
     * jahJahKatkestaKüsimus.
     */
    public interface JahJahDialogListener {
        void jah1();

        void jah2();

        void katkesta();
    }

    public static Dialog jahEiKüsimus(String message, String jah, String ei, final JahEiDialogListener onJahEiListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        message = message.replace("\r\n", "<br>");
        builder.setMessage(Html.fromHtml(message));
        // Not cancelable, so back presses and outside touches do nothing and the user closes it
        // through a button, which fires jah or ei.
        builder.setCancelable(false);
        builder.setPositiveButton(jah, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (onJahEiListener != null) onJahEiListener.jah();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(ei, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (onJahEiListener != null) onJahEiListener.ei();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    public static Dialog jahJahKatkestaKüsimus(Context context, String message, String jah1, String jah2, String katkesta, final JahJahDialogListener onJahJahKatkestaListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        message = message.replace("\r\n", "<br>");
        builder.setMessage(Html.fromHtml(message));
        // Cancelable, so back or an outside touch closes it without calling any of the three
        // callbacks.
        builder.setCancelable(true);
        builder.setPositiveButton(jah1, (dialog, id) -> {
            if (onJahJahKatkestaListener != null) onJahJahKatkestaListener.jah1();
            dialog.dismiss();
        });
        builder.setNegativeButton(jah2, (dialog, id) -> {
            if (onJahJahKatkestaListener != null) onJahJahKatkestaListener.jah2();
            dialog.dismiss();
        });
        builder.setNeutralButton(katkesta, (dialog, id) -> {
            if (onJahJahKatkestaListener != null) onJahJahKatkestaListener.katkesta();
            dialog.dismiss();
        });
        final AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    public static void alustaOotamist(View view) {
        // paneb view vanema keskele ooteanimatsiooni
        if (view == null) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) return;
        // Only these two parent types get centering layout params; any other parent gets no
        // spinner.
        if (!(parent instanceof RelativeLayout || parent instanceof CoordinatorLayout)) return;
        // The spinner is kept in the view's tag, so repeated calls reuse one ProgressBar instead
        // of adding another to the parent.
        ProgressBar progress = (ProgressBar) view.getTag(R.id.id_ootamiseteavitus);
        if (progress == null) {
            progress = new ProgressBar(parent.getContext());
            // Color and size are read through the shared static context, not the parent's.
            progress.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.olek), PorterDuff.Mode.MULTIPLY);
            // The spinner is a square the height of a button.
            int nuputeSuurus = context.getResources().getDimensionPixelSize(R.dimen.nupu_kõrgus);
            if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nuputeSuurus, nuputeSuurus);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                progress.setLayoutParams(params);
            } else {
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(nuputeSuurus, nuputeSuurus);
                params.gravity = Gravity.CENTER;
                progress.setLayoutParams(params);
            }
            view.setTag(R.id.id_ootamiseteavitus, progress);
            parent.addView(progress);
        }
        progress.setVisibility(View.VISIBLE);
    }

    public static void lõpetaOotamine(View view) {
        if (view == null) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) return;
        ProgressBar progress = (ProgressBar) view.getTag(R.id.id_ootamiseteavitus);
        // Hidden rather than removed, so the tagged instance is reused by the next alustaOotamist;
        // if none was created nothing happens.
        if (progress != null) progress.setVisibility(View.GONE);
    }

    /**
     * Accepts either decimal separator. For "1,5" the first parse fails on the comma and the
     * second turns it into 1.5; "1.5" fails first as "1,5" and passes unchanged the second time.
     * Text with both separators, like "1,234.5", fails both and the second exception propagates;
     * null throws on trim.
     */
    public static double parseKogus(String näidik) throws Exception {
        näidik = näidik.trim();
        try {
            return Double.parseDouble(näidik.replace(".", ","));
        } catch (Exception e) {
            return Double.parseDouble(näidik.replace(",", "."));
        }
    }

    /**
     * Returns null instead of throwing for non-numeric or out-of-int-range text such as "12a" or
     * "3000000000"; trim sits outside the try, so null input throws.
     */
    public static Integer parseIntNull(String intString) {
        intString = intString.trim();
        try {
            int numbrinäit = Integer.parseInt(intString);
            return numbrinäit;
        } catch (Exception e) {
            return null;
        }
    }

    // kui sisestatud muu infot peale numbrite, tagastab nulli
    public static int parseInt(String intString) {
        // Out-of-range values also give 0, so a result of 0 cannot be told apart from a failed
        // parse; null throws on trim.
        intString = intString.trim();
        try {
            int numbrinäit = Integer.parseInt(intString);
            return numbrinäit;
        } catch (Exception e) {
            return 0;
        }
    }

    // võtab välja formaadis dd.mm.yyyy või yyyy-mm-dd
    public static java.util.Date parseKpv(String kpv) {
        SimpleDateFormat sdf;
        Date kpvKuup;
        try {
            // Parsing is lenient, so overflowing fields roll over, e.g. day 32 of January becomes
            // the first of February, and text after a match is ignored. Default locale and time
            // zone apply; a yyyy-MM-dd string fails here at the dash and falls through to the
            // second pattern.
            sdf = new SimpleDateFormat("dd.MM.yyyy");
            kpvKuup = sdf.parse(kpv);
        } catch (Exception e) {
            try {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                kpvKuup = sdf.parse(kpv);
            } catch (Exception e2) {
                // null when neither pattern matches, including null input.
                kpvKuup = null;
            }
        }
        return kpvKuup;
    }

    public static long getDateOnlyMillis(Date date) {
        // Truncates to midnight in the default time zone: an afternoon time yields the millis of
        // the same day's 00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Walks the wrapper chain because a view's context may be a theme wrapper around the activity;
     * returns null when no MainActivity is found, e.g. for an application context.
     */
    public static MainActivity getMainActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof MainActivity) {
                return (MainActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Same unwrapping as getMainActivity but accepts any BaseActivity.
     */
    public static BaseActivity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Decodes in two passes, bounds only and then subsampled, and finishes with an exact scale so
     * the longer side is at most width. Example: a 3000x2000 file with width 1000 gives scale 3.0;
     * the decoder rounds the sample size down to 2, yielding 1500x1000, and the final scale of 1.5
     * gives 1000x666. Returns null if the file cannot be decoded.
     */
    public static Bitmap getBitmap(File file, int width) {
        String photoPath = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The new size we want to scale to
        int REQUIRED_SIZE = width;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        double scale = Math.max(options.outHeight, options.outWidth) / (double) REQUIRED_SIZE;

        options.inJustDecodeBounds = false;
        if (scale > 1) {
            options.inSampleSize = (int) scale;
        }
        Bitmap pilt = BitmapFactory.decodeFile(photoPath, options);
        if (pilt == null) return null;

        // Scale down if necessary
        scale = Math.max(pilt.getHeight(), pilt.getWidth()) / (double) REQUIRED_SIZE; // jääk
        // Never upscales: a picture already smaller than width keeps its size.
        if (scale < 1) scale = 1;
        // After the full decode outWidth and outHeight hold the decoded, subsampled size, so they
        // match pilt here.
        return Bitmap.createScaledBitmap(pilt, (int) (options.outWidth / scale), (int) (options.outHeight / scale), true);
    }

    public static void muudaPildiSuurust(File file, int width) {
        // vähendab ja pöörab pildi failis
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        double scale = Math.max(options.outHeight, options.outWidth) / (double) width;
        Matrix pöördMatriks = getPildiPööramisMaatriks(file);
        // An image that is already small enough and upright is left untouched on disk.
        if (scale <= 1 && pöördMatriks == null) return;

        options.inJustDecodeBounds = false;
        if (scale > 1) {
            options.inSampleSize = (int) scale;
        }
        options.inPurgeable = true;
        Bitmap pilt = BitmapFactory.decodeFile(file.getPath(), options);
        if (pilt == null) return;

        // Scale down if necessary
        scale = Math.max(pilt.getHeight(), pilt.getWidth()) / (double) width; // jääk
        if (scale < 1) scale = 1;

        // Same shrinking as getBitmap; rotation is applied afterwards, to the smaller bitmap.
        Bitmap väiksemPilt = Bitmap.createScaledBitmap(pilt, (int) (options.outWidth / scale), (int) (options.outHeight / scale), true);
        Bitmap faililePanekPilt;
        if (pöördMatriks != null) {
            // Rotating bakes the EXIF orientation into the pixels; the JPEG written below carries
            // no EXIF orientation, so viewers do not turn it a second time.
            faililePanekPilt = Bitmap.createBitmap(väiksemPilt, 0, 0, väiksemPilt.getWidth(), väiksemPilt.getHeight(), pöördMatriks, true);
        } else faililePanekPilt = väiksemPilt;
        // Overwrites the source file in place as JPEG at quality 85; write errors are swallowed,
        // so the caller gets no signal.
        try (OutputStream os = new FileOutputStream(file)) {
            faililePanekPilt.compress(Bitmap.CompressFormat.JPEG, 85, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            // catches file not found
        }
    }

    private static Matrix getPildiPööramisMaatriks(File file) {
        Matrix matrix = null;
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Util.log(e.getMessage());
        }
        // Only the 90, 180 and 270 degree tags produce a matrix. Any other value, including the 0
        // left when EXIF cannot be read, returns null.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix = new Matrix();
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix = new Matrix();
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix = new Matrix();
                // -90 is the same turn as 270 clockwise.
                matrix.setRotate(-90);
                break;
        }
        return matrix;
    }

    /**
     * Decimal keys only for units that allow fractions; both variants permit a minus sign, so
     * negative quantities can be typed.
     */
    public static void setKogusInputType(EditText kogusInput, Kaubaudchik kaubaudchik) {
        if (kogusInput == null) return;
        if (kaubaudchik != null && kaubaudchik.kasKomakohagaÜhik()) {
            kogusInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            kogusInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
    }

    /**
     * Whole-unit items truncate toward zero: 2.7 becomes 2, -2.7 becomes -2 and -0.4 becomes 0.
     * Without a unit object the value passes through unchanged.
     */
    public static double ühikugaKorrigeeritudKogus(double kogus, Kaubaudchik kaubaudchik) {
        if (kaubaudchik == null || kaubaudchik.kasKomakohagaÜhik()) {
            return kogus;
        } else {
            // ümardab nulli suunas
            if (kogus >= 0) kogus = Math.floor(kogus);
            else kogus = Math.ceil(kogus);
            // -0.0 --> 0.0
            if (kogus == 0) kogus = 0;
        }
        return kogus;
    }

    public static boolean kasRiistvaralineKlaviatuur(Context context) {
        if (context == null) return false;

        int kbId = context.getResources().getConfiguration().keyboard;
        // Any reported keyboard type other than undefined or no-keys counts as hardware, including
        // a twelve-key pad.
        return !((kbId == Configuration.KEYBOARD_UNDEFINED)
                || (kbId == Configuration.KEYBOARD_NOKEYS));
    }

    public static boolean kasSisseehitatudSkänner() {
        // Decided only from the manufacturer and brand strings, compared case-insensitively.
        return Build.MANUFACTURER.equalsIgnoreCase("alps")
                || Build.BRAND.equalsIgnoreCase("Zebra");
    }

    // otsib kõiki sõna osi, järjekord ei mõjuta
    public static boolean otsi(String title, String query) {
        // Every space-separated word of the query must occur in the title, ignoring case. An empty
        // query or doubled spaces produce empty words, which every title contains, so "" matches
        // everything.
        for (String s : query.split(" ")) {
            if (!title.toLowerCase().contains(s.toLowerCase())) return false;
        }
        return true;
    }

    public static Intent getInstallikaIntent(Activity activity, File apkFail) {
        Intent setupIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // From API 24 the APK goes out as a content URI from the app's FileProvider authority with
        // a read grant; older versions get a plain file URI with the APK MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(activity, "ee.jalbenia.laomees.provider", apkFail);
            setupIntent.setData(apkUri);
            setupIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri apkUri = Uri.fromFile(apkFail);
            setupIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }
        return setupIntent;
    }

    public static boolean equals(String s1, String s2) {
        // Null-safe equality: two nulls are equal, one null is not.
        return s1 == null && s2 == null || s1 != null && s1.equals(s2);
    }

    public static void hoiatusHeli() {
        try {
            // Created on first use and reused afterwards; any failure is passed to the
            // asynchronous error log instead of thrown.
            if (toneKomplekteeritud == null) toneKomplekteeritud = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneKomplekteeritud.startTone(88, 200);
        } catch (Exception e) {
            VigadeLogimine.veaLogAsync(e);
        }
    }

    public static String getSeadmeID(Context context) {
        // Computed once per process; later calls return the cached text even for another context.
        if (seadmeID.length() > 0) return seadmeID;
        try {
            // Reads the system table first and falls back to the secure table; "-" is used when
            // both are empty, giving AndroidID:-.
            String androidID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID == null || androidID.length() == 0)
                androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID == null || androidID.length() == 0) androidID = "-";
            seadmeID += "AndroidID:" + androidID;
        } catch (Exception e) {
            // On failure the exception message is cached instead of an ID, so the lookup is not
            // retried.
            seadmeID += "AndroidID:" + e.getMessage();
        }
        return seadmeID == null ? "-" : seadmeID;
    }

    /**
     * Returns an empty string until the Context overload has run once.
     */
    public static String getSeadmeID() {
        return seadmeID;
    }

    /**
     * Builds "release;model;WxH". A blank release falls back to the codename-aware field from API
     * 30, else "-"; the screen size is dropped silently if the shared context is unset or the
     * lookup fails.
     */
    public static String getAndroid() {
        String androidVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        if (androidVersion.length() == 0) {
            androidVersion = Build.VERSION.SDK_INT >= 30 ? Build.VERSION.RELEASE_OR_CODENAME : "-";
        }
        String seade = androidVersion + ";" + (Build.MODEL == null ? "-" : Build.MODEL);
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displaymetrics);
            seade += ";" + displaymetrics.widthPixels + "x" + displaymetrics.heightPixels;
        } catch (Exception e) {
        }
        return seade;
    }

    /**
     * The whole file is read into memory, and Base64.DEFAULT breaks lines every 76 characters. An
     * IOException mid-read is thrown as a FileNotFoundException.
     */
    public static String getFileBase64(File file) throws FileNotFoundException {
        InputStream inputStream = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // The file is copied in 8 KiB chunks into memory before encoding.
        try (inputStream) {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
        }
        byte[] encodedBytes = output.toByteArray();
        return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
    }

    /**
     * Must run before the activity inflates views to take effect. Text setting "0" picks the small
     * theme and "2" the large one; any other value, or no logged-in user, uses the default.
     */
    public static void setTheme(Activity activity) {
        if (Seaded.kasutaja != null) {
            if ("0".equals(Seaded.getSeadistus("tekst"))) activity.setTheme(R.style.AppTheme_väike);
            else if ("2".equals(Seaded.getSeadistus("tekst")))
                activity.setTheme(R.style.AppTheme_suur);
            else activity.setTheme(R.style.AppTheme);
        } else activity.setTheme(R.style.AppTheme);
    }

    public static void snackbar(Context context, View view, String teade) {
        Snackbar snackbar = Snackbar.make(view, teade, Snackbar.LENGTH_LONG);
        // Long-duration snackbar on the accent color.
        snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.accent1));
        snackbar.show();
    }

    /**
     * Without a color only the span re-flagging below applies.
     */
    public static Spannable fromHtml(String html) {
        return fromHtml(html, 0);
    }

    /**
     * Parses HTML, optionally tints all text (0 means no tint, so fully transparent black cannot
     * be requested) and re-sets each parsed span as exclusive-exclusive so text inserted at a
     * span's edge does not inherit its style.
     */
    public static Spannable fromHtml(String html, int color) {
        Spannable spannable = new SpannableString(HtmlCompat.fromHtml(html, 0));

        // Spans are collected before the tint is added, so the loop re-sets only the parsed ones.
        Object[] spans = spannable.getSpans(0, spannable.length(), Object.class);
        if (color != 0) spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (Object span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Must be called before changing the layout: the transition records the current state and
     * animates to the one after the next layout pass, running bounds changes and fades together
     * for 150 ms.
     */
    public static void animation(ViewGroup layout) {
        if (layout == null) return;

        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.addTransition(new Fade());
        transitionSet.setDuration(150); // 150 = 0,15s
        // note we are calling beginDelayedTransition -- not beginTransition
        TransitionManager.beginDelayedTransition(layout, transitionSet);
    }

    /**
     * Returns the text-size dimension in whole pixels, truncated, chosen by the same "0"/"2" text
     * setting as setTheme.
     */
    public static int getWebViewTekstiSuurus(Context context) {
        final Resources res = context.getResources();
        float normVäärtus = res.getDimension(R.dimen.suurus1_norm);
        if ("2".equals(Seaded.getSeadistus("tekst")))
            normVäärtus = res.getDimension(R.dimen.suurus1_suur);
        if ("0".equals(Seaded.getSeadistus("tekst")))
            normVäärtus = res.getDimension(R.dimen.suurus1_väike);
        return (int) normVäärtus;
    }

    public static Fragment findVisibleFragment(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A fragment that exists but is hidden or detached counts as absent.
        if (fragment != null && fragment.isVisible()) return fragment;
        else return null;
    }

    public static int getMargin(Context context, int dp) {
        // Converts dp to pixels, truncating: 8 dp at density 2.75 gives 22.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean kasBluetoothÕigused(Context context) {
        // Both permissions must be granted; the single & evaluates both checks.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                & (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True only when already granted; otherwise it starts the system prompt with request code 0
     * and returns false, and the answer arrives in the activity's permission callback.
     */
    public static boolean kaameraÕigus(FragmentActivity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0);
            return false;
        }
        return true;
    }

    public static void spinneriVaikimisiValik(Spinner spinner) {
        // Selects the first item without animation, only when nothing is selected and the adapter
        // has items.
        if (spinner != null && spinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION && spinner.getAdapter().getCount() > 0)
            spinner.setSelection(0, false);
    }

    public static boolean parseBool(String boolNäit) {
        if (boolNäit == null) return false;
        // "1" and, ignoring case, "true" are true; anything else, including null, is false.
        return boolNäit.equals("1") || Boolean.parseBoolean(boolNäit);
    }
}
