/*
 * Models a circular hit area centred at x,y whose effective radius is fixedRadius times
 * scaleFactor times screenScale. An integer Rect bounding box is kept in step through refreshRect
 * whenever position or radius changes. Offsets from an origin (originDistanceX/Y) are taken
 * relative to the screen scale at which the shape was placed (bornScreenScale), so reposition and
 * setPostScale can rescale both position and size when the view zooms. The three-argument
 * constructor leaves bornScreenScale at zero, so setBornScreenScale must run before reposition,
 * setPostScale or getScaleForCurrent.
 */
package com.pridazo.pointfree;

import android.graphics.Rect;

public class Shape {
	private float x,y,radius,scaleFactor, screenScale, originDistanceX, originDistanceY, bornScreenScale, fixedRadius;

	private Rect rect;
	
	public Shape( float x, float y, float radius ){
		scaleFactor = screenScale = 1;
		this.x = x;
		this.y = y;
		this.fixedRadius = radius;
		this.radius = radius * scaleFactor;
		// Casting truncates toward zero, so x=10.7 with radius 5 gives left 5 and right 15.
		rect = new Rect((int)(x - this.radius), (int)(y - this.radius), (int)(x + this.radius), (int)(y + this.radius));
	}

    public Shape( float x, float y, float radius, float screenScale, float scaleFactor, float bornScreenScale, float originDistanceX, float originDistanceY){
        this.x = x;
        this.y = y;
        this.screenScale = screenScale;
        this.scaleFactor = scaleFactor;
        this.bornScreenScale = bornScreenScale;
        this.originDistanceX = originDistanceX;
        this.originDistanceY = originDistanceY;
        this.fixedRadius = radius;
        // Only scaleFactor is applied here; screenScale takes effect at the next setRadius().
        this.radius = radius * scaleFactor;
        rect = new Rect((int)(x - this.radius), (int)(y - this.radius), (int)(x + this.radius), (int)(y + this.radius));
    }

    public void reposition(float newOriginX, float newOriginY, float newScreenScale){
        // Example: origin (100,50), distances (20,10), newScreenScale 2 and bornScreenScale 1 give
        // x=140, y=70.
        this.x=newOriginX + (originDistanceX * (newScreenScale / bornScreenScale));
        this.y=newOriginY + (originDistanceY * (newScreenScale / bornScreenScale));
        refreshRect();
    }

    private void refreshRect() {
        rect.set((int)(x - radius), (int)(y - radius), (int)(x + radius), (int)(y + radius));
    }

    public void setBornScreenScale(float newScreenScale){
        this.bornScreenScale = newScreenScale;
    }
    public float getBornScreenScale(){return bornScreenScale;}

    public void setOriginDistance(float originX, float originY){
        // Absolute values are stored, so reposition always adds both distances to the new origin.
        originDistanceX=Math.abs(originX-x);
        originDistanceY=Math.abs(originY-y);
    }

    public void fixOriginDistance(float bmapWidthFactor, float bmapHeightFactor){
        originDistanceX = originDistanceX * bmapWidthFactor;
        originDistanceY = originDistanceY * bmapHeightFactor;
    }
    public void fixRadius(float bmapWidthFactor, float bmapHeightFactor){
        // The smaller factor keeps the circle within both axes; factors 0.5 and 0.8 turn radius 10
        // into 5.
        fixedRadius = fixedRadius * Math.min(bmapWidthFactor, bmapHeightFactor);
    }

    public float getScreenScale(){return screenScale;}

    public void setScreenScale(float newScreenScale){this.screenScale=newScreenScale;}

	public void setFixedRadius(float fixedRadius){
        this.fixedRadius=fixedRadius;
    }
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        setRadius();
    }

    public float getRadius(){
        return radius;
    }

	public void setPostScale(float newScreenScale){
		// screenScale becomes relative to the placement scale: born 2 and new 3 give 1.5, and with
		// fixedRadius 10 and scaleFactor 2 the radius becomes 30.
		screenScale=newScreenScale/bornScreenScale;
        setRadius();
	}

    private void setRadius(){
        this.radius=fixedRadius * scaleFactor * screenScale;
        refreshRect();
    }
    public void setXY(float newX, float newY){
        this.x=newX;
        this.y=newY;
        refreshRect();
    }

	public void posTranslate(float distanceX, float distanceY){
		x+=distanceX;
		y+=distanceY;
        refreshRect();
	}

	public boolean contains(float tX, float tY){
		double hipo= Math.sqrt(Math.pow(tX - getX(), 2) + Math.pow(tY - getY(), 2));
		// A point on the boundary counts as inside: radius 5 at (0,0) contains (3,4), which is
		// exactly 5 away.
		return getRadius() >= hipo;
	}

	public boolean contains( Shape shape ){
        double hipo= Math.sqrt(Math.pow(shape.getX() - getX(), 2) + Math.pow(shape.getY() - getY(), 2));
        // True when the two circles touch or overlap, not only when one encloses the other.
        return hipo <= getRadius() + shape.getRadius();
	}
	
	public float getX() {
		return x;
	}
	public void setX(float x) {
		this.x = x;
        refreshRect();
	}
	public float getY() {
		return y;
	}
	public Rect getRect() { return this.rect; }
	public void setY(float y) {
		this.y = y;
        refreshRect();
	}

	/**
	 * Sets the effective radius directly without changing fixedRadius, so the next setScaleFactor
	 * or setPostScale recomputes and replaces it.
	 */
	public void setRadius(float radius) {
		this.radius = radius;
        refreshRect();
	}
	
	public float getScaleFactor() {
		return scaleFactor;
	}
    public float getScaleForCurrent(float currentScale){
        // Scale factor adjusted to currentScale relative to the placement scale, e.g. 2 × (3 / 2)
        // = 3.
        return scaleFactor * (currentScale/bornScreenScale);
    }

    public float getFixedRadius() {
        return fixedRadius;
    }

    public float getOriginDistanceX() {
        return originDistanceX;
    }
    public void setOriginDistanceX(float originDistanceX) {
        this.originDistanceX = originDistanceX;
    }

    public float getOriginDistanceY() {
        return originDistanceY;
    }
    public void setOriginDistanceY(float originDistanceY) {
        this.originDistanceY = originDistanceY;
    }

}
