/*
 * Dialog with one text field and a confirm button, used for the manual IP and the receiver
 * password. The view is set in onCreate, which show() runs, so callers may still call
 * requestWindowFeature before show() and use setHintText and dialog_confirm after it.
 */
package com.ixtavik.screenclient.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.ixtavik.screenclient.R;

public class CustomChooseEditDialog extends Dialog {
    public Button dialog_confirm;
    private EditText edit;

    public CustomChooseEditDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit);
        edit = findViewById(R.id.dialog_edit);
        dialog_confirm = findViewById(R.id.dialog_confirm);
    }

    public void setHintText(String hint) {
        edit.setHint(hint);
    }

    public String getName() {
        return edit.getText().toString();
    }
}
