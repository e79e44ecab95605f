/*
 * Inflates the recording effects panel into itself and exposes its views as public fields. Only
 * the three seek bars are wired here; each one pushes its value straight into the native engine
 * through NativeInterface. The mode buttons, pitch controls and preview button are left to the
 * caller to wire, and the default mode button starts out selected.
 */
package com.torlalix.voicemash.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlalix.voicemash.NativeInterface;
import com.torlalix.voicemash.R;

public class RecordEffectPanelView extends LinearLayout {

    /**
     * Bounds for pitchValue; nothing in this class reads them.
     */
    public final float PITCHMAXVALUE = 6f;
    public final float PITCHMINVALUE = -6f;
    public float pitchValue = 0f;

    public SeekBar latencySeekBar;
    public SeekBar bzVolumeSeekBar;
    public SeekBar micVolumeSeekBar;
    public View latencyWrapper;
    public ViewGroup modeButtonWrapper;
    public View defaultModeButton;
    public View rawModeButton;
    public View autotuneModeButton;
    public View youyuanModeButton;
    public View oldrecordModeButton;
    public View closetoearModeButton;
    public View pitchUpBtn;
    public View pitchDownBtn;
    public TextView pitchTextView;
    public View previewButton;

    public RecordEffectPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before inflating, so the merged children stack vertically.
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's views become children of this view and
        // findViewById below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_record_effect_panel, this, true);
        latencyWrapper = findViewById(R.id.effect_latency_wrapper);
        latencySeekBar = findViewById(R.id.effect_latency_seekbar);
        bzVolumeSeekBar = findViewById(R.id.effect_bz_volume_seekbar);
        micVolumeSeekBar = findViewById(R.id.effect_mic_volume_seekbar);
        modeButtonWrapper = findViewById(R.id.effect_mode_button_wrapper);
        defaultModeButton = findViewById(R.id.effect_mode_default);
        rawModeButton = findViewById(R.id.effect_mode_raw);
        autotuneModeButton = findViewById(R.id.effect_mode_autotune);
        youyuanModeButton = findViewById(R.id.effect_mode_youyuan);
        oldrecordModeButton = findViewById(R.id.effect_mode_oldrecord);
        closetoearModeButton = findViewById(R.id.effect_mode_closetoear);
        pitchUpBtn = findViewById(R.id.effect_pitch_up);
        pitchDownBtn = findViewById(R.id.effect_pitch_down);
        pitchTextView = findViewById(R.id.effect_pitch_text);
        previewButton = findViewById(R.id.effect_preview_button);
        defaultModeButton.setSelected(true);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves all three bars. It ignores fromUser, so a setProgress from
                // code also pushes its value to the engine.
                if (seekBar == bzVolumeSeekBar) {
                    // Maps the bar to a gain of 0 to 2, with 1 at mid-bar: with max 100, progress
                    // 50 gives 1.0.
                    NativeInterface.INSTANCE.setBzVolume(2f * progress / seekBar.getMax());
                } else if (seekBar == micVolumeSeekBar) {
                    NativeInterface.INSTANCE.setMicVolume(2f * progress / seekBar.getMax());
                } else {
                    // Any bar other than the two volume bars is the latency bar. Its value is
                    // centred on zero with integer halving, so with max 200, progress 150 gives 50
                    // and progress 0 gives -100.
                    NativeInterface.INSTANCE.setLatencyOffset(progress - seekBar.getMax() / 2);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        bzVolumeSeekBar.setOnSeekBarChangeListener(listener);
        micVolumeSeekBar.setOnSeekBarChangeListener(listener);
        latencySeekBar.setOnSeekBarChangeListener(listener);
    }

    public void adjustLatencyTuneView(boolean show) {
        // GONE also frees the space the controls took up.
        latencyWrapper.setVisibility(show ? VISIBLE : GONE);
    }
}
