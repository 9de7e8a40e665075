/*
 * Shows the mode list as a single-choice dialog, preselected from the "mode" argument, and passes
 * the picked index to ModeSelectListener. A pick closes the dialog at once, so there is no confirm
 * button. Cancelling with back or an outside tap calls onCancel instead. The listener lives only
 * in a field, so each new instance needs it set again.
 */
package wl.smartled.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import wl.smartled.rgb.alitove.R;

/**
 * Lists R.array.modes with the entry of argument "mode" checked. A pick tells the listener and
 * closes the dialog; a cancel tells the listener.
 */
public class TimingBaseModeSelectDialogFragment extends DialogFragment {

    public interface ModeSelectListener {
        void onModeSelected(int mode);

        void onCancel();
    }

    private ModeSelectListener modeSelectListener;

    public void setModeSelectListener(ModeSelectListener modeSelectListener) {
        this.modeSelectListener = modeSelectListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(R.array.modes, getArguments().getInt("mode"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (modeSelectListener != null)
                            modeSelectListener.onModeSelected(which);
                        // Unlike cancel, dismiss does not call onCancel, so a pick reports only
                        // onModeSelected.
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (modeSelectListener != null)
            modeSelectListener.onCancel();
    }
}
