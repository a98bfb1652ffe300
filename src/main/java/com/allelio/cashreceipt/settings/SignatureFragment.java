package com.allelio.cashreceipt.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.BitmapHolder;
import com.allelio.cashreceipt.model.SampleSignature;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.view.SignatureView;

/**
 * Signing pad with Save and Clear buttons. Mode 100 signs the receipt being saved, mode 200 sets
 * the book's preset signature.
 */
public final class SignatureFragment extends Fragment {

    private LinearLayout layout;
    private SignatureView signatureView;
    private SignatureCallbacks callbacks;

    public interface SignatureCallbacks {
        void onReceiptSaveRequested();

        void onSignatureSaveRequested();
    }

    public static SignatureFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        SignatureFragment fragment = new SignatureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof SignatureCallbacks)) {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }
        callbacks = (SignatureCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        addPad();

        LinearLayout buttons = new LinearLayout(context);
        Button clear = new Button(context);
        clear.setText(R.string.Clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh pad is the blank one; the view has no way to wipe its strokes.
                layout.removeView(signatureView);
                addPad();
            }
        });
        Button save = new Button(context);
        save.setText(R.string.Save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap signature = signatureView.getSignature();
                if (signature == null) {
                    return;
                }
                if (getArguments().getInt("mode") == 100) {
                    SampleSignature.bitmap = signature;
                    callbacks.onReceiptSaveRequested();
                } else {
                    BitmapHolder.bitmap = signature;
                    ReceiptDatabase.getInstance(ThisApp.getAppContext()).saveSignature(Settings.book, signature);
                    callbacks.onSignatureSaveRequested();
                }
            }
        });
        buttons.addView(clear, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(buttons);
        return layout;
    }

    // Puts a new pad on top; strokes are taken inside its frame once it knows its size.
    private void addPad() {
        signatureView = new SignatureView(layout.getContext());
        signatureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                SignatureView pad = (SignatureView) v;
                pad.clipBounds = new Rect(0, 0, right - left, bottom - top);
                pad.frame = new Rect(pad.cropMargin, pad.cropMargin, right - left - pad.cropMargin, bottom - top - pad.cropMargin);
                pad.enabled = true;
            }
        });
        layout.addView(signatureView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }
}
