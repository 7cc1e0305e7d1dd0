/*
 * Keeps the entities in a list whose order is the drawing order, with the last entry on top, and
 * sends touches to a tap detector and a pinch detector that act on the one selected entity.
 * Selection always goes through selectEntity, which clears the old flag, sets the new one, redraws
 * and tells the callback. At each ACTION_DOWN, dispatchTouchEvent notes whether the gesture began
 * on an entity; if it did, the children miss the whole gesture. Entities are drawn after the
 * children in dispatchDraw, so they cover the picture.
 */
package com.garmevo.cameracy.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the picture view (child 0) and draws the sticker and text entities over its children.
 * A tap selects the entity under the finger (or none), a double tap reports it, a drag moves the
 * selected entity and a pinch scales it. Touches that start on no entity also go to the children.
 */
public class MotionView extends FrameLayout {

    public interface MotionViewCallback {
        void onEntitySelected(@Nullable MotionEntity entity);

        void onEntityDoubleTap(@NonNull MotionEntity entity);
    }

    /**
     * Index order is z-order: dispatchDraw paints from first to last and findEntityAtPoint
     * searches from last to first, so the entity drawn on top is the one that gets hit.
     */
    private final List<MotionEntity> entities = new ArrayList<>();
    private final Paint entityPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    @Nullable
    private MotionEntity selectedEntity;
    @Nullable
    private MotionViewCallback motionViewCallback;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private boolean touchOnEntity;

    public MotionView(Context context) {
        this(context, null);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new TapsListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setMotionViewCallback(@Nullable MotionViewCallback callback) {
        this.motionViewCallback = callback;
    }

    @Nullable
    public MotionEntity getSelectedEntity() {
        return selectedEntity;
    }

    /** Adds the entity at the centre of the view and selects it. */
    public void addEntityAndPosition(@NonNull MotionEntity entity) {
        // Uses the view's current size, so before layout, when the view is 0x0, the entity's
        // centre goes to (0,0).
        entity.moveCenterTo(new PointF(getWidth() / 2f, getHeight() / 2f));
        entities.add(entity);
        selectEntity(entity);
    }

    /** Removes and releases the selected entity; then none is selected. */
    public void deletedSelectedEntity() {
        if (selectedEntity == null) {
            return;
        }
        // Removed from the list before release, so later dispatchDraw passes do not reach the
        // released entity; selectEntity(null) then clears the field and reports null.
        entities.remove(selectedEntity);
        selectedEntity.release();
        selectEntity(null);
    }

    /**
     * Selecting the entity that is already selected still redraws and calls the callback again.
     */
    private void selectEntity(@Nullable MotionEntity entity) {
        if (selectedEntity != null) {
            selectedEntity.setIsSelected(false);
        }
        if (entity != null) {
            entity.setIsSelected(true);
        }
        selectedEntity = entity;
        invalidate();
        if (motionViewCallback != null) {
            motionViewCallback.onEntitySelected(entity);
        }
    }

    /** The topmost entity under the point, or null. */
    @Nullable
    private MotionEntity findEntityAtPoint(float x, float y) {
        PointF point = new PointF(x, y);
        // Walks from the end because later entities are drawn over earlier ones.
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (entities.get(i).pointInLayerRect(point)) {
                return entities.get(i);
            }
        }
        return null;
    }

    /**
     * The entities alone, with no selection mark, on a transparent bitmap of the view's size,
     * scaled to width x height.
     */
    @NonNull
    public Bitmap getThumbnailImage(int width, int height) {
        // Before layout the view is 0x0, so the requested size is used and no scaling follows.
        // Example: a 1080x1920 view asked for 540x960 draws at 1080x1920 and is then scaled by
        // half.
        int viewWidth = getWidth() > 0 ? getWidth() : width;
        int viewHeight = getHeight() > 0 ? getHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (MotionEntity entity : entities) {
            // Calls drawContent alone so the selection frame is left out; updateMatrix must run
            // first because drawContent draws through the matrix as it was last left.
            entity.updateMatrix();
            entity.drawContent(canvas, entityPaint);
        }
        // When the sizes already match, the full-size bitmap is returned as it is and not
        // recycled.
        if (viewWidth == width && viewHeight == height) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // The full-size bitmap is recycled only once the scaled copy exists.
        bitmap.recycle();
        return scaled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the entities are painted over the picture.
        super.dispatchDraw(canvas);
        for (MotionEntity entity : entities) {
            entity.draw(canvas, entityPaint);
        }
    }

    /**
     * Every touch feeds the gestures; the children see only those that start on no entity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture: the moves and the up that follow keep the choice made at
            // the down.
            touchOnEntity = findEntityAtPoint(event.getX(), event.getY()) != null;
        }
        // Both detectors see every event, including those that also reach the children.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (!touchOnEntity) {
            super.dispatchTouchEvent(event);
        }
        // Always returns true, so this view keeps getting the rest of every gesture, even one that
        // starts on empty canvas.
        return true;
    }

    private class TapsListener extends GestureDetector.SimpleOnGestureListener {
        @Nullable
        private MotionEntity downEntity;

        @Override
        public boolean onDown(MotionEvent e) {
            // Kept so that a drag can select the entity it began on, even when a different entity
            // is selected.
            downEntity = findEntityAtPoint(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on empty canvas finds null and so clears the selection.
            selectEntity(findEntityAtPoint(e.getX(), e.getY()));
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            MotionEntity entity = findEntityAtPoint(e.getX(), e.getY());
            if (entity != null && motionViewCallback != null) {
                motionViewCallback.onEntityDoubleTap(entity);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging an entity that is not selected selects it first.
            if (downEntity != null && downEntity != selectedEntity) {
                selectEntity(downEntity);
            }
            if (selectedEntity != null) {
                // GestureDetector gives the old position minus the new one, so the values are
                // negated to make the entity follow the finger.
                selectedEntity.getLayer().postTranslate(-distanceX, -distanceY);
                invalidate();
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (selectedEntity != null) {
                // The centre is read before scaling and restored after it, because the scale works
                // from the top-left. Example: a 100x100 box at (0,0) scaled by 2 covers
                // (0,0)-(200,200); putting its centre back at (50,50) moves it to
                // (-50,-50)-(150,150).
                PointF center = selectedEntity.absoluteCenter();
                selectedEntity.getLayer().postScale(detector.getScaleFactor());
                selectedEntity.moveCenterTo(center);
                invalidate();
            }
            return true;
        }
    }
}
