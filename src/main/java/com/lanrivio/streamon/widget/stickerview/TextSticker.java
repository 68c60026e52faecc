package com.lanrivio.streamon.widget.stickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A sticker showing one text. The first resizeText() sizes the sticker to the text; later ones keep
 * that size and the text is drawn scaled to fit it, so an edited text stays inside the same box.
 */
public class TextSticker extends Sticker {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;
    private int width, height;

    public TextSticker(Context context) {
        paint.setColor(Color.WHITE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, context.getResources().getDisplayMetrics()));
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public int getTextColor() {
        return paint.getColor();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Lays the text out again on one line; must follow setText.
     */
    public void resizeText() {
        int textWidth = Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, paint)));
        layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth).setAlignment(alignment).build();
        if (width == 0) {
            width = textWidth + padding * 2;
            height = layout.getHeight() + padding * 2;
        }
    }

    @Override
    int getWidth() {
        return width;
    }

    @Override
    int getHeight() {
        return height;
    }

    @Override
    void draw(Canvas canvas) {
        if (layout == null) {
            return;
        }
        float scale = Math.min((width - padding * 2f) / layout.getWidth(), (height - padding * 2f) / layout.getHeight());
        canvas.save();
        canvas.concat(matrix);
        canvas.translate((width - layout.getWidth() * scale) / 2f, (height - layout.getHeight() * scale) / 2f);
        canvas.scale(scale, scale);
        layout.draw(canvas);
        canvas.restore();
    }
}
