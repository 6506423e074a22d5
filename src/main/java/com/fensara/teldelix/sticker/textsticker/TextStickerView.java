/*
 * Shows a text sticker inside a parent FrameLayout that the user can move, resize and rotate,
 * built from an inflated layout with a text view and five control buttons. Dragging the text moves
 * the sticker by rewriting its FrameLayout margins. The zoom button resizes it around its centre
 * by changing width, height and margins together. The rotate button turns it about its centre with
 * setRotation. The three drag handlers reuse the touchOffsetX/Y fields, and each handler gives
 * them its own meaning on ACTION_DOWN, so every gesture must begin with DOWN before its MOVE
 * events mean anything. The style setters store colours and then call applyTextStyle, which pushes
 * shadow and stroke into the text view.
 */
package com.fensara.teldelix.sticker.textsticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fensara.teldelix.R;

public class TextStickerView extends FrameLayout  {
    /**
     * Extra callback run by the close button after the main listener; it may be null and is
     * checked before use.
     */
    private OnRemoveListener removeListener;
    /**
     * Alias of this, so the anonymous listeners can reach the sticker's own layout params and
     * rotation.
     */
    private FrameLayout selfView;
    /**
     * Re-read from getParent at every gesture and cast, so the sticker must sit directly in a
     * FrameLayout.
     */
    private FrameLayout parentView;
    /**
     * Rotation the sticker had at the rotate button's ACTION_DOWN; each MOVE adds its angle to
     * this value, not to the current rotation.
     */
    private float startRotation;
    /**
     * Sticker centre in parent coordinates, fixed at rotate ACTION_DOWN from the margins plus half
     * the size.
     */
    private int centerX;
    private int centerY;
    /**
     * Shared scratch values whose meaning depends on the gesture: for a move they are raw touch
     * minus margin, for a zoom the raw touch point at DOWN, and for a rotate the vector from the
     * centre to the touch with y pointing up.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Size at zoom ACTION_DOWN; every resize step is measured from this size, not from the
     * previous step.
     */
    private int prevWidth;
    private int prevHeight;
    private float startLeftMargin;
    private float startTopMargin;

    /**
     * When true, all three touch handlers consume events without acting and the close button does
     * nothing.
     */
    private boolean locked = false;

    public LayoutInflater inflater;
    public Button closeButton;
    private Button rotateButton;
    private Button zoomButton;
    private Button outlineButton;
    private Button editButton;

    public AutoResizeTextView textView;
    /**
     * Passed as the first argument of setStroke in applyTextStyle.
     */
    private float textScale = 1.0F;
    private int textColor = Color.BLACK;
    /**
     * Zero means applyTextStyle clears the shadow instead of drawing one.
     */
    private int shadowColor = 0;
    private int strokeColor = 0;
    private int spare = 0;
    private int reserved = 0;
    /**
     * Passed to setShadowRgb on every style update; setColorText resets all three to zero.
     */
    private int shadowRed = 0;
    private int shadowGreen = 0;
    private int shadowBlue = 0;
    private int shadowDx = 5;
    private int shadowDy = 5;
    private Context context;

    /**
     * Inflates text_art into this view at 490 by 300 pixels with placeholder text, then wires up
     * the touch and click handlers. The listener is called without a null check, so it must not be
     * null.
     */
    @SuppressLint("ClickableViewAccessibility")
    public TextStickerView(Context context, final TextStickerListener listener) {
        super(context);
        this.context = context;
        this.selfView = this;
        this.touchOffsetX = 0;
        this.touchOffsetY = 0;
        this.centerX = 0;
        this.centerY = 0;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflater.inflate(R.layout.text_art, this, true);
        // These FrameLayout params are the ones that later drags edit; position comes only from
        // leftMargin and topMargin.
        this.selfView.setLayoutParams(new LayoutParams(490, 300));
        this.textView = findViewById(R.id.textviewart);
        this.textView.setText("Double Tap To Enter Text");
        this.textView.setTextColor(this.textColor);
        this.textView.setGravity(Gravity.CENTER);
        this.textView.setEnableSizeCache(true);
        this.textView.setTextSize(1200.0F);
        this.closeButton = findViewById(R.id.close);
        this.rotateButton = findViewById(R.id.rotate);
        this.zoomButton = findViewById(R.id.zoom);
        this.outlineButton = findViewById(R.id.outring);
        this.editButton = findViewById(R.id.btnEdit);

        this.textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        // Dragging the text moves the whole sticker.
        this.textView.setOnTouchListener(new OnTouchListener() {
            final GestureDetector gestureDetector = new GestureDetector(TextStickerView.this.context, new GestureDetector.SimpleOnGestureListener() {
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }
            });

            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the text view gets nothing while the
                // sticker is locked.
                if (TextStickerView.this.locked) {
                    return TextStickerView.this.locked;
                }
                LayoutParams parms = (LayoutParams) TextStickerView.this.selfView.getLayoutParams();
                // While the text has focus, returning false lets the text view handle the touch
                // itself instead of moving the sticker.
                if (TextStickerView.this.textView.isFocused()) {
                    return false;
                }
                switch (event.getAction()) {
                    // A press selects the sticker, shows its controls and records the finger's
                    // distance from the sticker's top-left margin. For example, with raw x 400 and
                    // leftMargin 100 the offset is 300, so moving the finger to 450 later sets
                    // leftMargin to 150.
                    case MotionEvent.ACTION_DOWN:
                        TextStickerView.this.selfView.performClick();
                        listener.onStickerTouched(TextStickerView.this);
                        TextStickerView.this.closeButton.setVisibility(View.VISIBLE);
                        TextStickerView.this.rotateButton.setVisibility(View.VISIBLE);
                        TextStickerView.this.zoomButton.setVisibility(View.VISIBLE);
                        TextStickerView.this.outlineButton.setVisibility(View.VISIBLE);
                        TextStickerView.this.editButton.setVisibility(View.VISIBLE);
                        TextStickerView.this.touchOffsetX = (int) (event.getRawX() - parms.leftMargin);
                        TextStickerView.this.touchOffsetY = (int) (event.getRawY() - parms.topMargin);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int newX = (int) event.getRawX();
                        int newY = (int) event.getRawY();
                        TextStickerView.this.parentView = (FrameLayout) TextStickerView.this.getParent();
                        // A margin is accepted only while at least a third of the sticker stays
                        // inside the parent; otherwise that axis keeps its old margin rather than
                        // being clamped. For example, with width 490 and a parent 1080 wide,
                        // leftMargin must lie strictly between -326 and 917, because -(980)/3
                        // truncates to -326 and 1080 - 163 = 917.
                        if (newX - TextStickerView.this.touchOffsetX > (-(TextStickerView.this.selfView.getWidth() * 2) / 3) && newX - TextStickerView.this.touchOffsetX < TextStickerView.this.parentView.getWidth() - (TextStickerView.this.selfView.getWidth() / 3)) {
                            parms.leftMargin = newX - TextStickerView.this.touchOffsetX;
                        }
                        if (newY - TextStickerView.this.touchOffsetY > (-(TextStickerView.this.selfView.getHeight() * 2) / 3) && newY - TextStickerView.this.touchOffsetY < TextStickerView.this.parentView.getHeight() - (TextStickerView.this.selfView.getHeight() / 3)) {
                            parms.topMargin = newY - TextStickerView.this.touchOffsetY;
                        }
                        parms.rightMargin = -1000;
                        parms.bottomMargin = -1000;
                        TextStickerView.this.selfView.setLayoutParams(parms);
                        break;
                }
                TextStickerView.this.selfView.invalidate();
                // What this returns decides whether the event is consumed; when it is false, the
                // text view's own touch handling also runs.
                return this.gestureDetector.onTouchEvent(event);
            }
        });
        // Dragging the zoom button resizes the sticker symmetrically about its centre.
        this.zoomButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (TextStickerView.this.locked) {
                    return TextStickerView.this.locked;
                }
                LayoutParams params = (LayoutParams) TextStickerView.this.selfView.getLayoutParams();
                TextStickerView.this.parentView = (FrameLayout) TextStickerView.this.getParent();
                int[] parentLoc = new int[2];
                TextStickerView.this.parentView.getLocationOnScreen(parentLoc);
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The raw touch point, size and margins at the press become the fixed
                        // origin for the whole resize.
                        TextStickerView.this.touchOffsetX = x;
                        TextStickerView.this.touchOffsetY = y;
                        TextStickerView.this.prevWidth = TextStickerView.this.selfView.getWidth();
                        TextStickerView.this.prevHeight = TextStickerView.this.selfView.getHeight();
                        TextStickerView.this.selfView.getLocationOnScreen(new int[2]);
                        TextStickerView.this.startLeftMargin = params.leftMargin;
                        TextStickerView.this.startTopMargin = params.topMargin;
                        break;
                    // Every way a resize gesture can end triggers the sticker's long-click
                    // handling.
                    case MotionEvent.ACTION_POINTER_UP:
                        TextStickerView.this.selfView.performLongClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        TextStickerView.this.selfView.performLongClick();
                        break;
                    case MotionEvent.ACTION_UP:
                        TextStickerView.this.selfView.performLongClick();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The drag direction, in 0 to 360 degrees, minus the sticker's rotation
                        // turns the drag into the sticker's own axes. For example, for a sticker
                        // rotated 90 degrees, a drag 100 px straight down gives touchAngle 90,
                        // which becomes 0 after the subtraction. That yields differenceX 100 and
                        // differenceY 0, so it is the width that grows.
                        float touchAngle = (float) Math.toDegrees(Math.atan2(y - TextStickerView.this.touchOffsetY, x - TextStickerView.this.touchOffsetX));
                        if (touchAngle < 0.0F) {
                            touchAngle += 360.0F;
                        }
                        int deltaX = x - TextStickerView.this.touchOffsetX;
                        int deltaY = y - TextStickerView.this.touchOffsetY;
                        int differenceX = (int) (Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) * Math.cos(Math.toRadians(touchAngle - TextStickerView.this.selfView.getRotation())));
                        int differenceY = (int) (Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) * Math.sin(Math.toRadians(touchAngle - TextStickerView.this.selfView.getRotation())));
                        // Size grows by twice the drag because the margin also moves back by the
                        // drag, keeping the centre fixed. For example, prevWidth 490 and
                        // differenceX 30 give width 550 and leftMargin startLeftMargin - 30.
                        int newWidth = TextStickerView.this.prevWidth + (differenceX * 2);
                        int newHeight = TextStickerView.this.prevHeight + (differenceY * 2);
                        // Each axis changes only while its new size stays above 150 pixels;
                        // smaller results leave that axis as it is.
                        if (newWidth > 150) {
                            params.width = newWidth;
                            params.leftMargin = (int) (TextStickerView.this.startLeftMargin - differenceX);
                        }
                        if (newHeight > 150) {
                            params.height = newHeight;
                            params.topMargin = (int) (TextStickerView.this.startTopMargin - differenceY);
                        }
                        TextStickerView.this.selfView.setLayoutParams(params);
                        TextStickerView.this.selfView.invalidate();
                        break;
                }
                TextStickerView.this.selfView.invalidate();
                TextStickerView.this.textView.resizeText();
                TextStickerView.this.textView.invalidate();
                TextStickerView.this.invalidate();
                // Consuming every event keeps the whole gesture on the zoom button.
                return true;
            }
        });
        // Dragging the rotate button turns the sticker about its centre.
        this.rotateButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (TextStickerView.this.locked) {
                    return TextStickerView.this.locked;
                }
                LayoutParams params = (LayoutParams) TextStickerView.this.selfView.getLayoutParams();
                TextStickerView.this.parentView = (FrameLayout) TextStickerView.this.getParent();
                int[] parentLoc = new int[2];
                TextStickerView.this.parentView.getLocationOnScreen(parentLoc);
                // The touch is converted to parent coordinates so it can be compared with the
                // margins, which are relative to the parent.
                int x = ((int) event.getRawX()) - parentLoc[0];
                int y = ((int) event.getRawY()) - parentLoc[1];
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        TextStickerView.this.startRotation = TextStickerView.this.selfView.getRotation();
                        TextStickerView.this.centerX = params.leftMargin + (TextStickerView.this.getWidth() / 2);
                        TextStickerView.this.centerY = params.topMargin + (TextStickerView.this.getHeight() / 2);
                        TextStickerView.this.touchOffsetX = x - TextStickerView.this.centerX;
                        // y is flipped (centre minus touch) so that atan2 measures angles
                        // counterclockwise with y pointing up.
                        TextStickerView.this.touchOffsetY = TextStickerView.this.centerY - y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = x - TextStickerView.this.centerX;
                        int dy = TextStickerView.this.centerY - y;
                        double startAngle = Math.toDegrees(Math.atan2(TextStickerView.this.touchOffsetY, TextStickerView.this.touchOffsetX));
                        double currentAngle = Math.toDegrees(Math.atan2(dy, dx));
                        // Because y is flipped, start minus current is positive for clockwise
                        // finger motion, which matches setRotation. For example, a touch that
                        // starts right of the centre (0 degrees) and moves directly below it (-90
                        // degrees) gives +90, a quarter turn clockwise.
                        double newRotation = startAngle - currentAngle;
                        TextStickerView.this.selfView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        // The added angle is truncated to whole degrees, and % 360 keeps the
                        // result within -360 to 360.
                        TextStickerView.this.selfView.setRotation((TextStickerView.this.startRotation + (int) newRotation) % 360.0F);
                        break;
                }
                TextStickerView.this.selfView.invalidate();
                TextStickerView.this.textView.invalidate();
                TextStickerView.this.textView.resizeText();
                return true;
            }

        });
        this.closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The listener is told before the sticker leaves its parent, so it still sees the
                // sticker attached; the parent then gets a click and the sticker is removed.
                if (!TextStickerView.this.locked) {
                    listener.onStickerClosed(TextStickerView.this);
                    if (TextStickerView.this.removeListener != null) {
                        TextStickerView.this.removeListener.onRemove();
                    }
                    TextStickerView.this.parentView = (FrameLayout) TextStickerView.this.getParent();
                    TextStickerView.this.parentView.performClick();
                    TextStickerView.this.parentView.removeView(TextStickerView.this.selfView);
                    
                }
            }
        });
        // The edit button hands the sticker to the listener, which opens its text for editing.
        this.editButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onEditClicked(TextStickerView.this);
            }
        });
    }

    /**
     * INVISIBLE keeps the buttons' layout space. The text view also stops taking focus, clicks and
     * the cursor, but its touch listener still runs, so the next press shows the controls again.
     */
    public void hideControls() {
        this.closeButton.setVisibility(View.INVISIBLE);
        this.rotateButton.setVisibility(View.INVISIBLE);
        this.zoomButton.setVisibility(View.INVISIBLE);
        this.outlineButton.setVisibility(View.INVISIBLE);
        this.editButton.setVisibility(View.INVISIBLE);
        this.textView.setFocusable(false);
        this.textView.setFocusableInTouchMode(false);
        this.textView.setClickable(false);
        this.textView.setSelected(false);
        this.textView.setCursorVisible(false);
    }

    /**
     * Rebuilds the text appearance from the stored fields. A zero shadowColor clears the shadow;
     * otherwise setShadow gets 10, shadowDx, shadowDy and the colour. The stroke then uses
     * textScale and strokeColor, and the text is redrawn and resized.
     */
    public void applyTextStyle() {
        boolean changeStylesNeeded = true;
        this.textView.setShadowRgb(this.shadowRed, this.shadowGreen, this.shadowBlue);
        if (this.shadowColor != 0) {
            changeStylesNeeded = false;
        }
        if (changeStylesNeeded) {
            this.textView.clearShadow();
        } else {
            this.textView.setShadow(10.0f, this.shadowDx, this.shadowDy, this.shadowColor);
        }
        this.textView.setStroke(this.textScale, this.strokeColor);
        this.selfView.invalidate();
        this.textView.invalidate();
        this.textView.resizeText();
        invalidate();
    }

    public float getStrokeWidth() {
        return this.textView.getStrokeWidth();
    }

    /**
     * The shadow RGB is zeroed and styles are reapplied before the new text colour is set.
     */
    public void setColorText(int color) {
        this.textColor = color;
        this.shadowRed = 0;
        this.shadowGreen = 0;
        this.shadowBlue = 0;
        applyTextStyle();
        this.textView.setTextColor(this.textColor);
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        applyTextStyle();
    }

    public void setTypeface(Typeface tp) {
        this.textView.setTypeface(tp);
        this.selfView.invalidate();
        this.textView.invalidate();
        this.textView.resizeText();
    }

    public void setText(String text) {
        this.textView.setText(text);
    }

    /**
     * onStickerTouched fires on each press on the text, onStickerClosed before the close button
     * removes the sticker, and onEditClicked on the edit button.
     */
    public interface TextStickerListener {
        void onStickerTouched(TextStickerView textStickerView);

        void onStickerClosed(TextStickerView textStickerView);

        void onEditClicked(TextStickerView textStickerView);
    }

    /**
     * Run after onStickerClosed, only if set.
     */
    public interface OnRemoveListener {
        void onRemove();
    }

}
