/*
 * Draws a points sphere bitmap with a number centred in it on a SurfaceView and animates it in
 * three ways: a looping pulse around the start position, a flight that shrinks and fades it toward
 * a destination, and a hand image that slides in from the right edge toward the sphere. A Runnable
 * redraws it every 30 ms on the view's message queue between startPainting and stopPainting. Each
 * frame reads the start times and active flags set by the start methods, and clears a flag when
 * its animation ends. surfaceChanged must run before the first frame, because it creates the paint
 * and the sphere bitmap and, if no start position was set, centres one in the surface. The first
 * single tap inside the start rectangle fires the click listener, and the end of the flight fires
 * the completion listener.
 */
package com.tellazo.shoppoints.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.utils.DIPConvertor;

public class AnimatedPointView extends SurfaceView implements SurfaceHolder.Callback {
    
    /*
     * --- Interfaces ---
     */
    
    public interface OnPointClickedListener {
        void onPointClicked();
    }
    
    public interface OnAnimationCompleteListener {
        void onAnimationComplete();
    }
    
    /*
     * --- Private configuration ---
     */
    
    private static final long STATIC_ANIMATION_DURATION = 600;
    /**
     * Peak scale of the pulse, 3% above rest size, reached halfway through each 600 ms cycle.
     */
    private static final float STATIC_ANIMATION_MAX_SCALE = 1.03f;
    /**
     * Flight length in ms; after this, progress is clamped to 1 and the flight ends on that frame.
     */
    private static final long FLYING_ANIMATION_DURATION = 500;
    private static final long GUIDING_HAND_ANIMATION_DURATION = 1000;
    /**
     * Values of the drawing_position attribute that repaintPoints checks to choose a transparent
     * clear or a white fill.
     */
    private static final int POSITION_ON_TOP = 1;
    private static final int POSITION_ON_BOTTOM = 2;
    /**
     * Pixel offsets subtracted from the hand's target point to place the hand bitmap's top-left
     * corner, converted from dp once when the class loads.
     */
    private static final int fingerOffsetX = DIPConvertor.dptopx(43); 
    private static final int fingerOffsetY = DIPConvertor.dptopx(74);
    
    private int position;
    private Bitmap pointsSphere;
    private Paint antiAliasPaint;
    /**
     * Set on the first accepted tap and not cleared anywhere in this class, so the click listener
     * fires at most once per view.
     */
    private boolean isClicked = false;
    private String textInsidePoint = "";
    /**
     * Rectangle where the sphere is drawn and taps are hit-tested; its top-left corner is the
     * drawing origin, and its centre is where the flight starts and the hand ends.
     */
    private Rect startPosition;
    private int finalDestinationX;
    private int finalDestinationY;
    /**
     * Surface size from surfaceChanged; w sets the hand's starting x.
     */
    private int w;
    private int h;
    /**
     * Cleared once the flight finishes, so the sphere is no longer drawn.
     */
    private boolean pointSphereVisible = true;
    private OnPointClickedListener clickListener;
    /**
     * Gates repaintPoints; the frame loop keeps running while this is false but draws nothing.
     */
    private boolean shouldPaint;
    private boolean guidingHandAnimationActive;
    private long guidingHandAnimationStart;
    private boolean staticAnimationActive;
    private long staticAnimationStart;
    private boolean flyingAnimationActive;
    private long flyingAnimationStart;
    private OnAnimationCompleteListener flyingAnimationListener;
    private Bitmap guidingHand;
    private OnStartingPositionChangedListener onStartingPositionChangedListener;
    
    /*
     * --- Animation interpolators ---
     */
    
    private Interpolator staticAnimationInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Starts slow and speeds up toward the destination; it also shapes the fade at the end of the
     * flight.
     */
    private Interpolator flyingAnimationInterpolator = new AccelerateInterpolator();
    private Interpolator guidingHandInterpolator = new DecelerateInterpolator();
    
    /**
     * Used only when customSize is set; the sphere bitmap is then built at these dimensions
     * instead of the resource's own size.
     */
    private int customWidth;
    private int customHeight;
    private boolean customSize = false;

    public AnimatedPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // A drawing_position of 1 (the default) puts the surface above the window and clears it to
        // transparent each frame, 2 keeps it below and fills it with white.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { R.attr.drawing_position });
        // Falls back to POSITION_ON_TOP when the attribute is absent.
        position = a.getInt(0, POSITION_ON_TOP);
        a.recycle();
        if (position == POSITION_ON_TOP) {
            setZOrderOnTop(true);
        }
        // RGBA_8888 gives the surface an alpha channel, which the transparent clear and the fading
        // alpha both rely on.
        getHolder().setFormat(PixelFormat.RGBA_8888);
        getHolder().addCallback(this);   
        
        // Taps are compared with startPosition in view coordinates, so startPosition must already
        // be set, by surfaceChanged or setStartPosition, when the first tap arrives.
        GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!AnimatedPointView.this.isClicked && 
                        AnimatedPointView.this.startPosition.contains((int) e.getX(), (int) e.getY())) {
                    AnimatedPointView.this.isClicked = true;
                    clickListener.onPointClicked();
                }
                return super.onSingleTapUp(e);
            }
        });
        
        final GestureDetector fdetector = detector;
        setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fdetector.onTouchEvent(event);
                // Consuming every event lets the detector see the whole gesture from down to up,
                // which it needs in order to report a single tap.
                return true;
            }
        });
        
    }
    
    /**
     * Centres the point_huge bitmap's own size in the whole display, not in this view, and ignores
     * any custom size. For example, a 1080x1920 display and a 400x400 sphere give (340, 760, 740,
     * 1160).
     */
    public final static Rect getStandartStartingPosition() {
        Resources res = SPApplication.getInstance().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        final int w = dm.widthPixels;
        final int h = dm.heightPixels;
        Bitmap sphere = BitmapFactory.decodeResource(res, R.drawable.point_huge);
        return new Rect((w - sphere.getWidth()) / 2, (h - sphere.getHeight()) / 2, (sphere.getWidth() + w) / 2, (sphere.getHeight() + h) / 2);
    }
    
    /**
     * Takes effect only when the sphere bitmap is next rebuilt, which setTextInsidePoint and
     * surfaceChanged trigger.
     */
    public void setCustomSize(int customW, int customH) {
        customWidth = customW;
        customHeight = customH;
        customSize = true;
    }

    public void setOnPointClickedListener(OnPointClickedListener listener) {
        clickListener = listener;
    }

    public void setOnAnimationCompleteListener(OnAnimationCompleteListener listener) {
        flyingAnimationListener = listener;
    }

    /**
     * Rebuilds the sphere bitmap at once, so the new text shows on the next frame.
     */
    public void setTextInsidePoint(String text) {
        textInsidePoint = text;
        repaintPointsSphere();
    }

    /**
     * Target for the sphere's centre at the end of the flight, in view coordinates.
     */
    public void setFinalDestination(int x, int y) {
        finalDestinationX = x;
        finalDestinationY = y;
    }

    /**
     * Stores the caller's Rect object itself, so later changes the caller makes to it also move
     * the sphere and the tap area.
     */
    public void setStartPosition(Rect r) {
        startPosition = r;
        if (onStartingPositionChangedListener != null) {
            onStartingPositionChangedListener.onStartingPositionChanged();            
        }
    }
    
    public Rect getStartPosition() {
        return startPosition;
    }
    
    /**
     * Restarts the pulse from phase zero; the pulse then loops until startFlyingAnimation stops
     * it.
     */
    public void startStaticAnimation() {
        staticAnimationActive = true;
        staticAnimationStart = System.currentTimeMillis();
    }

    private void stopStaticAnimation() {
        staticAnimationActive = false;
    }
    
    public void startFlyingAnimation() {
        // The pulse is stopped first, so the flight begins from rest scale with no pulse transform
        // applied.
        stopStaticAnimation();
        flyingAnimationActive = true;
        flyingAnimationStart = System.currentTimeMillis();
    }
    
    /**
     * Runs from the frame loop once flight progress reaches 1; the completion listener must have
     * been set by then.
     */
    private void flyingAnimationEnded() {
        flyingAnimationActive = false;
        flyingAnimationListener.onAnimationComplete();
    }
    
    /**
     * On the first run, drawGuidingHand resets this clock again when it lazily loads the hand
     * bitmap, so timing starts from the first frame that draws the hand.
     */
    public void startGuidingHandAnimation() {
        guidingHandAnimationActive = true;
        guidingHandAnimationStart = System.currentTimeMillis();
    }
    
    /**
     * Builds the off-screen sphere. It recycles the old bitmap, creates an ARGB canvas at
     * point_huge's size or at customWidth by customHeight, stretches the resource to fill that
     * canvas, and then draws the text in the centre.
     */
    private void repaintPointsSphere() {
        if (pointsSphere != null) {
            pointsSphere.recycle();
            pointsSphere = null;
        }
        
        Bitmap sourceSphere = BitmapFactory.decodeResource(getResources(), R.drawable.point_huge);
        if (customSize) {
            Bitmap tmp = Bitmap.createBitmap(sourceSphere.getWidth(), sourceSphere.getHeight(), Bitmap.Config.ARGB_8888);
            // Scaling the blank bitmap gives an empty ARGB bitmap at the custom size, which the
            // resource is then drawn into.
            pointsSphere = Bitmap.createScaledBitmap(tmp, customWidth, customHeight, true);
        } else {
            pointsSphere = Bitmap.createBitmap(sourceSphere.getWidth(), sourceSphere.getHeight(), Bitmap.Config.ARGB_8888);
        }
        
        Canvas c = new Canvas(pointsSphere);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The clip bounds of a new canvas cover the whole target bitmap, so the source is
        // stretched to fill it.
        c.drawBitmap(sourceSphere, null, c.getClipBounds(), paint);

        Paint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DIPConvertor.dptopx(80));
        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The baseline centres the span between the font's top and bottom metrics vertically. top
        // is negative, so a height of 400 with top -76 and bottom 20 gives (400+76-20)/2 = 228.
        c.drawText(textInsidePoint, pointsSphere.getWidth() / 2, (pointsSphere.getHeight() - textPaint.getFontMetrics().top - textPaint.getFontMetrics().bottom) / 2f, textPaint);
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs on every size change; it also creates antiAliasPaint, which each frame uses, so
        // frames are only safe after the surface has reported its size.
        w = width;
        h = height;
        antiAliasPaint = new Paint();
        antiAliasPaint.setAntiAlias(true);
        repaintPointsSphere();

        // A start position set earlier is kept; otherwise the sphere is centred in the surface.
        // For example, a 720x1280 surface and a 400x400 sphere give (160, 440, 560, 840).
        if (startPosition == null) {
            startPosition = new Rect((w - pointsSphere.getWidth()) / 2, (h - pointsSphere.getHeight()) / 2, (w + pointsSphere.getWidth()) / 2, (h + pointsSphere.getHeight()) / 2);
            if (onStartingPositionChangedListener != null) {
                onStartingPositionChangedListener.onStartingPositionChanged();            
            }
        }
        
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    
    private void requestRepaint() {
        // Removing any pending callback first keeps only one frame loop queued, however often this
        // is called.
        removeCallbacks(repaint);
        post(repaint);
    }
    
    /**
     * Frame loop: draws one frame, then posts itself again 30 ms later on the UI thread until
     * stopPainting removes it.
     */
    private Runnable repaint = new Runnable() {
        
        @Override
        public void run() {
            repaintPoints();
            postDelayed(repaint, 30);
        }
    };
    
    /**
     * Draws one frame: the background, then the sphere with the pulse or flight transform, then
     * the hand. Nothing is drawn when painting is off or no canvas can be locked.
     */
    private void repaintPoints() {
        if (shouldPaint) {
            SurfaceHolder holder = getHolder();
            // lockCanvas can return null, for example when the surface is not ready, and the frame
            // is then skipped.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                if (position == POSITION_ON_TOP) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                } else if (position == POSITION_ON_BOTTOM) {
                    canvas.drawColor(Color.WHITE);
                }
                
                // Alpha is reset each frame because the flight fade and the hand both change this
                // shared paint.
                antiAliasPaint.setAlpha(255);
                // Points
                if (pointSphereVisible) {
                    // save and restore keep the pulse and flight transforms from affecting the
                    // hand drawn afterwards.
                    canvas.save();
                    if (staticAnimationActive) {
                        long timePassed = System.currentTimeMillis() - staticAnimationStart;
                        // Milliseconds into the current 600 ms cycle; for example, 1450 ms elapsed
                        // gives 1450 - 2*600 = 250.
                        long timeIntoCycle = timePassed - (timePassed / STATIC_ANIMATION_DURATION) * STATIC_ANIMATION_DURATION;
                        float t = timeIntoCycle / (float) STATIC_ANIMATION_DURATION;
                        // Progress rises from 0 to 1 over the first half of the cycle and falls
                        // back over the second, so t = 0.25 and t = 0.75 both interpolate the
                        // input 0.5.
                        if (t < 0.5f) {
                            t = staticAnimationInterpolator.getInterpolation(t * 2f);
                        } else {
                            t = staticAnimationInterpolator.getInterpolation((1 - t) * 2f);
                        }
                        // Maps 0..1 onto scale 1..1.03.
                        float scale = 1f + t * (STATIC_ANIMATION_MAX_SCALE - 1f);
                        // The pivot is the sphere's bottom centre at the start position, since the
                        // scale is applied before translating there.
                        canvas.scale(scale, scale, startPosition.left + pointsSphere.getWidth() / 2, startPosition.top + pointsSphere.getHeight());
                    }
                    canvas.translate(startPosition.left, startPosition.top);

                    if (flyingAnimationActive) {
                        // The flight starts at the centre of startPosition; for example, (160,
                        // 440, 560, 840) gives (360, 640).
                        float sx = (startPosition.left + startPosition.right) / 2;
                        float sy = (startPosition.top + startPosition.bottom) / 2;
                        float ex = finalDestinationX;
                        float ey = finalDestinationY;

                        long timePassed = System.currentTimeMillis() - flyingAnimationStart;
                        // Progress clamps at 1 after 500 ms; 250 ms gives 0.5, which the
                        // accelerate curve maps to 0.25.
                        float t = timePassed / (float) FLYING_ANIMATION_DURATION;
                        t = Math.min(1f, t);
                        t = flyingAnimationInterpolator.getInterpolation(t);
                        float cx = sx + t * (ex - sx);
                        float cy = sy + t * (ey - sy);
                        // Shrinks from full size at t = 0 to 2% at t = 1.
                        float scale = 1f - t * (1f - 0.02f);

                        // The origin is already at startPosition's top-left, so only the centre's
                        // displacement is added; the scale then pivots on the bitmap's centre.
                        canvas.translate(cx - sx, cy - sy);
                        canvas.scale(scale, scale, pointsSphere.getWidth() / 2, pointsSphere.getHeight() / 2);

                        // Fades over the last quarter of the flight: t = 0.875 gives a = 0.5,
                        // which interpolates to 0.25 and gives alpha 191.
                        if (t > 0.75f) {
                            float a = (t - 0.75f) * 4f;
                            a = flyingAnimationInterpolator.getInterpolation(a);
                            antiAliasPaint.setAlpha((int) (255 * (1f - a)));
                        }

                        // Clamping makes t reach exactly 1. The listener fires during this frame,
                        // and the sphere is skipped from the next frame on.
                        if (t == 1f) {
                            flyingAnimationEnded();
                            pointSphereVisible = false;
                        }
                    }
                    canvas.drawBitmap(pointsSphere, 0, 0, antiAliasPaint);
                    canvas.restore();
                }
                
                // Guiding hand
                if (guidingHandAnimationActive) {
                    drawGuidingHand(canvas);
                }
                holder.unlockCanvasAndPost(canvas);
            }            
            
        }
    }
    
    /**
     * Slides the hand horizontally over 1000 ms and fades it out over the last tenth of the
     * animation. Alpha is set in both branches because the hand uses the sphere's shared paint.
     */
    private void drawGuidingHand(Canvas canvas) {
        if (guidingHand == null) {
            guidingHand = BitmapFactory.decodeResource(getResources(), R.drawable.finger);
            guidingHandAnimationStart = System.currentTimeMillis();
        }
        
        long timePassed = System.currentTimeMillis() - guidingHandAnimationStart;
        float t = timePassed / (float) GUIDING_HAND_ANIMATION_DURATION;
        t = Math.min(1f, t);
        t = guidingHandInterpolator.getInterpolation(t);
        // x runs from the surface width to the start rectangle's centre, and y stays at that
        // centre's height; both are reduced by the finger offsets.
        float sx = w - fingerOffsetX;
        float sy = (startPosition.top + startPosition.bottom) / 2 - fingerOffsetY;
        float ex = (startPosition.left + startPosition.right) / 2 - fingerOffsetX;
        float ey = sy;
        float cx = sx + t * (ex - sx);
        float cy = sy + t * (ey - sy);
        
        // For example, t = 0.95 gives a = 0.5, which the decelerate curve maps to 0.75, giving
        // alpha 63.
        if (t > 0.9f) {
            float a = (t - 0.9f) * 10f;
            a = guidingHandInterpolator.getInterpolation(a);
            antiAliasPaint.setAlpha((int) (255 * (1f - a)));
        } else {
            antiAliasPaint.setAlpha(255);
        }

        canvas.drawBitmap(guidingHand, cx, cy, antiAliasPaint);
        
        // After the last frame the hand stops; startGuidingHandAnimation must be called to replay
        // it, and it resets the clock itself because the bitmap stays loaded.
        if (t >= 1f) {
            guidingHandAnimationActive = false;
        }
        
    }
    
    /**
     * Starts the frame loop, or restarts it without creating a duplicate.
     */
    public void startPainting() {
        shouldPaint = true;
        requestRepaint();
    }
    
    public void stopPainting() {
        // The flag is cleared before the loop is removed, so no further frame is drawn and the
        // surface keeps what it last showed.
        shouldPaint = false;
        removeCallbacks(repaint);
        repaintPoints();
    }

    public OnStartingPositionChangedListener getOnStartingPositionChangedListener() {
        return onStartingPositionChangedListener;
    }

    public void setOnStartingPositionChangedListener(OnStartingPositionChangedListener onStartingPositionChangedListener) {
        this.onStartingPositionChangedListener = onStartingPositionChangedListener;
    }

    /**
     * Notified when startPosition is replaced through setStartPosition or first computed in
     * surfaceChanged.
     */
    public interface OnStartingPositionChangedListener {
        void onStartingPositionChanged();
    }
    
}
