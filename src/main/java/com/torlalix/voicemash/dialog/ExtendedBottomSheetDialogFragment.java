package com.torlalix.voicemash.dialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torlalix.voicemash.R;

/** A bottom sheet that opens fully expanded, so a sheet taller than the peek height shows whole. */
public class ExtendedBottomSheetDialogFragment extends BottomSheetDialogFragment {
    @Override
    public void onStart() {
        super.onStart();
        BottomSheetBehavior.from(getDialog().findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
