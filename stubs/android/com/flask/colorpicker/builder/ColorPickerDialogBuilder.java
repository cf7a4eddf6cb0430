// Stand-in for the flask colour-picker library (not served here): a plain dialog offering the initial colour and
// 'density' hues around the colour wheel as swatches; the positive button calls back with the selected one.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private int selected, density = 10;
    private Integer[] colors;
    private OnColorSelectedListener listener;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        selected = color;
        return this;
    }

    /**
     * The wheel type is ignored in this stub; the library draws its picker in the style asked for,
     * but here the swatch grid never changes.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        return this;
    }

    /**
     * The flag is ignored, so this stub never shows an alpha slider, unlike the library, which
     * adds one when it is true.
     */
    public ColorPickerDialogBuilder showAlphaSlider(boolean show) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, ColorPickerClickListener onClick) {
        builder.setPositiveButton(text, (dialog, which) -> onClick.onClick(dialog, selected, colors));
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener onClick) {
        builder.setNegativeButton(text, onClick);
        return this;
    }

    public AlertDialog build() {
        Context context = builder.getContext();
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        grid.setPadding(size / 2, size / 2, size / 2, 0);
        // With the default density of 10 there are 11 swatches: the initial colour, then hues at
        // 0, 36, up to 324 degrees.
        colors = new Integer[density + 1];
        colors[0] = selected;
        for (int i = 0; i <= density; i++) {
            if (i > 0) colors[i] = Color.HSVToColor(new float[]{360f * (i - 1) / density, 1, 1});
            int color = colors[i];
            View swatch = new View(context);
            swatch.setOnClickListener(v -> {
                selected = color;
                mark(grid);
                if (listener != null) listener.onColorSelected(color);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = params.height = size;
            params.setMargins(0, 0, size / 4, size / 4);
            grid.addView(swatch, params);
        }
        mark(grid);
        return builder.setView(grid).create();
    }

    private void mark(GridLayout grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(colors[i]);
            if (colors[i] == selected) swatch.setStroke(6, Color.BLACK);
            grid.getChildAt(i).setBackground(swatch);
        }
    }
}
