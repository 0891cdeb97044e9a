/*
 * Holds one marked point of a project: its ids, a type flag byte, a position and radius, and the
 * screen and scale values needed to redraw it. getShape and setFieldsByShape convert to and from a
 * Shape, readData and writeData store the fields in a fixed order, and toFragment describes the
 * record's size.
 */
package com.pridazo.pointfree;

import java.io.IOException;
import java.io.RandomAccessFile;


public class Point implements Marshalable, Persisted{

	/**
	 * Type values are separate bits, AUDIO 1 and TEXT 2, and ALL sets the low seven bits (127).
	 */
	public static final byte NONE  = 0b00000000;
	public static final byte AUDIO = 0b00000001;
	public static final byte TEXT  = 0b00000010;
	public static final byte ALL   = 0b01111111;
	
	/**
	 * Byte counts of one record: 1 byte of type, two 4-byte ints and eight 4-byte floats.
	 */
	private static final int SIZE_BYTE  = (1);
	private static final int SIZE_IDS   = (2 * 4); 
	public  static final int SIZE_FLOAT = (8 * 4);
	
	/**
	 * 8 + 1 + 32 = 41 bytes, the size of one record as writeData produces it.
	 */
	public static final int SIZE_FIXO = SIZE_IDS + SIZE_BYTE + SIZE_FLOAT;
	
	/**
	 * These values and px, py and radius go into a Shape and come back from it, keeping where the
	 * point sits under the screen scaling.
	 */
	private float screenScale;
	private float scaleFactor;
	private float bornScreenScale;
	private float originDistanceX;
	private float originDistanceY;
	
	private int    id;
	private int    idProject;
	private byte   type;
	private float  px;
	private float  py;
	private float  radius;
	
	
	public Point(int id, int id_project, byte type, float px, float py, float screenScale, float scaleFactor, float bornScreenScale, float originDistanceX, float originDistanceY, float radius){
		this.id = id;
		this.idProject = id_project;
		this.type = type;
		this.px = px;
		this.py = py;
	    this.screenScale = screenScale;
	    this.scaleFactor = scaleFactor;
	    this.bornScreenScale = bornScreenScale;
	    this.originDistanceX = originDistanceX;
	    this.originDistanceY = originDistanceY;
	    this.radius = radius;
	}

	public Point(int id){
		this.id = id;
	}

	public Point(){
	}
	
	
	public Shape getShape(){
		// Constructor order is x, y, radius, then the three scale values and the two origin
		// distances.
		return new Shape(this.px, this.py, this.radius,this.screenScale,this.scaleFactor,this.bornScreenScale, this.originDistanceX, this.originDistanceY);	
	}
	
	public void setFieldsByShape(Shape shape){
		this.px = shape.getX();
		this.py = shape.getY();
		this.screenScale = shape.getScreenScale();
		this.scaleFactor = shape.getScaleFactor();
		this.bornScreenScale = shape.getBornScreenScale();
		this.originDistanceX = shape.getOriginDistanceX();
		this.originDistanceY = shape.getOriginDistanceY();
		// Radius is taken from getFixedRadius, not a scaled value, so the stored radius stays
		// independent of the current zoom.
		this.radius = shape.getFixedRadius(); 
	}

	public float getScreenScale() {
		return screenScale;
	}
	
	public void setScreenScale(float screenScale) {
		this.screenScale = screenScale;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public float getBornScreenScale() {
		return bornScreenScale;
	}

	public void setBornScreenScale(float bornScreenScale) {
		this.bornScreenScale = bornScreenScale;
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

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public byte getType() {
		return type;
	}
	
	public void setType(byte type) {
		this.type = type;
	}
	
	public int getIdProject() {
		return idProject;
	}
	
	public void setId_projeto(int id_projeto) {
		this.idProject = id_projeto;
	}
	 
	public float getPx() {
		return px;
	}
	
	public void setPx(float px) {
		this.px = px;
	}
	
	public float getPy() {
		return py;
	}
	
	public void setPy(float py) {
		this.py = py;
	}
	
	public float getRadius() {
		return radius;
	}
	
	public void setRadius(float radius) {
		this.radius = radius;
	}
	
	@Override
	public boolean readData(RandomAccessFile in) {
		// Fields are read in the same order writeData writes them (id, type, idProject, then eight
		// floats); changing one order without the other misreads every record.
		try {
			this.id = in.readInt();
			this.type = in.readByte();
			this.idProject = in.readInt();
			this.px = in.readFloat();
			this.py = in.readFloat();
			this.screenScale = in.readFloat();
			this.scaleFactor = in.readFloat();
			this.bornScreenScale = in.readFloat();
			this.originDistanceX = in.readFloat();
			this.originDistanceY = in.readFloat();
			this.radius = in.readFloat();
		} catch (IOException e) {e.printStackTrace(); return false;}
		return true;	
		
	}

	@Override
	public boolean writeData(RandomAccessFile out) {
		
		try {
			// RandomAccessFile writes ints and floats as 4 bytes big-endian and the type as 1
			// byte, giving the 41-byte record.
			out.writeInt(id);
			out.writeByte(type);
			out.writeInt(idProject);
			out.writeFloat(px);
			out.writeFloat(py);
			out.writeFloat(screenScale);
			out.writeFloat(scaleFactor);
			out.writeFloat(bornScreenScale);
			out.writeFloat(originDistanceX);
			out.writeFloat(originDistanceY);
			out.writeFloat(radius);
		} catch (IOException e) { e.printStackTrace(); return false; }
		return true;

	}

	
	@Override
	public Fragment toFragment() {
		// Equals SIZE_FIXO: 1 + 8 + 32 = 41 bytes.
		int size = SIZE_BYTE + SIZE_IDS + SIZE_FLOAT;
		// 4: fragment type of a point
		return new Fragment(Fragment.POINT, size);
	}

}
