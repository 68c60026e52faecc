/*
 * Keeps an ordered list of stickers, each placed by its own matrix, and edits them by touch. On a
 * press, onTouchDown chooses a mode and snapshots the sticker's matrix, its centre, and the
 * finger's distance and angle from that centre. Moves and the release then rebuild the matrix from
 * that snapshot or pass the gesture to the icon's event, which calls back into the package-private
 * methods. Every change is reported to the operation listener when one is set.
 */
package com.lanrivio.streamon.widget.stickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holding stickers, drawn in the order added. The current sticker (last added or last
 * touched) gets a border and its corner icons while icons are shown. Touch: a press on a shown icon
 * hands the gesture to the icon's event; a press on a sticker selects it and a drag moves it; a tap
 * is a click, two taps in the double-tap time a double tap.
 */
public class StickerView extends FrameLayout {
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ICON = 2;

    /**
     * Draw order and hit order both follow this list: the last entry is drawn on top and is tested
     * first by findSticker.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    private final List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Finger movement up to this many pixels from the press still counts as a tap rather than a
     * drag.
     */
    private final int touchSlop;
    private BitmapStickerIcon settingIcon;
    private boolean locked;
    private boolean constrained;
    private boolean showIcons;
    private OnStickerOperationListener onStickerOperationListener;

    /**
     * Target of every drag, zoom, delete and setting action; icons are only drawn and hit-tested
     * around this sticker.
     */
    private Sticker currentSticker;
    private BitmapStickerIcon currentIcon;
    private int currentMode = MODE_NONE;
    // Gesture state recorded on touch down.
    private final Matrix downMatrix = new Matrix();
    private float downX, downY;
    private PointF downCenter;
    private float downDistance, downAngle;
    /**
     * Cleared only on the next press, so a finger that moves out of the slop circle and comes back
     * still ends as a drag, not a click.
     */
    private boolean moved;
    private long lastClickTime;
    private Sticker lastClickedSticker;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2f);
    }

    /**
     * The setting icon is drawn and pressed like the icons of setIcons, without being listed twice.
     */
    public void setSettingIcon(BitmapStickerIcon settingIcon) {
        this.settingIcon = settingIcon;
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        invalidate();
    }

    /**
     * A locked view ignores touches.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * A constrained view keeps the centre of a dragged sticker inside the view.
     */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
        invalidate();
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.onStickerOperationListener = listener;
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    /**
     * Adds the sticker centred in the view, scaled down to fit if it is larger, and makes it current.
     */
    public void addSticker(Sticker sticker) {
        float scale = 1f;
        // Before layout the size is 0 and the scale stays 1, so the sticker is centred on the
        // view's origin; the later refit in onSizeChanged touches only the current sticker.
        // Example: a 1000x200 sticker in a 500x400 view gets scale 0.5, becomes 500x100 and is
        // moved to (0, 150).
        if (getWidth() > 0 && getHeight() > 0) {
            scale = Math.min(1f, Math.min((float) getWidth() / sticker.getWidth(), (float) getHeight() / sticker.getHeight()));
        }
        sticker.matrix.setScale(scale, scale);
        sticker.matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f, (getHeight() - sticker.getHeight() * scale) / 2f);
        stickers.add(sticker);
        currentSticker = sticker;
        invalidate();
        if (onStickerOperationListener != null) {
            onStickerOperationListener.onStickerAdded(this, sticker);
        }
    }

    public void removeAllStickers() {
        stickers.clear();
        currentSticker = null;
        invalidate();
    }

    /**
     * Scales the current sticker to fill the view (keeping its aspect and rotation) and centres it.
     * Also done on every size change, since the overlay window follows the sticker's size.
     */
    public void adjustFitSticker() {
        if (currentSticker == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The angle must be read before setScale below resets the matrix, or the rotation would be
        // lost.
        float angle = currentSticker.getCurrentAngle();
        // Unlike addSticker, the scale is not capped at 1, so small stickers grow. Example: a
        // 200x200 sticker in an 800x400 view gets scale 2, becomes 400x400, is moved to (200, 0)
        // and is then rotated about (400, 200).
        float scale = Math.min((float) getWidth() / currentSticker.getWidth(), (float) getHeight() / currentSticker.getHeight());
        Matrix matrix = currentSticker.matrix;
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - currentSticker.getWidth() * scale) / 2f, (getHeight() - currentSticker.getHeight() * scale) / 2f);
        matrix.postRotate(angle, getWidth() / 2f, getHeight() / 2f);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustFitSticker();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Child views are drawn first, so the stickers appear above them.
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (currentSticker == null || !showIcons) {
            return;
        }
        PointF[] corners = getCorners(currentSticker);
        // Joining corner i to corner (i + 1) % 4 closes the outline, and the outline follows the
        // rotation rather than an axis-aligned box.
        for (int i = 0; i < 4; i++) {
            PointF a = corners[i], b = corners[(i + 1) % 4];
            canvas.drawLine(a.x, a.y, b.x, b.y, borderPaint);
        }
        for (BitmapStickerIcon icon : getAllIcons()) {
            PointF point = getIconPoint(icon, currentSticker);
            icon.draw(canvas, point.x, point.y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            // While the view is locked, the press goes to FrameLayout's own handling and no
            // sticker changes or listener calls happen.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                return true;
            // Cancel only drops the mode: the icon event gets no onActionUp, no drag end or click
            // is reported, and the sticker keeps the position it was dragged to.
            case MotionEvent.ACTION_CANCEL:
                currentMode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    private boolean onTouchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        moved = false;
        // Icons are checked before stickers, so an icon that overlaps another sticker takes the
        // press.
        currentIcon = findIcon(downX, downY);
        if (currentIcon != null) {
            currentMode = MODE_ICON;
        } else {
            Sticker sticker = findSticker(downX, downY);
            if (sticker == null) {
                currentMode = MODE_NONE;
                // Returning false on the down event tells Android that this view does not want the
                // rest of the gesture, so no move or up event follows for it.
                return false;
            }
            currentSticker = sticker;
            currentMode = MODE_DRAG;
        }
        // currentSticker is non-null here in both branches: findIcon returns an icon only when a
        // current sticker exists, and the other branch has just set it.
        downMatrix.set(currentSticker.matrix);
        downCenter = currentSticker.getMappedCenterPoint();
        downDistance = distance(downCenter, downX, downY);
        downAngle = angle(downCenter, downX, downY);
        if (onStickerOperationListener != null) {
            onStickerOperationListener.onStickerTouchedDown(this, currentSticker, event);
        }
        if (currentIcon != null && currentIcon.iconEvent != null) {
            currentIcon.iconEvent.onActionDown(this, event);
        }
        invalidate();
        return true;
    }

    private void onTouchMove(MotionEvent event) {
        if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
            moved = true;
        }
        if (currentMode == MODE_ICON) {
            if (currentIcon.iconEvent != null) {
                currentIcon.iconEvent.onActionMove(this, event);
            }
        } else if (currentMode == MODE_DRAG) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (constrained) {
                // Keeps the centre, downCenter plus the offset, within the view. Example: width
                // 1000, centre x 900, finger moved 300 to the right gives dx = 100, so the centre
                // stops at x 1000.
                dx = Math.max(-downCenter.x, Math.min(getWidth() - downCenter.x, dx));
                dy = Math.max(-downCenter.y, Math.min(getHeight() - downCenter.y, dy));
            }
            // Rebuilding from the press-time matrix on each move applies the total offset once,
            // instead of adding the offsets up move by move.
            currentSticker.matrix.set(downMatrix);
            currentSticker.matrix.postTranslate(dx, dy);
            invalidate();
            if (onStickerOperationListener != null) {
                onStickerOperationListener.onStickerDraging(this, currentSticker, event);
            }
        }
    }

    private void onTouchUp(MotionEvent event) {
        // The mode is reset before the icon event runs, so the view is already idle when, for
        // example, DeleteIconEvent removes the sticker.
        int mode = currentMode;
        currentMode = MODE_NONE;
        if (mode == MODE_ICON) {
            if (currentIcon.iconEvent != null) {
                currentIcon.iconEvent.onActionUp(this, event);
            }
        } else if (mode == MODE_DRAG && onStickerOperationListener != null) {
            // A drag ends here without counting as a tap, and the previous tap record stays as it
            // was.
            if (moved) {
                onStickerOperationListener.onStickerDragFinished(this, currentSticker, event);
                return;
            }
            onStickerOperationListener.onStickerClicked(this, currentSticker);
            // Each tap reports a click first, and the second tap of a quick pair then also reports
            // a double tap. Example with a 300 ms timeout: taps at 1000 and 1200 on the same
            // sticker give clicked, clicked, double tapped.
            if (lastClickedSticker == currentSticker
                    && event.getEventTime() - lastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
                // Clearing the record makes a third quick tap start a new pair instead of firing
                // another double tap.
                lastClickedSticker = null;
                onStickerOperationListener.onStickerDoubleTapped(this, currentSticker);
                return;
            }
            lastClickedSticker = currentSticker;
            lastClickTime = event.getEventTime();
        }
    }

    /**
     * Zoom icon drag: scales the current sticker about its centre by how far the finger is from the
     * centre compared with the press, and rotates it by the change of angle.
     */
    void zoomAndRotateCurrentSticker(MotionEvent event) {
        // A press exactly on the centre gives a zero distance, which would divide by zero below.
        if (currentSticker == null || downDistance == 0) {
            return;
        }
        // The scale is relative to the press: a finger that starts 100 px from the centre and is
        // now 150 px away gives scale 1.5, applied to downMatrix rather than to the last move's
        // result.
        float scale = distance(downCenter, event.getX(), event.getY()) / downDistance;
        currentSticker.matrix.set(downMatrix);
        currentSticker.matrix.postScale(scale, scale, downCenter.x, downCenter.y);
        // Angles from atan2 lie in -180..180, so crossing the left side can give a difference such
        // as -170 - 170 = -340 degrees, which turns the sticker the same way as +20.
        currentSticker.matrix.postRotate(angle(downCenter, event.getX(), event.getY()) - downAngle, downCenter.x, downCenter.y);
        invalidate();
        if (onStickerOperationListener != null) {
            onStickerOperationListener.onStickerZooming(this, currentSticker, event);
        }
    }

    void onZoomFinished() {
        if (currentSticker != null && onStickerOperationListener != null) {
            onStickerOperationListener.onStickerZoomFinished(this, currentSticker);
        }
    }

    void onSettingClicked() {
        if (currentSticker != null && onStickerOperationListener != null) {
            onStickerOperationListener.onStickerSettingClicked(this, currentSticker);
        }
    }

    void removeCurrentSticker() {
        // The local copy lets the listener receive the removed sticker after the field has been
        // cleared.
        Sticker sticker = currentSticker;
        if (sticker == null) {
            return;
        }
        stickers.remove(sticker);
        currentSticker = null;
        invalidate();
        if (onStickerOperationListener != null) {
            onStickerOperationListener.onStickerDeleted(this, sticker);
        }
    }

    private List<BitmapStickerIcon> getAllIcons() {
        List<BitmapStickerIcon> all = new ArrayList<>(icons);
        if (settingIcon != null && !all.contains(settingIcon)) {
            all.add(settingIcon);
        }
        return all;
    }

    private BitmapStickerIcon findIcon(float x, float y) {
        // Icons can only be touched while they are drawn, that is, while there is a current
        // sticker and showIcons is on.
        if (currentSticker == null || !showIcons) {
            return null;
        }
        // List order decides overlaps: the first icon whose circle holds the point wins, and the
        // setting icon is checked last.
        for (BitmapStickerIcon icon : getAllIcons()) {
            PointF point = getIconPoint(icon, currentSticker);
            if (icon.contains(point.x, point.y, x, y)) {
                return icon;
            }
        }
        return null;
    }

    /**
     * The topmost sticker under (x, y).
     */
    private Sticker findSticker(float x, float y) {
        // Walking backwards matches the draw order, so the sticker drawn on top is found first.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private PointF[] getCorners(Sticker sticker) {
        return new PointF[]{sticker.getMappedPoint(0, 0), sticker.getMappedPoint(sticker.getWidth(), 0),
                sticker.getMappedPoint(sticker.getWidth(), sticker.getHeight()), sticker.getMappedPoint(0, sticker.getHeight())};
    }

    private PointF getIconPoint(BitmapStickerIcon icon, Sticker sticker) {
        switch (icon.gravity) {
            case BitmapStickerIcon.RIGHT_BOTTOM:
                return sticker.getMappedPoint(sticker.getWidth(), sticker.getHeight());
            case BitmapStickerIcon.LEFT_BOTTOM:
                return sticker.getMappedPoint(0, sticker.getHeight());
            default:
                return sticker.getMappedPoint(0, 0);
        }
    }

    private static float distance(PointF center, float x, float y) {
        return (float) Math.hypot(x - center.x, y - center.y);
    }

    private static float angle(PointF center, float x, float y) {
        // Screen y grows downwards, so a growing angle means clockwise on screen, the same
        // direction Matrix.postRotate uses for positive degrees.
        return (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
    }

    public interface OnStickerOperationListener {
        void onStickerAdded(@NonNull StickerView stickerView, @NonNull Sticker sticker);

        void onStickerClicked(@NonNull StickerView stickerView, @NonNull Sticker sticker);

        void onStickerDeleted(@NonNull StickerView stickerView, @NonNull Sticker sticker);

        void onStickerDragFinished(@NonNull StickerView stickerView, @NonNull Sticker sticker, MotionEvent event);

        void onStickerZoomFinished(@NonNull StickerView stickerView, @NonNull Sticker sticker);

        void onStickerTouchedDown(@NonNull StickerView stickerView, @NonNull Sticker sticker, MotionEvent event);

        void onStickerDraging(@NonNull StickerView stickerView, @NonNull Sticker sticker, MotionEvent event);

        void onStickerZooming(@NonNull StickerView stickerView, @NonNull Sticker sticker, MotionEvent event);

        /**
         * Part of the listener contract; this view has no flip action, so it never calls it.
         */
        void onStickerFlipped(@NonNull StickerView stickerView, @NonNull Sticker sticker);

        void onStickerDoubleTapped(@NonNull StickerView stickerView, @NonNull Sticker sticker);

        void onStickerSettingClicked(StickerView stickerView, Sticker sticker);
    }
}
