package com.lanvaria.gpskai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lanvaria.gpskai.R;

/**
 * Asks the user to agree to the user agreement and the privacy policy, whose names are links.
 * The buttons and links only tell the callback; the callback closes the dialog.
 */
public class AgreementDialog extends Dialog {

    /** Hears the user's answer, and a tap on a link: 1 the user agreement, 2 the privacy policy. */
    public interface AgreementCallback {
        void onDisagree();

        void onAgree();

        void onLinkClicked(int type);
    }

    private final AgreementCallback callback;

    public AgreementDialog(Context context, AgreementCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        setTitle(R.string.privacy_policy);
        findViewById(R.id.tv_agreement_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onLinkClicked(1);
            }
        });
        findViewById(R.id.tv_agreement_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onLinkClicked(2);
            }
        });
        findViewById(R.id.btn_agreement_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onDisagree();
            }
        });
        findViewById(R.id.btn_agreement_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAgree();
            }
        });
    }
}
