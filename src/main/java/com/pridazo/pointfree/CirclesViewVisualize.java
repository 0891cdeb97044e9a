/*
 * Shows one project image on a SurfaceView and lets the user pan and pinch-zoom it through a
 * Matrix, while keeping the point circles held by CircleManager aligned with the image. Each touch
 * goes first to a gesture detector, which checks single taps against the visible circles and tells
 * the VisualizeActivity. If no circle was hit, the touch goes to the image pan and zoom handling,
 * which moves or scales the matrix, shifts every circle by the same amount and clamps the result
 * with fixTrans. Creating the surface decodes the bitmap, loads the circles from the database
 * cursor, positions the matrix and starts a new CircleLoopThreadVisualize; destroying it stops and
 * joins that thread. Loops over the circle list in onDraw, dragging, zooming, fixTrans and the
 * background save synchronize on this view.
 */
package com.pridazo.pointfree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Keeps image and circles in step through shared fields: matrix maps bitmap pixels to the screen,
 * origWidth and origHeight give the image size fitted into the view at zoom 1, and
 * currentScreenScale is the zoom relative to that fitted size.
 */
public class CirclesViewVisualize extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Image-to-screen transform. Every pan and zoom is posted here, and circles are then
     * repositioned from its translation values.
     */
    protected Matrix matrix;
    protected Bitmap bitmap;
    /**
     * Copy of the matrix taken before a size change; fitImageToView starts from it to rebuild the
     * transform for the new view size.
     */
    protected Matrix prevMatrix;
    /**
     * Set during gesture detection when a tap lands on a circle; onTouchEvent clears it for each
     * event and skips image handling when it ends up true.
     */
    private boolean touchPoint;

    /**
     * Action codes stored in typeActionCircleHandling and compared by isHandlingCircle and
     * isEditCircle.
     */
    public static byte HANDLING = 1;
    public static byte EDIT_CONTENT = 2;
    public static byte NONE_ACTION = 0;

    private int viewWidth;
    private int viewHeight;
    private int oldMeasuredWidth;
    private int oldMeasuredHeight;
    /**
     * Displayed image size equals these values times currentScreenScale, which is the content size
     * passed to the clamping helpers.
     */
    protected float origWidth;
    protected float origHeight;
    /**
     * Nine-slot scratch array shared by every getValues/setValues call, so its contents are only
     * meaningful right after a read.
     */
    protected float[] matrixValues;
    protected boolean createView;
    /**
     * -1 means nothing is highlighted. The id outlives list refreshes so fillCircleList can find
     * the same circle again.
     */
    protected int idCircleHighlight = -1; // valor inicial
    private Circle circleHighlight = null; // no esta seteado al inicio
    protected byte typeActionCircleHandling = NONE_ACTION;

    // variables para controlar circulos y sus eventos
    protected ScaleGestureDetector circleScaleDetector;
    /**
     * NONE, DRAG and ZOOM are image gesture modes; CLICK is used instead as a pixel threshold when
     * ACTION_UP checks for a tap.
     */
    protected static final int NONE = 0;
    protected static final int DRAG = 1;
    protected static final int ZOOM = 2;
    protected static final int CLICK = 3;
    protected boolean handling;
    protected int activePointerId = INVALID_POINTER_ID;
    protected static final int INVALID_POINTER_ID = -1;
    protected float lastTouchX;
    protected float lastTouchY;
    protected float posX;
    protected float posY;
    protected float cPosX;
    protected float cPosY;
    /**
     * Accumulated pinch factor for a circle, kept within minCircleScaleFactor and
     * maxCircleScaleFactor by CircleScaleListener; the maximum is recomputed in onMeasure.
     */
    protected float handlingCircleScale = 1.0f;
    protected float minCircleScaleFactor = 0.1f;
    protected float maxCircleScaleFactor = 1.5f;
    protected float fixedRadius;
    protected float maxRadius;
    /**
     * Running sums of every translation applied by dragging and by fixTrans.
     */
    protected float totalFixTransX;
    protected float totalFixTransY;

    // variables para controlar la imagen
    protected ScaleGestureDetector imageScaleDetector;
    protected static final float IMAGE_MAX_ZOOM = 6;
    protected int mode = NONE;
    protected PointF lastPoint = new PointF();
    protected PointF startPoint = new PointF();
    /**
     * A minimum of 1 stops a pinch from shrinking the image below its fitted size.
     */
    protected float imageMinScale = 1f;
    protected float imageMaxScale = IMAGE_MAX_ZOOM;
    protected float currentScreenScale = 1.0f;

    /**
     * View and fitted-image sizes recorded by savePreviousImageValues; translateMatrixAfterRotate
     * uses them to keep the same part of the image centred after a size change.
     */
    private int prevViewWidth;
    private int prevViewHeight;
    /**
     * Fitted image size computed by fitImageToView; it equals origWidth and origHeight after that
     * call.
     */
    private float matchViewWidth;
    private float matchViewHeight;
    private float prevMatchViewWidth;
    private float prevMatchViewHeight;

    // podemos decidir si mostramos o no los puntos de algun tipo
    private boolean toggleCircleAudio = true, toggleCircleText = true;

    /**
     * Flips the flag, applies it at once through CircleManager and returns the new state, so the
     * caller can update its control.
     */
    public  boolean toggleCircleAudio() {
        this.toggleCircleAudio = !this.toggleCircleAudio;
        loadAudioCircleByState();
        return toggleCircleAudio;
    }

    public boolean toggleCircleText() {
        this.toggleCircleText = !this.toggleCircleText;
        loadTextCircleByState();
        return toggleCircleText;
    }

    private void loadAudioCircleByState() {
        if(toggleCircleAudio) {
            showPointsAudio();
        } else {
            hidePointsAudio();
        }
    }

    private void loadTextCircleByState() {
        if(toggleCircleText) {
            showPointsText();
        } else {
            hidePointsText();
        }
    }

    public boolean isToggleCircleAudio() {
        return toggleCircleAudio;
    }

    /**
     * Only stores the flag. Visibility changes on the next toggle, on removeHighlightPoint or when
     * fillCircleList runs loadCirclesByState.
     */
    public void setToggleCircleAudio(boolean toggleCircleAudio) {
        this.toggleCircleAudio = toggleCircleAudio;
    }

    public boolean isToggleCircleText() {
        return toggleCircleText;
    }

    public void setToggleCircleText(boolean toggleCircleText) {
        this.toggleCircleText = toggleCircleText;
    }

    /**
     * Delegates to the attribute constructor with no attributes, so both paths build the same
     * detectors, thread and matrices.
     */
    public CirclesViewVisualize(Context context) {
        this(context, null);
    }

    public boolean isHandling() {
        return handling;
    }

    public int getIdCircleHighlight() {
        return idCircleHighlight;
    }

    /**
     * createView is set by refreshCircleList and read and cleared by positionMatrix, which fits
     * the image and adapts circles only while it is true.
     */
    public boolean isReCreateView() {
        return createView;
    }

    public void setCreateView(boolean createView) {
        this.createView = createView;
    }

    public void setIdCircleHighlight(int idCircleHighlight) {
        this.idCircleHighlight = idCircleHighlight;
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
     * Busca un circulo en la lista de todos los circulos
     * @param id - id de referencia
     * @return circulo o null en caso de no haberlo encontrado
     */
    public Circle getCircleById(int id) {
        // Linear scan under this view's lock, so the search cannot overlap drawing or
        // repositioning; the first circle with the id wins, and null comes back when none matches,
        // including the -1 "none" id.
        synchronized(this) {
            for (Circle c : CircleManager.getInstance().getAllCircleList()) {
                if (c.getId() == id) {
                    return c;
                }
            }
            return null;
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
     * transformation.
     */
    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public byte getTypeActionCircleHandling() {
        return typeActionCircleHandling;
    }

    public void setTypeActionCircleHandling(byte typeActionCircleHandling) {
        this.typeActionCircleHandling = typeActionCircleHandling;
    }

    public boolean isEditCircle() {
        return typeActionCircleHandling == EDIT_CONTENT;
    }

    public boolean isHandlingCircle() {
        return typeActionCircleHandling == HANDLING;
    }

    /**
     * Multiplies the running circle scale by each pinch step and clamps it. Example: 1.0 with two
     * steps of 1.2 gives 1.44, which stays if the maximum is 2; a value below 0.1 is raised to
     * 0.1.
     */
    private class CircleScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            handlingCircleScale *= scaleGestureDetector.getScaleFactor();
            handlingCircleScale = Math.max(minCircleScaleFactor, Math.min(handlingCircleScale, maxCircleScaleFactor));
            return true;
        }
    }

    /**
     * onScaleBegin switches mode to ZOOM, so the move branch of onTouchImage stops dragging while
     * two fingers pinch.
     */
    private class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The step is clamped so the matrix lands exactly on the zoom limit. Example: scale
            // 5.5 times 1.2 gives 6.6, above the maximum of 6, so currentScreenScale becomes 6 and
            // the step becomes 6 / 5.5, about 1.09.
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

            // While the scaled image is no larger than the view on one axis, it scales about the
            // view centre to stay centred; only once it overflows both axes does it follow the
            // pinch focus.
            if (origWidth * currentScreenScale <= viewWidth || origHeight * currentScreenScale <= viewHeight) {
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            // Circles are rebuilt from the new image origin and the absolute zoom, not adjusted
            // step by step, so clamping earlier steps leaves no drift.
            matrix.getValues(matrixValues);
            float origMapX = matrixValues[Matrix.MTRANS_X];
            float origMapY = matrixValues[Matrix.MTRANS_Y];
            synchronized (CirclesViewVisualize.this) {
                for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                    circle.getShape().reposition(origMapX, origMapY, currentScreenScale);
                    circle.getShape().setPostScale(currentScreenScale);
                }
            }
            // Clamping runs after the circles are placed, because fixTrans shifts matrix and
            // circles together by the same correction.
            fixTrans();
            return true;
        }
    }

    protected GestureDetectorCompat gestureDetector;
    protected CircleLoopThreadVisualize circleLoopThread;
    protected SurfaceHolder surfaceHolder;
    protected Context context;

    public CirclesViewVisualize(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Detectors and the draw thread are created before the holder callback is registered;
        // constructImage then allocates the matrices that the image detector's listener and onDraw
        // use.
        circleScaleDetector = new ScaleGestureDetector(this.getContext(),new CircleScaleListener());
        gestureDetector = new GestureDetectorCompat(this.getContext(), new MyGestureListener());
        // This thread is never started; surfaceCreated always replaces it with a fresh instance
        // before calling start.
        circleLoopThread = new CircleLoopThreadVisualize(this);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        constructImage(context);
        setFocusable(true);
    }

    /**
     * Reuses the surface teardown: stops and joins the loop thread, then recycles the bitmap.
     */
    public void pause() {
        this.surfaceDestroyed(this.getHolder());
    }

    /**
     * Hides every point first, so only the circle held in circleHighlight stays emphasised.
     */
    public void highlightPoint() {
        hideAllPoints();
        CircleManager.getInstance().highlightPoint(circleHighlight);
    }

    /**
     * Clears both highlight fields, then restores each point type according to its toggle rather
     * than showing all.
     */
    public void removeHighlightPoint() {
        CircleManager.getInstance().removeHighlightPoint(circleHighlight);
        circleHighlight = null;
        idCircleHighlight = -1;
        loadAudioCircleByState();
        loadTextCircleByState();
    }

    public void showPointsText() {
        showPoints(Point.TEXT);
    }

    public void  hidePointsText() {
        hidePoints(Point.TEXT);
    }

    public void  showPointsAudio() {
        showPoints(Point.AUDIO);
    }

    public void  hidePointsAudio() {
        hidePoints(Point.AUDIO);
    }

    /**
     * Point.ALL is passed to select every point type in a single call.
     */
    public void  showAllPoints() {
        showPoints(Point.ALL);
    }

    public void  hideAllPoints() {
        hidePoints(Point.ALL);
    }

    /**
     * Visibility is applied per type by CircleManager; Point.ALL selects every type in a single
     * call.
     */
    private void showPoints(byte type) {
        CircleManager.getInstance().setVisibleCircle(true, type);
    }

    private void hidePoints(byte type) {
        CircleManager.getInstance().setVisibleCircle(false, type);
    }

    /**
     * Allocates matrix, prevMatrix and the nine-value array; this must run before any gesture,
     * draw or fit, which all read them.
     */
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
     * Permite ajustar los puntos a la vista de sus tamaños originales
     * @param project - proyecto con tamaño original de la vista
     */
    protected void adapterCircleToView(Project project) {
        // Final copy so the background save thread can reach the project.
        final Project finalProject = project;
        // Ratio between the current fitted image size and the screen size stored with the project
        // when its points were made. Example: points placed on a 1000-wide image now fitted to 500
        // give 0.5. The larger of the two ratios scales both axes.
        float scaleSuperiorHeight = origHeight / project.getScreenHeight();
        float scaleSuperiorWidth = origWidth / project.getScreenWidth();
        matrix.getValues(matrixValues);
        float scaleSup = Math.max(scaleSuperiorHeight, scaleSuperiorWidth);
        float origMapX = matrixValues[Matrix.MTRANS_X];
        float origMapY = matrixValues[Matrix.MTRANS_Y];
        // When the ratio is not 1, the project's stored size becomes the current fitted size; once
        // saved, the next run sees a ratio of 1 and does not rescale the points again.
        if(scaleSup != 1) {
            project.setScreenHeight(origHeight);
        }
        if(scaleSup != 1) {
            project.setScreenWidth(origWidth);
        }

        // Each circle gets its offset from the image origin and its radius scaled, then is placed
        // from the matrix translation at the current zoom.
        for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
            circle.getShape().fixOriginDistance(scaleSup, scaleSup);
            circle.getShape().fixRadius(scaleSup, scaleSup);
            circle.getShape().reposition(origMapX, origMapY, currentScreenScale);
            circle.getShape().setPostScale(currentScreenScale);
        }

        fixTrans();

        // guardamos los puntos actualizados con los nuevos screen positions
        new Thread() {
            @Override
            public void run() {
                synchronized(CirclesViewVisualize.this) {
                    for (Circle c : CircleManager.getInstance().getAllCircleList()) {
                        Point point = new Point();
                        point.setFieldsByShape(c.getShape());
                        point.setId(c.getId());
                        point.setType(c.getType());
                        PointDB.getInstance(context).edit(point);
                    }
                }
                ProjectDB.getInstance(context).edit(finalProject);
            }
        }.start();
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions, from which a sample size for the
     * current view size is chosen; the second decodes the pixels. The view must already be
     * measured for the sample size to match it.
     */
    public void setImageProjectToBitmap(String image) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // primera pasada para solo obtener los limites, para efectos de la compresion
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, bmpFactoryOptions);
        bmpFactoryOptions.inSampleSize = ImageLoaderAdapter.calculateInSampleSize(
                bmpFactoryOptions, viewWidth, viewHeight);
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inPurgeable = true;
        bitmap = BitmapFactory.decodeFile(image, bmpFactoryOptions);
    }

    /**
     * Toma la imagen del drawable y aplica el algoritmo de compresion necesario
     * para que la imagen quede del tamaño adecuado
     *
     * @param zoomFactor - factor de acercamiento
     */
    public void setDrawableToBitmap(float zoomFactor ) {
        // Sample size comes from how many times the resource exceeds the view, divided by
        // zoomFactor, and applies only when both ratios exceed 1. Example: a 2000x1000 resource, a
        // 500x500 view and zoom 2 give width 4 / 2 = 2 and height 2 / 2 = 1, so nothing is
        // subsampled.
        int destHeight = viewHeight, destWidth = viewWidth;
        // get proportions
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.abc_ab_transparent_dark_holo, bmpFactoryOptions);
        int heightRatio = (int) (Math.ceil(bmpFactoryOptions.outHeight / (float) destHeight) / zoomFactor);
        int widthRatio = (int) (Math.ceil(bmpFactoryOptions.outWidth / (float) destWidth) / zoomFactor);
        // find the best scaling factor for the desired dimensions
        if (heightRatio > 1 && widthRatio > 1) {
            if (heightRatio > widthRatio) {
                bmpFactoryOptions.inSampleSize = heightRatio;
            } else {
                bmpFactoryOptions.inSampleSize = widthRatio;
            }
        }
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inPurgeable = true;
        bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.abc_ab_transparent_dark_holo, bmpFactoryOptions);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(canvas == null || matrix == null)
            return;
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, null);
        synchronized(this) { // nos aseguramos de que nadie más tiene acceso a esta lista mientras haya un recorrido,
            // evitamos el acceso concurrente y excepciones de concurrencia
            for (Object obj : CircleManager.getInstance().getVisibleCircleList().toArray()) {
                ((Circle) obj).draw(canvas);
            }
        }
    }

    /**
     * The scale detector sees the event first, so a pinch can set ZOOM before the move branch
     * checks for DRAG.
     */
    private void onTouchImage(MotionEvent event) {
        imageScaleDetector.onTouchEvent(event);
        PointF currentPoint = new PointF(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(currentPoint);
                startPoint.set(lastPoint);
                mode = DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                ((VisualizeActivity) context).touchMove();
                if (mode == DRAG) {
                    // Movement since the last event, zeroed on any axis where the zoomed image
                    // fits inside the view. Example: view width 1000 with the image at 800 gives
                    // 0; at 1500 the delta passes through and fixTrans clamps it afterwards.
                    float deltaX = currentPoint.x - lastPoint.x;
                    float deltaY = currentPoint.y - lastPoint.y;
                    float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * currentScreenScale);
                    float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * currentScreenScale);
                    matrix.postTranslate(fixTransX, fixTransY);
                    totalFixTransX += fixTransX;
                    totalFixTransY += fixTransY;
                    synchronized(this) {
                        for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                            circle.getShape().posTranslate(fixTransX, fixTransY);
                        }
                    }
                    fixTrans();
                    // lastPoint only advances while dragging, so a pinch does not produce a jump
                    // when dragging resumes.
                    lastPoint.set(currentPoint.x, currentPoint.y);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    mode = NONE;
                }
                // redondear a entero
                int xDiff = (int)Math.abs(currentPoint.x - startPoint.x);
                int yDiff = (int)Math.abs(currentPoint.y - startPoint.y);
                if (xDiff < CLICK && yDiff < CLICK) {
                    performClick();
                }
                break;
        }
    }

    /**
     * Determina si la imagen actual calza con los nuevos margenes
     * y la encaja en caso de ser necesario
     */
    void fixTrans() {
        // Reads the current translation and applies whatever correction getFixTrans returns for
        // each axis, moving every circle by the same amount. When both corrections are zero,
        // nothing changes.
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getFixTrans(transX, viewWidth, origWidth * currentScreenScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * currentScreenScale);
        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
            totalFixTransX += fixTransX;
            totalFixTransY += fixTransY;
            synchronized(this) {
                for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                    circle.getShape().posTranslate(fixTransX, fixTransY);
                }
            }
        }
    }

    /**
     * Uses the same bounds as getFixTrans but returns the translation plus the bound. Example:
     * view 1000, content 1500 and trans 120 give 120 + 0 = 120.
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
        if (trans < minTrans){
            return trans + minTrans;
        } else if (trans > maxTrans) {
            return trans + maxTrans;
        } else {
            return 0;
        }
    }

    /**
     * Returns the shift that brings trans into range: [0, view - content] when the image fits,
     * [view - content, 0] when it overflows. Example: view 1000, content 1500 gives [-500, 0];
     * trans 120 returns -120 and trans -600 returns 100. With content 800, trans -50 returns 50.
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
        if (trans < minTrans){
            return -trans + minTrans;
        } else if (trans > maxTrans) {
            return -trans + maxTrans;
        } else {
            return 0;
        }
    }

    /**
     * Allows drag on an axis only when the zoomed image is larger than the view there.
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * Nos permite refrescar la lista de puntos a partir de un cursor
     * @param pointsCursor - cursor con los puntos a mostrar
     */
    public void refreshCircleList(Cursor pointsCursor) {
        // Hides all points before the list is replaced. Setting createView lets positionMatrix fit
        // the image and adapt the circles, but only if the measured size changed since it last
        // ran.
        hideAllPoints();
        synchronized(this) { // evitamos el acceso concurrente y excepciones de concurrencia
            createView = true;
            // fillCircleList shows the points by the toggles and the highlight.
            fillCircleList(pointsCursor);
            // debemos posiconar la imagen dependiendo de los nuevos valores de tamaño
            // calculados
            this.positionMatrix();
        }
    }

    /**
     * Llena la lista de puntos y los posiciona utilizando la información contenida en el cursor
     * @param pointsCursor - cursor .
     */
    public void fillCircleList(Cursor pointsCursor) {
        // Hands the cursor to CircleManager and notifies the activity. Visibility then follows the
        // toggles, and the stored highlight id is looked up again; if that circle still exists,
        // everything else is hidden.
        CircleManager.getInstance(pointsCursor, context);
        ((VisualizeActivity) context).circlesLoaded();
        loadCirclesByState();
        circleHighlight = getCircleById(idCircleHighlight);
        if(circleHighlight != null) highlightPoint();
    }

    /**
     * Empty; size changes reach the image through onMeasure and positionMatrix instead.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without a project image, it decodes the bundled drawable with imageMaxScale as the zoom
        // factor and loads no circles. Otherwise it decodes the image file, loads the project's
        // points and positions the matrix.
        if (((VisualizeActivity) context).getImage() == null) {
            this.setDrawableToBitmap(imageMaxScale);
        } else {
            this.setImageProjectToBitmap(((VisualizeActivity) context).getImage().getUri());
           this.fillCircleList(PointDB.getInstance(context).getPointsCursor(((VisualizeActivity) context).getProject().getId()));
           this.positionMatrix();
        }

        // A thread starts only once, so each new surface gets a new loop thread.
        circleLoopThread = new CircleLoopThreadVisualize(this);
        circleLoopThread.setRunning(true);
        circleLoopThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // hay que parar el hilo
        circleLoopThread.setRunning(false);
        // Waiting for the loop thread to end before recycling means it cannot draw a recycled
        // bitmap. If the join is interrupted, the exception is swallowed and the bitmap is not
        // recycled.
        try {
            // el join se asegura de continuar con la ejecución luego de procesar lo demás
            circleLoopThread.join();
            bitmap.recycle();
        } catch (InterruptedException e) {}
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        touchPoint = false;
        gestureDetector.onTouchEvent(e);
        if(!touchPoint) {
            onTouchImage(e);
        }
        return true;
    }


    /**
     * Detecta si el toque cayó sobre algún circulo visible y avisa a la actividad
     * para cargar el contenido del punto, ya sea audio o texto
     *
     * @param event - capturamos el click sobre el circulo
     */
    private void detectTouchDownInCircle(MotionEvent event) {
        // Walks visible circles from last to first, so the circle drawn on top wins when several
        // contain the tap. The first hit stores the highlight, tells the activity by point type,
        // sets touchPoint and stops.
        synchronized(this.getHolder()) {
            // iteramos hacia atras, para mostrar los puntos superiores
            // arriba de los inferiores y no lo contrario
            for (int i = CircleManager.getInstance().getSizeVisibleCircles() - 1; i >= 0; i--) {
                Circle circle = CircleManager.getInstance().getCircle(i);
                if (circle.getShape().contains(event.getX(), event.getY())) {
                    circleHighlight = circle;
                    idCircleHighlight = circleHighlight.getId();
                    // presionamos en el punto para cargar su descripción
                    if (circle.getType() == Point.TEXT) {
                        ((VisualizeActivity) context).touchPointText(circle.getId(), circle.getLocation());
                    } else if(circle.getType() == Point.AUDIO) {
                        ((VisualizeActivity) context).touchPointAudio(circle.getId());
                    }
                    touchPoint = true;
                    break;
                } else {
                    touchPoint = false;
                }
            }
        }
    }

    /**
     * Actualiza los valores de la imagen y escala los circulos de acuerdo a los
     * valores actuales de la misma
     */
    public void updateCirclesAndImageScale() {
        // Same absolute repositioning as the zoom listener, from the current matrix translation
        // and zoom, but without clamping afterwards.
        matrix.getValues(matrixValues);
        float origMapX = matrixValues[Matrix.MTRANS_X];
        float origMapY = matrixValues[Matrix.MTRANS_Y];
        synchronized(this) {
            for (Circle circle : CircleManager.getInstance().getAllCircleList()) {
                circle.getShape().reposition(origMapX, origMapY, currentScreenScale);
                circle.getShape().setPostScale(currentScreenScale);
            }
        }
    }

    public  float getPrevMatchViewWidth() {
        return prevMatchViewWidth;
    }

    public void setPrevMatchViewWidth(float prevMatchViewWidth) {
        this.prevMatchViewWidth = prevMatchViewWidth;
    }

    public  float getPrevMatchViewHeight() {
        return prevMatchViewHeight;
    }

    public void setPrevMatchViewHeight(float prevMatchViewHeight) {
        this.prevMatchViewHeight = prevMatchViewHeight;
    }

    /**
     * Almacena el estado anterior del Bitmap antes de cambiar
     * el tamaño de la pantalla
     */
    private void savePreviousImageValues() {
        // Only snapshots a measured view with a matrix; it copies the matrix into prevMatrix
        // together with the fitted and view sizes.
        if (this.matrix != null && this.viewHeight != 0 && this.viewWidth != 0) {
            this.matrix.getValues(this.matrixValues);
            this.prevMatrix.setValues(this.matrixValues);
            this.prevMatchViewHeight = this.matchViewHeight;
            this.prevMatchViewWidth = this.matchViewWidth;
            this.prevViewHeight = this.viewHeight;
            this.prevViewWidth = this.viewWidth;
        }
    }

    public Matrix getPrevMatrix() {
        return prevMatrix;
    }

    public void setPrevMatrix(float[] matrixValues) {
        this.prevMatrix.setValues(matrixValues);
    }

    public void setPrevMatrix(Matrix prevMatrix) {
        this.prevMatrix = prevMatrix;
    }

    /**
     * Ajustamos el tamaño/posición de la imagen, precisamente a la vista del contenedor
     * esto resulta útil, obtener información de los puntos, etc.
     */
    private void fitImageToView() {
        // Fits the bitmap into the view keeping its aspect ratio. Example: 1000x500 in an 800x800
        // view gives scales 0.8 and 1.6, so 0.8 is used; the vertical slack is (800 - 400) / 2 =
        // 200, giving a fitted size of 800x400.
        if(this.matrix == null || this.prevMatrix == null || bitmap == null) return;

        int drawableWidth = bitmap.getWidth();
        int drawableHeight = bitmap.getHeight();
        float widthScale, heightScale;

        widthScale = (float) this.viewWidth / drawableWidth;
        heightScale = (float) this.viewHeight/ drawableHeight;

        float minScaleType = Math.min(widthScale, heightScale);
        float redundantYSpace = this.viewHeight - (minScaleType * drawableHeight);
        float redundantXSpace = this.viewWidth - (minScaleType * drawableWidth);
        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;

        // si diferentes del espacio sobrante vertical al ancho de la imágen, tendremos fondo
        // negro, por lo que hay que vaciarlo a nuestro favor
        this.origWidth = this.matchViewWidth = this.viewWidth - 2 * redundantXSpace;
        this.origHeight = this.matchViewHeight = this.viewHeight - 2 * redundantYSpace;

        // On the first fit, no previous sizes exist, so the current ones are saved to give
        // translateMatrixAfterRotate a reference.
        if (this.prevMatchViewWidth == 0 || this.prevMatchViewHeight == 0) {
            this.savePreviousImageValues();
        }

        // Starts from the previous transform and replaces only the scale with fitted size times
        // zoom; each axis's translation is recomputed next.
        this.prevMatrix.getValues(this.matrixValues);
        this.matrixValues[Matrix.MSCALE_X] = this.matchViewWidth / drawableWidth * this.currentScreenScale;
        this.matrixValues[Matrix.MSCALE_Y] = this.matchViewHeight / drawableHeight * this.currentScreenScale;

        float transX = this.matrixValues[Matrix.MTRANS_X];
        float transY = this.matrixValues[Matrix.MTRANS_Y];

        float prevActualWidth = this.prevMatchViewWidth * this.currentScreenScale;
        float actualWidth = this.getImageWidth();
        this.translateMatrixAfterRotate(Matrix.MTRANS_X, transX, prevActualWidth, actualWidth, this.prevViewWidth, this.viewWidth, drawableWidth);
        float prevActualHeight = this.prevMatchViewHeight * this.currentScreenScale;
        float actualHeight = this.getImageHeight();
        this.translateMatrixAfterRotate(Matrix.MTRANS_Y, transY, prevActualHeight, actualHeight, this.prevViewHeight, this.viewHeight, drawableHeight);

        this.matrix.setValues(this.matrixValues);
    }

    /**
     * Three cases per axis: an image smaller than the view is centred; a positive translation
     * centres the overflow; otherwise the fraction of the image at the old view centre is kept at
     * the new centre. Example: prev view 800, prev image 1600 and trans -400 give (400 + 400) /
     * 1600 = 0.5, so a 2000 image in a 1000 view gets -(1000 - 500) = -500.
     */
    private void translateMatrixAfterRotate(int axis, float trans, float prevImageSize, float imageSize, int prevViewSize, int viewSize, int drawableSize) {
        if (imageSize < viewSize) {
            this.matrixValues[axis] = (viewSize - (drawableSize * this.matrixValues[Matrix.MSCALE_X])) * 0.5F;
        } else if (trans > 0) {
            this.matrixValues[axis] = -((imageSize - viewSize) * 0.5F);
        } else {
            float percentage = (Math.abs(trans) + (0.5f * prevViewSize)) / prevImageSize;
            this.matrixValues[axis] = -((percentage * imageSize) - (viewSize * 0.5F));
        }
    }

    private float getImageWidth() {
        return this.matchViewWidth * this.currentScreenScale;
    }

    private float getImageHeight() {
        return this.matchViewHeight * this.currentScreenScale;
    }

    /**
     * Radii come from integer quarters and eighths of the smaller side. Example: 1080x1920 gives
     * maxRadius 270 and fixedRadius 135, so the circle scale maximum becomes 2. cPosX and cPosY
     * hold the view centre.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // valores relacionados linealmente con la parte reducida de la imagen
        maxRadius = Math.min(viewWidth / 4, viewHeight / 4); // radio máximo en acercamiento
        fixedRadius = Math.min(viewWidth / 8, viewHeight / 8); // punto de referencia
        maxCircleScaleFactor = maxRadius / fixedRadius;
        cPosX = viewWidth / 2;
        cPosY = viewHeight / 2;
    }

    /**
     * Acts only when the measured size differs from the last recorded one and is non-zero. At zoom
     * 1 it fits and centres the bitmap from scratch; otherwise, while createView is set, it refits
     * through fitImageToView. Circles are then adapted to the project's stored size and the result
     * is clamped.
     */
    private void positionMatrix() {
        if ((oldMeasuredWidth != viewWidth || oldMeasuredHeight != viewHeight)
                && viewWidth != 0 && viewHeight != 0) {
            oldMeasuredHeight = viewHeight;
            oldMeasuredWidth = viewWidth;
            if(currentScreenScale == 1) {
                // The new size is already recorded here, so returning without a bitmap also makes
                // a later call at the same size skip the fit.
                if(bitmap == null) return;

                // definimos el tamaño original de la imagen, ya sea con posterioridad de
                // haber cargado la imagen o no
                float scale;
                float redundantXSpace, redundantYSpace;
                int drawableWidth = bitmap.getWidth();
                int drawableHeight = bitmap.getHeight();

                // Scale image for view
                // El factor de escala sera el menor valor, para mantener el aspect ratio
                float scaleX = (float) viewWidth / (float) drawableWidth;
                float scaleY = (float) viewHeight / (float) drawableHeight;
                scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);
                // El objeto es diseñado para ser centrado en el espacio
                redundantYSpace = viewHeight - (scale * (float) drawableHeight);
                redundantXSpace = viewWidth - (scale * (float) drawableWidth);
                redundantYSpace /= (float) 2;
                redundantXSpace /= (float) 2;
                matrix.postTranslate(redundantXSpace, redundantYSpace);
                origWidth = viewWidth - (2 * redundantXSpace);
                origHeight = viewHeight - (2 * redundantYSpace);
            } else if(createView){
                this.fitImageToView();
            }
            // si tenemos proyecto, estamos en vista del punto/proyecto, por lo que los puntos
            // deben ser acorde a los tamaños definidos durante su creación al compararlos con
            // los tamaños actuales
            Project project = ((VisualizeActivity) context).getProject();
            if(project != null && createView) {
                this.adapterCircleToView(project);
            }
            createView = false;
            this.fixTrans();
        }
    }

    /**
     * Applies both toggles, so each point type ends up shown or hidden according to its own flag.
     */
    private void loadCirclesByState() {
        loadAudioCircleByState();
        loadTextCircleByState();
    }

    /**
     * implementamos la escucha de gestos
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            detectTouchDownInCircle(e);
            if(!touchPoint) {
                ((VisualizeActivity) context).touchDown();
            }
            return true;
        }
    }

}
