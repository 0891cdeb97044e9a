/*
 * Represents a marker on the canvas: a Shape giving its place and size, a bitmap drawn into that
 * shape's rect, a state, and the type of media it carries. An id of 0 means no point row exists
 * yet. Each circleToPoint helper starts a thread that first writes the circle to PointDB so the
 * point id exists. It then links the audio or text row to that id and saves it, and finally
 * updates the circle or the CirclesView handling state.
 */
package com.pridazo.pointfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.MediaScannerConnection;

public class Circle {
	
	/**
	 * State values: SHOW for a highlighted circle, STATIC for a normal one. Types are Point's
	 * AUDIO, TEXT and NONE (see hasType).
	 */
	public static final byte SHOW = 1;
	public static final byte STATIC = 2;
	
	private int id;
	private BitmapPoint bmpPoint;
	private Shape shape;
	/**
	 * New circles start STATIC and with no type, until a point is saved with audio or text.
	 */
	private byte state=STATIC,type=Point.NONE;
	
	public Circle() {
		this.id=0;
	}
	
	public Circle(Shape shape, BitmapPoint bp) {
		
		this.shape = shape;
		this.bmpPoint = bp;
	}
	/**
	 * 
	 * @return false se o circulo não tem tipo definido
	 */
	public boolean hasType(){
		return type!=Point.NONE;
	}
	public BitmapPoint getBmpPoint() {
		return bmpPoint;
	}
	public void setBmpPoint(BitmapPoint bmpPoint) {
		this.bmpPoint = bmpPoint;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Shape getShape() {
		return shape;
	}
	public void setShape(Shape shape) {
		this.shape = shape;	
	}
	public byte getState() {
		return state;
	}
	public void setState(byte state) {
		 this.state = state;
	}
	public void draw(Canvas canvas){
		// A null source rect draws the whole bitmap scaled into the shape's rect; the filter flag
		// smooths that scaling.
		canvas.drawBitmap(bmpPoint.getBitmap(), null, shape.getRect(), new Paint(Paint.FILTER_BITMAP_FLAG));
	}
	public boolean isColliding(Shape shape2){
		return shape.contains(shape2);
	}
	
	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
	
	/**
	 * Both constructors leave id at 0, and the circleToPoint helpers replace it with the saved
	 * point id.
	 */
	public static boolean isNew(Circle circle){
		return circle.getId()==0;
	}

	/**
	 * Writes only position, id and type back to an existing point, so the circle must already have
	 * been saved.
	 */
	public static void circleToPoint(final Circle circle,final CirclesView circlesView,final Context context){
			new Thread(){
				public void run() {
					Point point;
					//edita no bd
					point=new Point();
					point.setFieldsByShape(circle.getShape());
					point.setId(circle.getId());
					point.setType(circle.getType());
					
					circlesView.setHandlingCircle(null);
					circlesView.setHandling(false);
					circlesView.setHandling(false);
					
					PointDB.getInstance(context).edit(point);
		
				};
			}.start();
	}
	public static void circleToPoint(final int idProject,final Circle circle,final Audio audio,final String uri,final Context context){
		new Thread(){
			public void run() {			
				// Asks the media scanner to index the source file at uri before it is copied.
				MediaScannerConnection.scanFile(context,new String[] { uri }, null, null);
				Point point;
				//edita no bd
				point=new Point();
		    	point.setFieldsByShape(circle.getShape());
		    	point.setType(Point.AUDIO);
		    	point.setId_projeto(idProject);
		    			    
		    	int idPoint;
		    	// A saved circle updates its point; a new one inserts it and takes the returned
		    	// row id.
		    	if(!Circle.isNew(circle)){
		    		point.setId(circle.getId());
		    		PointDB.getInstance(context).edit(point);
		    		idPoint=point.getId();
		    	}else{
		    		idPoint=(int) PointDB.getInstance(context).save(point);
		    	}
		    	audio.setIdPoint(idPoint);
		    	// The audio row stores the path of the private copy, not the source uri.
		    	audio.setUri(Audio.getCopyToInternal(uri, context));//copio para o memoria do aplicativo
		    	AudioDB.getInstance(context).save(context,audio);
		    	circle.setId(idPoint);
		    	circle.setType(Point.AUDIO);
		    	// context must be an EditPointActivity, otherwise this cast throws.
		    	GeneralUseActivity.resetOrientationActivity((EditPointActivity)context);
			};
		}.start();
	}
	
	/**
	 * Text variant: same order as the audio one, with the point marked TEXT and the text row
	 * saved after it.
	 */
	public static void circleToPoint(final int idProject,final Circle circle,final CirclesView circlesView,final Text text,final String content,final Context context){
		new Thread(){
			public void run() {
				Point point;
				//edita no bd
				point=new Point();
		    	point.setFieldsByShape(circle.getShape());
		    	point.setType(Point.TEXT);
		    	point.setId_projeto(idProject);
		    				    
		    	int idPoint;
		    	if(!Circle.isNew(circle)){//já tem um id de um ponto
		    		point.setId(circle.getId());
		    		PointDB.getInstance(context).edit(point);
		    		idPoint=point.getId();
		    	}else{//insere o novo ponto
		    		idPoint=(int) PointDB.getInstance(context).save(point);
		    	}
		    	text.setIdPoint(idPoint);
		    	text.setContent(content);
		    	TextDB.getInstance(context).save(context, text);
		    	circle.setId(idPoint);
		    	circle.setType(Point.TEXT);
		    	circlesView.cleanCirclesInUse();
			};
		}.start();
	}
	public static void circleToPoint(final Point point,final Circle circle,final CirclesView circlesView,final Audio audio,final String uri,final Context context){
		new Thread(){
			public void run() {			
				// Variant for a point already loaded: the point is edited in place and keeps its
				// id and project.
				MediaScannerConnection.scanFile(context,new String[] { uri }, null, null);
				point.setFieldsByShape(circle.getShape());
		    	point.setType(Point.AUDIO);
		    	PointDB.getInstance(context).edit(point);
		    	audio.setIdPoint(point.getId());
		    	audio.setUri(Audio.getCopyToInternal(uri, context));//copio para o memoria do aplicativo
		    	AudioDB.getInstance(context).save(context,audio);
		    	circlesView.setHandlingCircle(null);
		    	circlesView.setTypeActionCircleHandling(CirclesView.NONE_ACTION);
			};
		}.start();
	}
	public static void circleToPoint(final Point point,final Circle circle,final CirclesView circlesView,final Text text,final String content,final Context context){
		new Thread(){
			public void run() {
		    	point.setFieldsByShape(circle.getShape());
		    	point.setType(Point.TEXT);
		    	PointDB.getInstance(context).edit(point);
		    	text.setIdPoint(point.getId());
		    	text.setContent(content);
		    	TextDB.getInstance(context).save(context, text);
		    	circlesView.setHandlingCircle(null);
		    	// Clears the handled circle and its action once the text row is saved, still on
		    	// this background thread.
		    	circlesView.setTypeActionCircleHandling(CirclesView.NONE_ACTION);
			};
		}.start();
	}

	public PointF getLocation() {
		return new PointF(shape.getX(),shape.getY());
	}



}
