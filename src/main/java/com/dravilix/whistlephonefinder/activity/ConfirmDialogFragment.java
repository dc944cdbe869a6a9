/*
 * Frameless dialog with one confirm button, whose host activity must implement ConfirmListener;
 * onAttach checks this by casting the host. A tap calls the host's onDialogConfirmed and then
 * dismisses the dialog, so the host can act first, for example by finishing itself.
 */
package com.dravilix.whistlephonefinder.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dravilix.whistlephonefinder.R;

public class ConfirmDialogFragment extends DialogFragment {

    ConfirmListener confirmListener;

    public static ConfirmDialogFragment newInstance() {
        return new ConfirmDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog, container, false);

        Button btnConfirm = (Button) view.findViewById(R.id.buttonGoodToGo);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmListener was set in onAttach, which runs before the view is created, so
                // it is already set when the button can be tapped.
                confirmListener.onDialogConfirmed();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // verify that the host activity implements the callback interface
        super.onAttach(activity);
        try {
            // Instantiate the ConfirmListener so we can send events to the host
            confirmListener = (ConfirmListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before the dialog is created;
        // STYLE_NO_FRAME removes the platform frame, and the look comes from DialogTheme and
        // layout_dialog.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    public interface  ConfirmListener {
        void onDialogConfirmed();
    }

}
