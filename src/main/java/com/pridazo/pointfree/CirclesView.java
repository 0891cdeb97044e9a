package com.pridazo.pointfree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Vibrator;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

public class CirclesView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Values of typeActionCircleHandling: NONE_ACTION means no circle action, HANDLING means the
     * in-hand circle is being moved or resized, and EDIT_CONTENT means its text or audio content
     * is open in the activity. These are static but not final, so any code can reassign them.
     */
    public static byte HANDLING = 1, EDIT_CONTENT = 2, NONE_ACTION = 0;
    /**
     * Upper bound for currentScreenScale; the lower bound is imageMinScale, which the constructor
     * sets to 1.
     */
    protected static final float IMAGE_MAX_ZOOM = 6f;
    /**
     * NONE, DRAG and ZOOM are values of mode for image gestures. CLICK is used as a pixel
     * threshold in onTouchImage: a touch whose up point is under 3 px from its down point on both
     * axes counts as a click. INVALID_POINTER_ID matches the -1 that findPointerIndex returns for
     * an absent pointer.
     */
    protected static final int NONE = 0, DRAG = 1, ZOOM = 2, CLICK = 3, INVALID_POINTER_ID = -1;

    /**
     * matrix maps bitmap pixels to view pixels and is the only transform onDraw uses for the
     * image; prevMatrix holds the snapshot taken by savePreviousImageValues, from which
     * fitImageToView rebuilds matrix after a size change.
     */
    protected Matrix matrix, prevMatrix;
    /**
     * Size of the bitmap after fitting it into the view at zoom 1 (fitImageToView), and the same
     * values from the layout before it.
     */
    private float matchViewHeight, matchViewWidth, prevMatchViewHeight, prevMatchViewWidth;
    protected Bitmap bitmap;
    /**
     * Set in onMeasure: maxRadius is a quarter and fixedRadius an eighth of the smaller view side,
     * and (cPosX, cPosY) is the view centre where newCircle places new circles.
     */
    protected float maxRadius, fixedRadius, cPosX, cPosY;
    private int viewWidth, viewHeight, prevViewWidth, prevViewHeight;
    protected float imageMinScale;
    protected float imageMaxScale;
    /**
     * Image zoom relative to the fitted size; origWidth and origHeight multiplied by it give the
     * size the image is shown at.
     */
    protected float currentScreenScale;
    protected ScaleGestureDetector imageScaleDetector;
    /**
     * Circle currently placed, dragged, resized or edited, or null when none; onTouchEvent uses
     * it, with typeActionCircleHandling, to route touches.
     */
    protected Circle handlingCircle;
    protected CircleLoopThread circleLoopThread;
    /**
     * Nine-element scratch array that every matrix read fills; its contents are only meaningful
     * right after the getValues call that filled them.
     */
    protected float[] matrixValues;
    /**
     * Live centre of the in-hand circle. Touch handlers change these values, not the shape, and
     * onDraw copies them into the shape each frame.
     */
    protected float posX, posY;
    /**
     * handlingCircleScale is the in-hand circle's live scale, always clamped to
     * [minCircleScaleFactor, maxCircleScaleFactor]; onMeasure resets the upper bound to maxRadius
     * / fixedRadius, which is 2 for a 480 x 800 view (120 / 60).
     */
    protected float handlingCircleScale, minCircleScaleFactor, maxCircleScaleFactor;
    /**
     * True while a finger that went down inside the in-hand circle (or a long press on it) is
     * dragging it; only then do ACTION_MOVE events move the circle.
     */
    protected boolean handling;
    protected ScaleGestureDetector circleScaleDetector;
    protected byte typeActionCircleHandling = NONE_ACTION;
    protected int mode;
    /**
     * Size of the image at zoom 1 as fitted in the view; multiplied by currentScreenScale it is
     * the content size used to clamp panning.
     */
    protected float origWidth, origHeight;
    /**
     * View size positionMatrix last laid out for, so repeated calls with an unchanged size return
     * at once.
     */
    protected int oldMeasuredWidth;
    protected int oldMeasuredHeight;
    protected Context context;
    protected PointF lastPoint;
    /**
     * lastPoint is the previous touch point of an image drag, giving per-event deltas; startPoint
     * is the ACTION_DOWN point, compared at ACTION_UP to detect a click.
     */
    protected PointF startPoint;
    protected SurfaceHolder surfaceHolder;
    /**
     * For each point type (empty, audio, text) a resting, a collision and a handling icon. A
     * circle's state is read back by comparing its icon by reference, so these instances must not
     * be replaced after loading.
     */
    private BitmapPoint bmpEmpty, bmpEmptyCollision, bmpEmptyHandling, bmpAudio, bmpAudioCollision,
            bmpAudioHandling, bmpText, bmpTextCollision, bmpTextHandling;

    /* multiple fingers mode */
    protected float lastTouchX;
    /**
     * Last position of the pointer dragging the in-hand circle, and that pointer's id; the move
     * delta is measured from here.
     */
    protected float lastTouchY;
    protected int activePointerId = INVALID_POINTER_ID;
    /**
     * Running totals of every translation applied by an image drag or fixTrans; in this class they
     * are only added to.
     */
    protected float totalFixTransX, totalFixTransY;
    /**
     * Id of the circle in hand, set from outside through its setter; loadMaintainData treats 0 as
     * a circle not yet stored and any other value as an id to look up.
     */
    protected int idHandlingCircle;
    /**
     * Set by a long press or setHandlingCircleIfNull so that the next touch event in HANDLING
     * continues the drag instead of waiting for a new ACTION_DOWN; onTouchEvent clears it after
     * that event.
     */
    protected boolean longPressed;
    /**
     * When true and the image is zoomed, positionMatrix refits the image once through
     * fitImageToView and then clears the flag.
     */
    protected boolean createView;
    protected GestureDetectorCompat gestureDetector;


    public CirclesView(Context context) {
        this(context, null);
    }

    /**
     * Sets starting values, circle scale 1 within [0.1, 1.5] until onMeasure replaces the upper
     * bound, and image zoom 1 within [1, 6]. The icons are loaded before anything can create a
     * circle, and the holder callback is registered so surfaceCreated and surfaceDestroyed reach
     * this view. The loop thread made here is replaced in surfaceCreated before any thread is
     * started.
     */
    public CirclesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastPoint = new PointF();
        startPoint = new PointF();
        handlingCircle = null;
        handlingCircleScale = 1f;
        minCircleScaleFactor = 0.1f;
        maxCircleScaleFactor = 1.5f;
        this.context = context;
        mode = NONE;
        imageMinScale = 1f;
        imageMaxScale = IMAGE_MAX_ZOOM;
        currentScreenScale = 1f;
        loadBitmapsPoint();
        circleScaleDetector = new ScaleGestureDetector(getContext(), new CircleScaleListener());
        this.gestureDetector = new GestureDetectorCompat(this.getContext(), new MyGestureListener());
        circleLoopThread = new CircleLoopThread(this);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Creates the image scale detector, both matrices and the scratch array; every touch and
        // draw path reads matrix, so this has to run in the constructor.
        constructImage(context);
        setFocusable(true);
    }

    /**
     * Wraps each drawable in a BitmapPoint using the context stored just before this call.
     */
    private void loadBitmapsPoint() {
        bmpEmpty = new BitmapPoint(R.drawable.point_empty, context);
        bmpEmptyCollision = new BitmapPoint(R.drawable.point_empty_collision, context);
        bmpEmptyHandling = new BitmapPoint(R.drawable.point_empty_handling, context);
        bmpAudio = new BitmapPoint(R.drawable.point_audio, context);
        bmpAudioCollision = new BitmapPoint(R.drawable.point_audio_collision, context);
        bmpAudioHandling = new BitmapPoint(R.drawable.point_audio_handling, context);
        bmpText = new BitmapPoint(R.drawable.point_text, context);
        bmpTextCollision = new BitmapPoint(R.drawable.point_text_collision, context);
        bmpTextHandling = new BitmapPoint(R.drawable.point_text_handling, context);
    }

    /**
     * Picks the resting icon for a point type. Any type other than AUDIO or TEXT, including NONE,
     * falls back to the empty icon, and the two getters below follow the same rule.
     */
    BitmapPoint getBitmapByPoint(byte type) {
        return type == Point.AUDIO ? bmpAudio : type == Point.TEXT ? bmpText : bmpEmpty;
    }

    BitmapPoint getBitmapHandlingByPoint(byte type) {
        return type == Point.AUDIO ? bmpAudioHandling : type == Point.TEXT ? bmpTextHandling : bmpEmptyHandling;
    }

    BitmapPoint getBitmapCollisionByPoint(byte type) {
        return type == Point.AUDIO ? bmpAudioCollision : type == Point.TEXT ? bmpTextCollision : bmpEmptyCollision;
    }

    public int getIdHandlingCircle() {
        return idHandlingCircle;
    }

    public void setIdHandlingCircle(int idHandlingCircle) {
        this.idHandlingCircle = idHandlingCircle;
    }

    public boolean isHandling() {
        return handling;
    }

    public boolean isCreateView() {
        return createView;
    }

    public void setCreateView(boolean createView) {
        this.createView = createView;
    }

    public float[] getMatrixValues() {
        return matrixValues;
    }

    public void setMatrixValues(float[] matrixValues) {
        this.matrixValues = matrixValues;
    }

    public void setHandling(boolean handling) {
        this.handling = handling;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public float getCurrentScreenScale() {
        return currentScreenScale;
    }

    public int getPrevViewWidth() {
        return prevViewWidth;
    }

    public void setPrevViewWidth(int prevViewWidth) {
        this.prevViewWidth = prevViewWidth;
    }

    public int getPrevViewHeight() {
        return prevViewHeight;
    }

    public void setPrevViewHeight(int prevViewHeight) {
        this.prevViewHeight = prevViewHeight;
    }

    public void setCurrentScreenScale(float currentScreenScale) {
        this.currentScreenScale = currentScreenScale;
    }

    public ScaleGestureDetector getCircleScaleDetector() {
        return circleScaleDetector;
    }

    public void setCircleScaleDetector(ScaleGestureDetector circleScaleDetector) {
        this.circleScaleDetector = circleScaleDetector;
    }

    public ScaleGestureDetector getImageScaleDetector() {
        return imageScaleDetector;
    }

    public void setImageScaleDetector(ScaleGestureDetector imageScaleDetector) {
        this.imageScaleDetector = imageScaleDetector;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public float getOrigWidth() {
        return origWidth;
    }

    public void setOrigWidth(float origWidth) {
        this.origWidth = origWidth;
    }

    public float getOrigHeight() {
        return origHeight;
    }

    public void setOrigHeight(float origHeight) {
        this.origHeight = origHeight;
    }

    public PointF getLastPoint() {
        return lastPoint;
    }

    public void setLastPoint(PointF lastPoint) {
        this.lastPoint = lastPoint;
    }

    public PointF getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(PointF startPoint) {
        this.startPoint = startPoint;
    }

    /**
     * Scans the shared list under the view's lock and returns the first circle with the given id,
     * or null when none matches.
     */
    public Circle getCircleById(int id) {
        synchronized (this) {
            for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                if (circle.getId() == id) {
                    return circle;
                }
            }
            return null;
        }
    }

    /**
     * Returns CircleManager's list itself; no lock is taken here.
     */
    public List<Circle> getCircleList() {
        return CircleManager.getInstance().getAllCircleList();
    }

    public void setCircleList(List<Circle> circleList) {
        synchronized (this) {
            CircleManager.getInstance().setAllCircleList(circleList);
        }
    }

    public float getHandlingCircleScale() {
        return handlingCircleScale;
    }

    public void setHandlingCircleScale(float handlingCircleScale) {
        this.handlingCircleScale = handlingCircleScale;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    /**
     * Overrides View.getMatrix, so callers get the image matrix rather than the view's own
     * transform.
     */
    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public Circle getHandlingCircle() {
        return handlingCircle;
    }

    public void setHandlingCircle(Circle handlingCircle) {
        this.handlingCircle = handlingCircle;
    }

    public byte getTypeActionCircleHandling() {
        return typeActionCircleHandling;
    }

    public void setTypeActionCircleHandling(byte typeActionCircleHandling) {
        this.typeActionCircleHandling = typeActionCircleHandling;
    }

    public boolean isEditCircle() {
        return (this.typeActionCircleHandling == EDIT_CONTENT);
    }

    public boolean isHandlingCircle() {
        return (this.typeActionCircleHandling == HANDLING);
    }

    public Matrix getPrevMatrix() {
        return prevMatrix;
    }

    public void setPrevMatrix(Matrix prevMatrix) {
        this.prevMatrix = prevMatrix;
    }

    /**
     * Copies the values into the existing prevMatrix object instead of replacing it.
     */
    public void setPrevMatrix(float[] values) {
        this.prevMatrix.setValues(values);
    }

    public float getPrevMatchViewWidth() {
        return prevMatchViewWidth;
    }

    public void setPrevMatchViewWidth(float prevMatchViewWidth) {
        this.prevMatchViewWidth = prevMatchViewWidth;
    }

    public float getPrevMatchViewHeight() {
        return prevMatchViewHeight;
    }

    public void setPrevMatchViewHeight(float prevMatchViewHeight) {
        this.prevMatchViewHeight = prevMatchViewHeight;
    }


    /**
     * Runs the same teardown as a destroyed surface: the loop thread is stopped and joined, then
     * the bitmap is recycled.
     */
    public void pause() {
        surfaceDestroyed(getHolder());
    }

    private void constructImage(Context context) {
        imageScaleDetector = new ScaleGestureDetector(context, new ImageScaleListener());
        matrix = new Matrix();
        prevMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMaxZoom(IMAGE_MAX_ZOOM);
    }

    public void setImageMaxZoom(float x) {
        imageMaxScale = x;
    }


    /**
     * Only when no circle is in hand, builds one at the view centre, enters HANDLING and adds it
     * to the shared list under the lock. notifyCollision then sets its icon to collision or
     * handling; when a circle was already in hand, it re-checks that one instead.
     */
    public void newCircle() {
        synchronized (this) {
            if (handlingCircle == null) {
                typeActionCircleHandling = HANDLING;
                handlingCircle = createCircle();
                CircleManager.getInstance().addCircle(handlingCircle);
            }
        }

        notifyCollision();
    }

    /**
     * Resets the live position and scale to the new shape's values so that onDraw, which writes
     * them into the in-hand shape, does not move or resize it on the first frame.
     */
    private Circle createCircle() {
        posX = cPosX;
        posY = cPosY;
        handlingCircleScale = 1f;
        Shape shape = new Shape(cPosX, cPosY, fixedRadius);
        return new Circle(shape, bmpEmptyHandling);
    }


    /**
     * Removes the in-hand circle from the shared list and clears the action; does nothing when no
     * circle is in hand.
     */
    public void discardCircle() {
        synchronized (this) {
            if (handlingCircle != null) {
                CircleManager.getInstance().removeCircle(handlingCircle);
                handlingCircle = null;
                typeActionCircleHandling = NONE_ACTION;
            }
        }
    }

    /**
     * Records on the in-hand shape the current zoom, as both screen and born scale, and the image
     * origin taken from the matrix translation, so later repositioning can follow pans and zooms.
     * handlingCircle must not be null.
     */
    public void assignHandlingShapeFields() {
        handlingCircle.getShape().setScreenScale(currentScreenScale);
        handlingCircle.getShape().setBornScreenScale(currentScreenScale);
        matrix.getValues(matrixValues);
        float origX = matrixValues[Matrix.MTRANS_X];
        float origY = matrixValues[Matrix.MTRANS_Y];
        handlingCircle.getShape().setOriginDistance(origX, origY);
        handlingCircle.getShape().setPostScale(currentScreenScale);
    }


    /**
     * Commits the in-hand circle's placement: resting icon, current zoom and image origin on its
     * shape, and NONE_ACTION. The guard compares the icon against the empty-type collision icon
     * only. handlingCircle itself stays set, so with NONE_ACTION touches reach the gesture
     * detector but no longer pan the image.
     */
    public void saveCircle() {
        synchronized (this) {
            if (handlingCircle != null && handlingCircle.getBmpPoint() != bmpEmptyCollision) {
                handlingCircle.setBmpPoint(getBitmapByPoint(handlingCircle.getType()));
                handlingCircle.getShape().setScreenScale(currentScreenScale);
                handlingCircle.getShape().setBornScreenScale(currentScreenScale);
                matrix.getValues(matrixValues);
                float origX = matrixValues[Matrix.MTRANS_X];
                float origY = matrixValues[Matrix.MTRANS_Y];
                handlingCircle.getShape().setOriginDistance(origX, origY);
                handlingCircle.getShape().setPostScale(currentScreenScale);
                typeActionCircleHandling = NONE_ACTION;
            }
        }
    }


    /**
     * Returns the in-hand circle to its resting icon, passes it to CircleManager.putIfTypeVisible
     * and ends any drag. handlingCircle is cleared and the action reset to NONE_ACTION even when
     * no circle was in hand, the latter outside the lock.
     */
    public void cleanCirclesInUse() {
        synchronized (this) {
            if (handlingCircle != null) {
                handlingCircle.setBmpPoint(getBitmapByPoint(handlingCircle.getType()));
                CircleManager.getInstance().putIfTypeVisible(handlingCircle);
                handling = false;
            }
            handlingCircle = null;
        }
        typeActionCircleHandling = NONE_ACTION;
    }


    /**
     * Refreshes the in-hand icon and reports whether it is now its type's collision icon.
     * handlingCircle must not be null.
     */
    public boolean isHandlingColliding() {
        notifyCollision();
        return (handlingCircle.getBmpPoint() == getBitmapCollisionByPoint(handlingCircle.getType()));
    }


    /**
     * Rescales stored circles when the fitted image size differs from the size saved with the
     * project. Each axis ratio is current over saved, and the larger ratio is applied to both
     * axes: saved 800 x 600 and now 400 x 300 gives 0.5, so each circle's origin distance and
     * radius are halved before it is repositioned at the current image origin and zoom.
     */
    protected void adapterCircleToView(final Project project) {
        float factorHeight = origHeight / project.getScreenHeight();
        float factorWidth = origWidth / project.getScreenWidth();

        matrix.getValues(matrixValues);
        float _factor = Math.max(factorHeight, factorWidth);
        float origX = matrixValues[Matrix.MTRANS_X];
        float origY = matrixValues[Matrix.MTRANS_Y];

        // Both checks test the same factor; with a factor of exactly 1 the project keeps its
        // stored size and only the repositioning below takes effect.
        if(_factor != 1) {
            project.setScreenHeight(origHeight);
        }
        if(_factor != 1) {
            project.setScreenWidth(origWidth);
        }

        for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
            circle.getShape().fixOriginDistance(_factor, _factor);
            circle.getShape().fixRadius(_factor, _factor);
            circle.getShape().reposition(origX, origY, currentScreenScale);
            circle.getShape().setPostScale(currentScreenScale);
        }

        // Clamps the image into the view and shifts every circle by the same correction, so
        // circles stay on the spot of the image they mark.
        fixTrans();

        // Database writes run on a separate thread to keep them off the UI thread. Each circle is
        // saved as a Point using its id and type, under the view's lock as the UI thread moves them.
        new Thread() {
            @Override
            public void run() {
                // Holding the view's lock keeps touch handlers that take the same lock from
                // changing the list while it is written out.
                synchronized (CirclesView.this) {
                    for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                        Point point = new Point();
                        point.setFieldsByShape(circle.getShape());
                        point.setId(circle.getId());
                        point.setType(circle.getType());
                        PointDB.getInstance(context).edit(point);
                    }
                }

                // The project is written after all points, with the screen size set above when the
                // factor differed from 1.
                ProjectDB.getInstance(context).edit(project);
            }
        }.start();

        // Copies the rescaled in-hand shape back into the live fields; without this, onDraw would
        // overwrite the shape with the position and scale from before the rescale.
        refreshHandlingOnDraw();

        // notifyCollision reads handlingCircle, so it is only called when a circle is in hand.
        if (handlingCircle != null) {
            notifyCollision();
        }

    }


    /**
     * Rebases the in-hand shape on the current zoom and image origin. Unlike
     * assignHandlingShapeFields it leaves the shape's screen scale as it was; callers set the
     * scale factor right after.
     */
    private void updateCircle() {
        handlingCircle.getShape().setBornScreenScale(currentScreenScale);
        handlingCircle.getShape().setPostScale(currentScreenScale);
        matrix.getValues(matrixValues);
        float origX = matrixValues[Matrix.MTRANS_X];
        float origY = matrixValues[Matrix.MTRANS_Y];
        handlingCircle.getShape().setOriginDistance(origX, origY);
    }


    /**
     * Gives the in-hand circle its type's collision icon when any other circle overlaps it,
     * otherwise its handling icon. handlingCircle must not be null.
     */
    private void notifyCollision() {
        if (detectCollision()) {
            handlingCircle.setBmpPoint(getBitmapCollisionByPoint(handlingCircle.getType()));
        } else {
            handlingCircle.setBmpPoint(getBitmapHandlingByPoint(handlingCircle.getType()));
        }
    }


    /**
     * Two-pass decode: the first pass reads only the bounds, and the second decodes at the
     * sample size computed for the view's size.
     */
    public void setImageProjectToBitmap(String image) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, bmpFactoryOptions);
        // The sample size comes from the bounds just read and the current view size, so this call
        // relies on onMeasure having set viewWidth and viewHeight.
        bmpFactoryOptions.inSampleSize = ImageLoaderAdapter.calculateInSampleSize(bmpFactoryOptions, viewWidth, viewHeight);
        bmpFactoryOptions.inJustDecodeBounds = false;
        // inPurgeable asks for pixel memory the system may reclaim; newer platform versions ignore
        // it.
        bmpFactoryOptions.inPurgeable = true;
        bitmap = BitmapFactory.decodeFile(image, bmpFactoryOptions);
    }


    /**
     * Loads a resource image when the project has none. Per axis the ratio is ceil(image / view) /
     * zoomFactor cut to an int: a 2000 px high image in a 500 px view with zoomFactor 6 gives
     * ceil(4) / 6 = 0.67, so 0. A sample size is set only when both ratios exceed 1, and then the
     * larger one is used.
     */
    public void setDrawableToBitmap(float zoomFactor) {
        int displayHeight = viewHeight;
        int displayWidth = viewWidth;

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.abc_ab_transparent_dark_holo, bmpFactoryOptions);
        int heightRatio = (int) (Math.ceil((float) bmpFactoryOptions.outHeight / (float) displayHeight) / zoomFactor);
        int widthRatio = (int) (Math.ceil((float) bmpFactoryOptions.outWidth / (float) displayWidth) / zoomFactor);

        if (heightRatio > 1 && widthRatio > 1) {
            if (heightRatio > widthRatio) {
                bmpFactoryOptions.inSampleSize = heightRatio;
            } else {
                bmpFactoryOptions.inSampleSize = widthRatio;
            }
        }

        bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inPurgeable = true;
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_ab_transparent_dark_holo, bmpFactoryOptions);
    }


    /**
     * Copies the in-hand shape's position and scale into the live fields that onDraw applies; does
     * nothing when no circle is in hand.
     */
    private void refreshHandlingOnDraw() {
        if (handlingCircle != null) {
            posX = handlingCircle.getShape().getX();
            posY = handlingCircle.getShape().getY();
            handlingCircleScale = handlingCircle.getShape().getScaleFactor();
        }
    }

    /**
     * Paints black, then the bitmap through the image matrix, then every circle other than the
     * in-hand one under the lock. The in-hand circle is drawn last so it sits on top. Nothing is
     * drawn without a canvas or a matrix.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas != null && matrix != null) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, matrix, null);

            //Circles managed by the CircleList
            synchronized (this) {
                for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                    if (circle != handlingCircle) {
                        circle.draw(canvas);
                    }
                }
            }

            // Read once: the UI thread may clear the field while this frame is drawn.
            Circle handled = handlingCircle;
            if (handled != null) {
                // Writing the live values here is what actually moves and resizes the in-hand
                // circle on screen; the touch handlers only change posX, posY and
                // handlingCircleScale.
                handled.getShape().setScaleFactor(handlingCircleScale);
                handled.getShape().setXY(posX, posY);
                handled.draw(canvas);
            }
        }
    }


    /**
     * Handles image panning and clicks. The scale detector sees each event first, so onScaleBegin
     * can switch mode to ZOOM before the switch below; a move then pans only while mode is still
     * DRAG. After ACTION_POINTER_UP, mode stays NONE until the next ACTION_DOWN.
     */
    private void onTouchImage(MotionEvent event) {
        imageScaleDetector.onTouchEvent(event);
        PointF currentPoint = new PointF(event.getX(), event.getY());

        // getAction is not masked, so the ACTION_POINTER_UP case matches only when the lifted
        // pointer has index 0, and other pointer events fall through the switch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((EditPointActivity) context).touchDown();
                lastPoint.set(currentPoint);
                startPoint.set(lastPoint);
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 1) {
                    ((EditPointActivity) context).touchUp();
                }
                mode = NONE;
                break;

            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    ((EditPointActivity) context).touchUp();
                }

                mode = NONE;
                // Click test: down at (100, 100) and up at (102, 101) gives differences 2 and 1,
                // both under CLICK (3), so performClick runs; the int cast truncates, so a 2.9 px
                // move also counts.
                int xDiff = (int) Math.abs(currentPoint.x - startPoint.x);
                int yDiff = (int) Math.abs(currentPoint.y - startPoint.y);
                if (xDiff < CLICK && yDiff < CLICK)
                    performClick();

                break;

            case MotionEvent.ACTION_MOVE:
                ((EditPointActivity) context).touchMove();

                // Each delta passes through getFixDragTrans, which zeroes it on an axis where the
                // shown image fits in the view: a 400 px wide image at zoom 1 in a 480 px view
                // cannot pan sideways.
                if (mode == DRAG) {
                    float deltaX = currentPoint.x - lastPoint.x;
                    float deltaY = currentPoint.y - lastPoint.y;
                    float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * currentScreenScale);
                    float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * currentScreenScale);
                    matrix.postTranslate(fixTransX, fixTransY);
                    totalFixTransX += fixTransX;
                    totalFixTransY += fixTransY;

                    // Circles move by the same amount as the image so they stay pinned to it.
                    synchronized (this) {
                        for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                            circle.getShape().posTranslate(fixTransX, fixTransY);
                        }
                    }

                    // Clamps the translation so the image edges cannot be dragged into the view,
                    // shifting the circles with it.
                    fixTrans();
                    // Updated only while dragging, so each move's delta is measured from the
                    // previous move.
                    lastPoint.set(currentPoint.x, currentPoint.y);
                }

                break;
        }
    }


    /**
     * Reports whether any other circle overlaps the in-hand shape, scanning from the end of the
     * list and stopping at the first hit; the in-hand circle is skipped by reference. This scan
     * locks the SurfaceHolder, not the view. handlingCircle must not be null.
     */
    public boolean detectCollision() {
        boolean result = false;

        synchronized (getHolder()) {
            for (int i = CircleManager.getInstance().sizeAllCircleList() - 1; i >= 0; i--) {
                Circle circle = CircleManager.getInstance().getCircleEdit(i);

                if (circle != handlingCircle) {
                    if (circle.isColliding(handlingCircle.getShape())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the current translation, asks getFixTrans for the correction on each axis, and applies
     * it to the matrix and every circle only when at least one axis is out of range.
     */
    void fixTrans() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getFixTrans(transX, viewWidth, origWidth * currentScreenScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * currentScreenScale);

        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
            totalFixTransX += fixTransX;
            totalFixTransY += fixTransY;

            synchronized (this) {
                for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                    circle.getShape().posTranslate(fixTransX, fixTransY);
                }
            }
        }
    }

    /**
     * Uses the same allowed range as getFixTrans but returns the translation plus the crossed
     * bound instead of the distance back to it, and 0 inside the range.
     */
    float getFixCircleTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return trans + minTrans;
        if (trans > maxTrans)
            return trans + maxTrans;
        return 0;
    }

    /**
     * Allowed translation range: when the content fits the view, [0, view - content], so the image
     * may sit anywhere inside; when larger, [view - content, 0], so its edges always cover the
     * view. Returns the shift back to the nearest bound: view 480, content 960 and translation
     * -600 give minTrans -480 and a return of 600 - 480 = 120; a translation of 50 returns -50.
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    /**
     * Allows a drag on an axis only when the content is larger than the view there; otherwise
     * returns 0.
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * Passes the point cursor and context to CircleManager.getInstance, then restores whichever
     * circle was in hand before, from the saved action and id.
     */
    public void fillCircleList(Cursor pointCursor) {
        CircleManager.getInstance(pointCursor, this.context);
        loadMaintainData();
    }

    /**
     * Builds the in-hand circle from saved shape values with the empty handling icon. It is not
     * added to the shared list here; loadMaintainData adds it when idHandlingCircle is 0.
     */
    public void reCreateCircle(float x, float y, float fixedRadius, float screenScale, float scaleFactor, float bornScreenScale, float originDistanceX, float originDistanceY) {
        handlingCircle = new Circle();
        Shape shape = new Shape(x, y, fixedRadius, screenScale, scaleFactor, bornScreenScale, originDistanceX, originDistanceY);
        handlingCircle.setShape(shape);
        handlingCircle.setBmpPoint(bmpEmptyHandling);
    }

    /**
     * Restores the in-hand state after the circles are reloaded. EDIT_CONTENT looks up the circle
     * by id and reopens its audio or text editor; otherwise, with id 0 the circle built by
     * reCreateCircle is added to the list, and with any other id the stored circle is looked up
     * and given its handling icon. When a lookup finds nothing, handlingCircle ends null while the
     * action keeps its value.
     */
    private void loadMaintainData() {
        if (typeActionCircleHandling != CirclesView.NONE_ACTION) {
            if (typeActionCircleHandling == CirclesView.EDIT_CONTENT) {
                handlingCircle = getCircleById(idHandlingCircle);
                if (handlingCircle != null) {
                    if (handlingCircle.getType() == Point.AUDIO) {
                        ((EditPointActivity) context).editPointAudio(handlingCircle.getId());
                        handlingCircle.setBmpPoint(bmpAudioHandling);
                    } else if (handlingCircle.getType() == Point.TEXT) {
                        ((EditPointActivity) context).editPointText(handlingCircle.getId());
                        handlingCircle.setBmpPoint(bmpTextHandling);
                    } else {
                        handlingCircle.setBmpPoint(bmpEmptyHandling);
                    }
                }
            } else if (idHandlingCircle == 0) { //Circle not created yet.
                synchronized (this) {
                    if (handlingCircle != null) {
                        typeActionCircleHandling = CirclesView.HANDLING;
                        CircleManager.getInstance().addCircle(handlingCircle);
                    }
                }
            } else if (idHandlingCircle != 0) { //Circle created, but not saved yet.
                handlingCircle = getCircleById(idHandlingCircle);
                if (handlingCircle != null) {
                    handlingCircle.setBmpPoint(getBitmapHandlingByPoint(handlingCircle.getType()));
                    ((EditPointActivity) context).circleInHandling();
                }
            }
        }
    }

    /**
     * Size changes are handled through onMeasure and positionMatrix, not here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Without a project image, only the resource bitmap is loaded and no circles are read; with
     * one, the file is decoded at the measured view size, the project's points are loaded and the
     * matrix is laid out.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (((EditPointActivity) context).getImage() == null) {
            setDrawableToBitmap(imageMaxScale);
        } else {
            setImageProjectToBitmap(((EditPointActivity) context).getImage().getUri());
            fillCircleList(PointDB.getInstance(context).getPointsCursor(((EditPointActivity) context).getProject().getId()));
            positionMatrix();
        }

        // A thread starts only once, so each new surface gets a new loop thread.
        circleLoopThread = new CircleLoopThread(this);
        circleLoopThread.setRunning(true);
        circleLoopThread.start();
    }

    /**
     * The running flag is cleared first and join waits for the loop thread to end, so the bitmap
     * is recycled only after that thread has stopped. If the join is interrupted, the bitmap is
     * not recycled.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        circleLoopThread.setRunning(false); // Stop loop Thread
        try {
            circleLoopThread.join();
            bitmap.recycle();
        } catch (InterruptedException e) {
        }
    }


    /**
     * While the activity blocks the view, every event is swallowed. With NONE_ACTION the gesture
     * detector sees each event for long presses and taps, and the image pans or zooms only when no
     * circle is in hand. With HANDLING and a circle in hand, events drag or pinch that circle; in
     * any other combination they are consumed with no effect. Returning true keeps the rest of
     * each gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!((EditPointActivity) context).isBlockedView()) {
            if (typeActionCircleHandling == CirclesView.NONE_ACTION) {
                gestureDetector.onTouchEvent(event);
                if (handlingCircle == null) {
                    onTouchImage(event);
                }
            } else if (handlingCircle != null) {
                if (typeActionCircleHandling == CirclesView.HANDLING) {
                    // After a long press (or setHandlingCircleIfNull), the next event continues
                    // the drag. A lone ACTION_UP ends it straight away. Otherwise the event is
                    // rewritten to ACTION_MOVE and the touch origin is reset from the active
                    // pointer, so the circle does not jump.
                    if (longPressed) {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                if (event.getPointerCount() == 1) {
                                    ((EditPointActivity) context).touchUp();
                                    ((EditPointActivity) context).circleInHandling();
                                    return true;
                                }
                                break;
                        }

                        event.setAction(MotionEvent.ACTION_MOVE);
                        longPressed = false;
                        // Remember where we started
                        int pointerIndex = event.findPointerIndex(activePointerId);
                        // Falls back to the first pointer when the stored pointer id is not in
                        // this event, as after a long press whose finger has since changed.
                        if (pointerIndex == -1) {
                            activePointerId = event.getPointerId(0);
                            pointerIndex = event.findPointerIndex(activePointerId);
                        }
                        final float x = event.getX(pointerIndex);
                        final float y = event.getY(pointerIndex);
                        lastTouchX = x;
                        lastTouchY = y;
                    }

                    // The circle scale detector sees the event before the switch, so isInProgress
                    // already reflects a pinch and the move case will not drag during one.
                    circleScaleDetector.onTouchEvent(event);
                    float x, y, dx, dy;

                    final int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            ((EditPointActivity) context).touchDown();
                            x = event.getX();
                            y = event.getY();
                            lastTouchX = x;
                            lastTouchY = y;

                            // A drag starts only when the finger lands inside the in-hand circle;
                            // touching elsewhere leaves handling false and moves do nothing.
                            handling = handlingCircle.getShape().contains(x, y);
                            activePointerId = event.getPointerId(0);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (handling && !circleScaleDetector.isInProgress()) {
                                // Find the index of the active pointer and fetch its position
                                final int pointerIndex = event.findPointerIndex(activePointerId);
                                x = event.getX(pointerIndex);
                                y = event.getY(pointerIndex);
                                // Calculate the distance moved
                                dx = x - lastTouchX;
                                dy = y - lastTouchY;

                                // The delta is added here only when the moved circle stays wholly
                                // inside the visible image; otherwise bitmapTelaContainsCircle may
                                // itself apply a delta that moves the circle back toward the
                                // inside.
                                if (bitmapTelaContainsCircle(posX, posY, dx, dy)) {
                                    posX += dx;
                                    posY += dy;
                                }

                                // The touch origin advances even when the circle did not move, so
                                // a blocked drag does not build up a jump.
                                lastTouchX = x;
                                lastTouchY = y;
                                ((EditPointActivity) context).circleInHandling();
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            if (event.getPointerCount() == 1) {
                                ((EditPointActivity) context).touchUp();
                            }

                            // The finger is gone, so the drag ends and the next ACTION_DOWN must
                            // pick a new pointer.
                            activePointerId = INVALID_POINTER_ID;
                            handling = false;
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP: {
                            if (event.getPointerCount() == 1) {
                                ((EditPointActivity) context).touchUp();
                            }

                            // Extract the index of the pointer that left the touch sensor
                            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                            final int pointerId = event.getPointerId(pointerIndex);
                            // Only lifting the pointer that drives the drag ends it; lifting
                            // another finger leaves the drag running.
                            if (pointerId == activePointerId) {
                                handling = false;
                            }
                            break;
                        }

                        case MotionEvent.ACTION_CANCEL: {
                            activePointerId = INVALID_POINTER_ID;
                            break;
                        }
                    }

                    // Runs after every event in HANDLING, so the icon always shows whether the
                    // circle's current shape overlaps another circle.
                    notifyCollision();
                }
            }
        }
        return true;
    }


    /**
     * Replaces the shape and type of the circle whose id matches the point, scanning from the end
     * of the list and stopping at the first match; with no match nothing changes. Locks the
     * SurfaceHolder.
     */
    public void atualizeCircle(Point point) {
        synchronized (getHolder()) {
            for (int i = CircleManager.getInstance().sizeAllCircleList() - 1; i >= 0; i--) {
                Circle circle = CircleManager.getInstance().getCircleEdit(i);

                if (circle.getId() == point.getId()) {
                    circle.setShape(point.getShape());
                    circle.setType(point.getType());
                    break;
                }
            }
        }
    }

    /**
     * Sets the in-hand circle's type and the matching handling icon; any type other than AUDIO or
     * TEXT becomes NONE with the empty icon. Does nothing when no circle is in hand.
     */
    public void setHandlingCircleToHandling(byte typePoint) {
        if (handlingCircle != null) {
            synchronized (this) {
                if (typePoint == Point.AUDIO) {
                    handlingCircle.setType(Point.AUDIO);
                    handlingCircle.setBmpPoint(bmpAudioHandling);

                } else if (typePoint == Point.TEXT) {
                    handlingCircle.setType(Point.TEXT);
                    handlingCircle.setBmpPoint(bmpTextHandling);
                } else {
                    handlingCircle.setType(Point.NONE);
                    handlingCircle.setBmpPoint(bmpEmptyHandling);
                }
            }
        }
    }


    /**
     * When not already in HANDLING and a circle is in hand, loads its shape into the live fields
     * and sets longPressed and handling, so the next touch continues a drag. The action becomes
     * HANDLING in every case, outside the lock; with no circle in hand, onTouchEvent then ignores
     * touches until one is set.
     */
    public void setHandlingCircleIfNull() {
        synchronized (this) {
            if (typeActionCircleHandling != HANDLING) {
                if (handlingCircle != null) {
                    handlingCircle.setBmpPoint(bmpEmptyHandling);
                    posX = handlingCircle.getShape().getX();
                    posY = handlingCircle.getShape().getY();
                    handlingCircleScale = handlingCircle.getShape().getScaleFactor();
                    // A circle made at another zoom gets a scale for the current zoom from
                    // getScaleForCurrent, clamped to the circle range: with bounds 0.1 and 2, a
                    // result of 2.4 becomes 2 and 0.05 becomes 0.1. The shape is then rebased on
                    // the current zoom and image origin.
                    if (handlingCircle.getShape().getBornScreenScale() != currentScreenScale) {
                        handlingCircleScale = handlingCircle.getShape().getScaleForCurrent(currentScreenScale);
                        handlingCircleScale = Math.max(minCircleScaleFactor, Math.min(handlingCircleScale, maxCircleScaleFactor));
                        updateCircle();
                        handlingCircle.getShape().setScaleFactor(handlingCircleScale);
                    }

                    longPressed = true;
                    handling = true;
                }
            }
        }
        typeActionCircleHandling = HANDLING;
    }

    /**
     * On a tap, makes the last circle in the list under the finger the in-hand one. Text and audio
     * circles switch to EDIT_CONTENT and open their editor; an empty circle gets its handling icon
     * but the action is left as it was. The live position and scale are loaded so onDraw keeps the
     * circle where it is.
     */
    private void detectTouchDownInCircle(MotionEvent event) {
        synchronized (getHolder()) {
            for (int i = CircleManager.getInstance().sizeAllCircleList() - 1; i >= 0; i--) {
                Circle circle = CircleManager.getInstance().getCircleEdit(i);

                if (circle.getShape().contains(event.getX(), event.getY())) {
                    handlingCircle = circle;
                    if (circle.getType() == Point.TEXT) {
                        typeActionCircleHandling = EDIT_CONTENT;
                        ((EditPointActivity) context).editPointText(circle.getId());
                        handlingCircle.setBmpPoint(bmpTextHandling);
                    } else if (circle.getType() == Point.AUDIO) {
                        typeActionCircleHandling = EDIT_CONTENT;
                        ((EditPointActivity) context).editPointAudio(circle.getId());
                        handlingCircle.setBmpPoint(bmpAudioHandling);
                    } else {
                        handlingCircle.setBmpPoint(bmpEmptyHandling);
                    }
                    posX = handlingCircle.getShape().getX();
                    posY = handlingCircle.getShape().getY();
                    handlingCircleScale = handlingCircle.getShape().getScaleFactor();
                    break;
                }
            }
        }
    }

    /**
     * Repositions every circle for the current image origin and zoom, as ImageScaleListener does,
     * but without clamping the image afterwards.
     */
    private void updateCirclesAndImageScale() {
        matrix.getValues(matrixValues);
        float origX = matrixValues[Matrix.MTRANS_X];
        float origY = matrixValues[Matrix.MTRANS_Y];

        synchronized (this) {
            for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                circle.getShape().reposition(origX, origY, currentScreenScale);
                circle.getShape().setPostScale(currentScreenScale);
            }
        }
    }

    /**
     * Tests whether the circle, moved by (dx, dy), lies strictly inside the visible image box. The
     * box starts at the image origin with negative values raised to 0 and spans the view minus
     * twice that margin. With the origin at (40, 0) in a 480 wide view the box runs from x 40 to
     * 440, so a circle of radius 50 moved from x 100 to 80 reaches 30 and is rejected.
     */
    private boolean bitmapTelaContainsCircle(float px, float py, float dx, float dy) {
        boolean contains;
        matrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];
        px += dx;
        py += dy;
        if (!(x > 0)) {
            x = 0;
        }
        if (!(y > 0)) {
            y = 0;
        }

        float width = (viewWidth - 2 * x);
        float height = (viewHeight - 2 * y);
        float raio = handlingCircle.getShape().getRadius();

        contains = !(
                !(x + width > px + raio) ||
                        !(y + height > py + raio) ||
                        !(x < px - raio) || !(y < py - raio));

        // When the moved circle is outside the box, a delta that points back inward across an edge
        // the circle has crossed is still applied to posX or posY here; the caller skips its own
        // update because false is returned.
        if (!contains) {
            if (dy > 0 && !(y < py - raio)) {
                posY += dy;
            }
            if (dy < 0 && !(y + height > py + raio)) {
                posY += dy;
            }
            if (dx < 0 && !(x + width > px + raio)) {
                posX += dx;
            }
            if (dx > 0 && !(x < px - raio)) {
                posX += dx;
            }
        }
        return contains;
    }

    /**
     * Snapshots the matrix and sizes used to keep the view centred on the same spot after a size
     * change; skipped while the view is unmeasured.
     */
    private void savePreviousImageValues() {
        if (matrix != null && viewHeight != 0 && viewWidth != 0) {
            matrix.getValues(matrixValues);
            prevMatrix.setValues(matrixValues);
            prevMatchViewHeight = matchViewHeight;
            prevMatchViewWidth = matchViewWidth;
            prevViewHeight = viewHeight;
            prevViewWidth = viewWidth;
        }
    }

    /**
     * Refits the bitmap to the new view size and rebuilds the matrix from the previous one,
     * keeping the zoom. A 1000 x 500 bitmap in a 480 x 800 view gives scale min(0.48, 1.6) = 0.48,
     * a fitted size of 480 x 240 and 280 px of empty space above and below.
     */
    private void fitImageToView() {
        if (matrix != null && prevMatrix != null && bitmap != null) {
            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();

            float scaleX = (float) viewWidth / (float) bmWidth;
            float scaleY = (float) viewHeight / (float) bmHeight;
            float scale = Math.min(scaleX, scaleY);
            float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
            float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;

            matchViewWidth = viewWidth - 2 * redundantXSpace;
            matchViewHeight = viewHeight - 2 * redundantYSpace;
            origWidth = matchViewWidth;
            origHeight = matchViewHeight;

            // Before any previous fitted size exists, the current values are taken as the previous
            // ones.
            if (prevMatchViewWidth == 0 || prevMatchViewHeight == 0) {
                savePreviousImageValues();
            }

            // Overwrites the scratch array with the previous matrix; the lines below change only
            // its scales and translations before it is loaded into matrix.
            prevMatrix.getValues(matrixValues);

            // image should be scaled and positioned to match the new view
            matrixValues[Matrix.MSCALE_X] = matchViewWidth / bmWidth * currentScreenScale; // new x scale
            matrixValues[Matrix.MSCALE_Y] = matchViewHeight / bmHeight * currentScreenScale; // new y scale

            // image's top left corner from the previous matrix
            float transX = matrixValues[Matrix.MTRANS_X];
            float transY = matrixValues[Matrix.MTRANS_Y];

            // actual image width (not view width) for the previous and the new view dimensions
            float prevActualWidth = prevMatchViewWidth * currentScreenScale;
            float actualWidth = getImageWidth();
            translateMatrixAfterRotate(Matrix.MTRANS_X, transX, prevActualWidth, actualWidth, prevViewWidth, viewWidth, bmWidth);


            // Note, getImageWidth/Height() rely on values for matchViewWidth/Height which we updated above. When
            // we query these values, corresponding changes will take effect.
            float prevActualHeight = prevMatchViewHeight * currentScreenScale;
            float actualHeight = getImageHeight();
            translateMatrixAfterRotate(Matrix.MTRANS_Y, transY, prevActualHeight, actualHeight, prevViewHeight, viewHeight, bmHeight);

            matrix.setValues(matrixValues);
        }
    }


    /**
     * Chooses the translation on one axis for the new size. A shown image smaller than the view is
     * centred; MSCALE_X serves for both axes because the fit uses one scale for both. An image
     * that is now larger but had a positive translation is centred too. Otherwise the image point
     * at the old view centre stays at the new centre: trans -240, old view 480 and old image 960
     * give (240 + 240) / 960 = 0.5, and with a new image of 1600 and view of 800 the translation
     * is -(800 - 400) = -400.
     */
    private void translateMatrixAfterRotate(int axis, float trans, float prevImageSize, float imageSize, int prevViewSize, int viewSize, int drawableSize) {
        if (imageSize < viewSize) {
            // The width/height of image is less than the view's width/height. Center it.
            matrixValues[axis] = (viewSize - (drawableSize * matrixValues[Matrix.MSCALE_X])) * 0.5f;

        } else if (trans > 0) {
            // The image is larger than the view, but was not before rotation. Center it.
            matrixValues[axis] = -((imageSize - viewSize) * 0.5f);

        } else {
            // Find the area of the image which was previously centered in the view,
            // determine its distance from the left/top side of the view as a
            // fraction of the entire image's width/height. Use that percentage
            // to calculate the trans in the new view width/height.
            float percentage = (Math.abs(trans) + (0.5f * prevViewSize)) / prevImageSize;
            matrixValues[axis] = -((percentage * imageSize) - (viewSize * 0.5f));
        }
    }


    private float getImageWidth() {
        return matchViewWidth * currentScreenScale;
    }


    private float getImageHeight() {
        return matchViewHeight * currentScreenScale;
    }


    /**
     * Radii and the centre come from integer division: a 480 x 800 view gives maxRadius min(120,
     * 200) = 120, fixedRadius min(60, 100) = 60, a largest circle scale of 2 and a centre of (240,
     * 400).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        maxRadius = Math.min(viewWidth / 4, viewHeight / 4);
        fixedRadius = Math.min(viewWidth / 8, viewHeight / 8);
        maxCircleScaleFactor = maxRadius / fixedRadius;
        cPosX = viewWidth / 2;
        cPosY = viewHeight / 2;
    }



    /**
     * Returns early on an unmeasured view or an unchanged size, and also at scale 1 before the
     * bitmap exists.
     */
    private void positionMatrix() {
        if (oldMeasuredWidth == viewWidth && oldMeasuredHeight == viewHeight
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }


        // The new size is recorded before the work below, so a second call with the same size
        // returns at the first check.
        oldMeasuredHeight = viewHeight;
        oldMeasuredWidth = viewWidth;

        // At zoom 1 the image is fitted fresh: uniform scale to fit, then centred by half of the
        // empty space on each axis, and the fitted size becomes origWidth and origHeight. When
        // zoomed, the matrix is refitted only if createView is set, and left unchanged otherwise.
        if (currentScreenScale == 1) {
            if (bitmap == null) {
                return;
            }

            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();

            float scaleX = (float) viewWidth / (float) bmWidth;
            float scaleY = (float) viewHeight / (float) bmHeight;
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);

            float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
            float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;

            matrix.postTranslate(redundantXSpace, redundantYSpace);

            origWidth = viewWidth - 2 * redundantXSpace;
            origHeight = viewHeight - 2 * redundantYSpace;

        } else if (createView) {
            fitImageToView();
            createView = false;
        }

        final Project project = ((EditPointActivity) context).getProject();

        // A saved screen height of 0 means the project has never recorded a size, so the current
        // fitted size is stored off the UI thread; otherwise the stored circles are rescaled from
        // the saved size to the current one.
        if (project != null) {
            if (project.getScreenHeight() == 0) { //Not setup yet.
                new Thread() {
                    @Override
                    public void run() {
                        project.setScreenHeight(origHeight);
                        project.setScreenWidth(origWidth);
                        ProjectDB.getInstance(context).edit(project);
                    }
                }.start();

            } else {
                adapterCircleToView(project);
            }
        }
        // Clamps the new layout into the view and shifts the circles with it.
        fixTrans();
    }


    /**
     * Multiplies the in-hand circle's live scale by the pinch factor and clamps it: 1.0 times 1.2
     * gives 1.2, while 1.9 times 1.2 gives 2.28, which becomes 2 when the upper bound is 2.
     */
    private class CircleScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            handlingCircleScale *= detector.getScaleFactor();
            handlingCircleScale = Math.max(minCircleScaleFactor, Math.min(handlingCircleScale, maxCircleScaleFactor));
            ((EditPointActivity) context).circleInHandling();
            return true;
        }
    }


    private class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        /**
         * Clamps the zoom to [imageMinScale, imageMaxScale] and recomputes the factor actually
         * applied, so matrix and currentScreenScale stay in step: at zoom 5 a pinch factor of 1.5
         * would give 7.5, so the zoom becomes 6 and the matrix is scaled by 6 / 5 = 1.2.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = currentScreenScale;
            currentScreenScale *= mScaleFactor;

            if (currentScreenScale > imageMaxScale) {
                currentScreenScale = imageMaxScale;
                mScaleFactor = imageMaxScale / origScale;
            } else if (currentScreenScale < imageMinScale) {
                currentScreenScale = imageMinScale;
                mScaleFactor = imageMinScale / origScale;
            }

            // While the shown image fits the view on either axis, scaling pivots on the view
            // centre so it stays centred; otherwise it pivots on the pinch focus.
            if (origWidth * currentScreenScale <= viewWidth || origHeight * currentScreenScale <= viewHeight) {
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            } else
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

            matrix.getValues(matrixValues);
            float origX = matrixValues[Matrix.MTRANS_X];
            float origY = matrixValues[Matrix.MTRANS_Y];

            // Every circle is repositioned to the new image origin and zoom before fixTrans, so
            // the correction moves circles and image together.
            synchronized (CirclesView.this) {
                for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                    circle.getShape().reposition(origX, origY, currentScreenScale);
                    circle.getShape().setPostScale(currentScreenScale);
                }
            }
            fixTrans();

            return true;
        }
    }


    /**
     * Long press and single tap are the ways a resting circle becomes the in-hand one while no
     * action is in progress.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Takes the last circle in the list under the finger into HANDLING whatever its type,
         * rescaling it when it was made at another zoom, and sets longPressed so the next touch
         * event continues the drag from this pointer. A 15 ms vibration confirms the pick; with no
         * circle under the finger nothing changes.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            synchronized (getHolder()) {
                for (int i = CircleManager.getInstance().sizeAllCircleList() - 1; i >= 0; i--) {
                    Circle circle = CircleManager.getInstance().getCircleEdit(i);

                    if (circle.getShape().contains(event.getX(), event.getY())) {
                        handlingCircle = circle;
                        typeActionCircleHandling = HANDLING;
                        handlingCircle.setBmpPoint(getBitmapHandlingByPoint(handlingCircle.getType()));
                        posX = handlingCircle.getShape().getX();
                        posY = handlingCircle.getShape().getY();
                        handlingCircleScale = handlingCircle.getShape().getScaleFactor();

                        if (handlingCircle.getShape().getBornScreenScale() != currentScreenScale) {
                            handlingCircleScale = handlingCircle.getShape().getScaleForCurrent(currentScreenScale);
                            handlingCircleScale = Math.max(minCircleScaleFactor, Math.min(handlingCircleScale, maxCircleScaleFactor));
                            updateCircle();
                            handlingCircle.getShape().setScaleFactor(handlingCircleScale);
                        }

                        longPressed = true;
                        handling = true;
                        activePointerId = event.getPointerId(0);

                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(15);
                        break;
                    }
                }
            }
        }

        /**
         * Single taps are passed to detectTouchDownInCircle, which takes the circle under the
         * finger, if any, into hand.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            detectTouchDownInCircle(event);
            return true;
        }
    }

}
