/*
 * Dialog asking the user to grant the overlay (floating window) permission; Yes and No call the
 * listeners set before show().
 */
package com.ixtavik.screenclient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixtavik.screenclient.R;

/**
 * Non-cancelable prompt whose layout is built in onCreate on the first show(). Each button calls
 * the listener set at the time of the tap, so both listeners must be set before the user can tap.
 */
public class FloatDialog extends Dialog {
    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    private onYesOnclickListener yes;
    private onNoOnclickListener no;

    public FloatDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_float);
        // Back and outside taps do not close it. It leaves the screen only when a listener
        // dismisses it or finishes its owner.
        setCancelable(false);
        findViewById(R.id.float_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yes.onYesClick();
            }
        });
        findViewById(R.id.float_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no.onNoClick();
            }
        });
    }

    public void setYesOnclickListener(onYesOnclickListener listener) {
        yes = listener;
    }

    public void setNoOnclickListener(onNoOnclickListener listener) {
        no = listener;
    }
}
