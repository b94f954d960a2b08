/*
 * Each test opens the personal centre through MeTab.open and taps the debug text there, which must
 * bring up an AgreementDialog as the latest dialog. The agree and disagree buttons are then
 * checked against the stored boolean preference. Each link is checked by finding its PdfDialog
 * through the fragment tag and reading the document text from its content. tearDown clears
 * language_code so a later test starts with no language chosen, and releases the shared
 * ControlClient.
 */
package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static com.lanvaria.gpskai.ui.fragment.MeTab.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.dialog.AgreementDialog;
import com.lanvaria.gpskai.ui.dialog.PdfDialog;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.PrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The agreement from the personal centre: agree and disagree are saved under
 * has_agreed_with_agreement, and its two links show the user agreement and the privacy policy in
 * the app's language.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AgreementTest {
    @After
    public void tearDown() {
        // Without this, a language saved by one test would carry into the tests that expect the
        // phone's language to decide.
        PrefsUtil.getPreferences(MainApplication.getInstance()).edit().remove("language_code").commit();
        ControlClient.getInstance().release();
    }

    private static AgreementDialog openAgreement(MainActivity activity) {
        // The agreement opens from the tv_user_debug view, and ShadowDialog.getLatestDialog gives
        // the dialog shown last, so no other dialog may open after this tap.
        tap(activity, view(activity, R.id.tv_user_debug));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog);
        assertTrue(dialog.isShowing());
        return (AgreementDialog) dialog;
    }

    private static boolean agreed() {
        // A missing key reads as false, so a fresh install counts as not agreed.
        return PrefsUtil.getPreferences(MainApplication.getInstance()).getBoolean("has_agreed_with_agreement", false);
    }

    /** The text of the document the link of that id opens, and the tag its dialog is shown under. */
    private static String document(MainActivity activity, AgreementDialog agreement, int linkId, String tag) {
        // The link shows its document as a DialogFragment under the given tag, e.g. user_agreement
        // or user_policy, and that tag is how the test finds it.
        tap(activity, agreement.findViewById(linkId));
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(shown instanceof PdfDialog);
        View content = shown.getDialog().findViewById(android.R.id.content);
        return text(content);
    }

    private static String text(View view) {
        // The search is depth first and takes the first TextView held directly by a ScrollView as
        // the document's text; it returns null when there is none.
        if (view instanceof TextView && view.getParent() instanceof ScrollView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = text(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void agreeAndDisagreeAreSaved() throws Exception {
        MainActivity activity = MeTab.open();
        AgreementDialog dialog = openAgreement(activity);
        // Agreeing closes the dialog and saves true.
        tap(activity, dialog.findViewById(R.id.btn_agreement_agree));
        assertFalse(dialog.isShowing());
        assertTrue(agreed());

        dialog = openAgreement(activity);
        // Disagreeing on a reopened dialog also closes it and overwrites the saved value with
        // false.
        tap(activity, dialog.findViewById(R.id.btn_agreement_disagree));
        assertFalse(dialog.isShowing());
        assertFalse(agreed());
    }

    @Test
    public void linksShowTheDocumentsInTheChosenLanguage() throws Exception {
        PrefsUtil.putString(MainApplication.getInstance(), "language_code", "1");
        MainActivity activity = MeTab.open();
        AgreementDialog dialog = openAgreement(activity);
        assertTrue(document(activity, dialog, R.id.tv_agreement_user, "user_agreement").startsWith("用户协议"));
        assertTrue(document(activity, dialog, R.id.tv_agreement_policy, "user_policy").startsWith("隐私政策"));

        // The language changes while the same dialog stays open, and the next tap follows it, so
        // the language is read when a link is tapped.
        PrefsUtil.putString(MainApplication.getInstance(), "language_code", "5");
        assertTrue(document(activity, dialog, R.id.tv_agreement_user, "user_agreement").startsWith("User agreement"));
    }

    @Test
    public void withNoLanguageChosenThePhoneLanguageDecides() throws Exception {
        // No language_code is saved and the default qualifiers apply, so the English policy is
        // expected.
        MainActivity activity = MeTab.open();
        AgreementDialog dialog = openAgreement(activity);
        assertTrue(document(activity, dialog, R.id.tv_agreement_policy, "user_policy").startsWith("Privacy policy"));
    }

    @Test
    @Config(qualifiers = "zh-rCN-w360dp-h640dp")
    public void withNoLanguageChosenAChinesePhoneGetsChinese() throws Exception {
        // Only the zh-rCN qualifier differs from the test above, and it turns the same policy link
        // to Chinese.
        MainActivity activity = MeTab.open();
        AgreementDialog dialog = openAgreement(activity);
        assertTrue(document(activity, dialog, R.id.tv_agreement_policy, "user_policy").startsWith("隐私政策"));
    }
}
