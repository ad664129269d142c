/*
 * Stand-in for the colour picker library's ColorPickerDialog (not served by any registry): a small
 * working colour-picking dialog, a support DialogFragment with three sliders (red, green, blue)
 * and a swatch of the colour. OK picks the colour and tells the listener. The colour can be set
 * and read before the dialog is shown, and it survives recreation.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends DialogFragment {

    public interface OnColorChangedListener {
        void onColorChanged(ColorPickerDialog dialog, int color);
    }

    private static final String KEY_COLOR = "color";

    private int color = Color.BLACK;

    private OnColorChangedListener onColorChangedListener;

    private final SeekBar[] channels = new SeekBar[3];

    private View swatch;

    public void setColor(int color) {
        this.color = color;
        if (swatch != null) {
            showColor();
        }
    }

    public int getColor() {
        return color;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            color = savedInstanceState.getInt(KEY_COLOR, color);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_COLOR, color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        swatch = new View(getActivity());
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
        final int[] tints = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(getActivity());
            channels[i].setMax(255);
            channels[i].setBackgroundColor(tints[i] & 0x40FFFFFF);
            channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        swatch.setBackgroundColor(sliderColor());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(channels[i]);
        }
        showColor();
        return new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        color = sliderColor();
                        if (onColorChangedListener != null) {
                            onColorChangedListener.onColorChanged(ColorPickerDialog.this, color);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
    }

    private void showColor() {
        channels[0].setProgress(Color.red(color));
        channels[1].setProgress(Color.green(color));
        channels[2].setProgress(Color.blue(color));
        swatch.setBackgroundColor(color);
    }

    private int sliderColor() {
        return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
    }
}
