/*
 * Persists a fixed-size record through RandomAccessFile: one type byte, SIZE_NAME chars and an int
 * size, 25 bytes in all. getElement maps the type byte to a new Persisted object; image and audio
 * objects get a new unique path that keeps the extension from name, plus size.
 */
package com.pridazo.pointfree;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Fragment implements Persisted {
	//types of fragments
	public static final byte PROJECT=0;
	public static final byte IMAGE=1;
	public static final byte AUDIO=2;
	public static final byte TEXT=3;
	public static final byte POINT=4;
	//constants
	public static final int SIZE_NAME=10;
	
	private byte type;
	private char name[]=new char[SIZE_NAME];
	private int size;
	
	public Fragment(){
	}
	public Fragment(byte type,char name[],int size){
		this.type=type;
		this.name=name;
		this.size=size;
	}
	public Fragment(byte type,int size){
		this(type, new char[SIZE_NAME],size);
	}
	
	@Override
	public boolean readData(RandomAccessFile raf) {
		try {
			type=raf.readByte();
			// A name passed to the constructor needs at least SIZE_NAME chars.
			for(int i=0;i<SIZE_NAME;i++)
				name[i]=raf.readChar();
			size=raf.readInt();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean writeData(RandomAccessFile raf) {
		try {
			raf.writeByte(type);
			// Only IOException is caught, so a name shorter than SIZE_NAME throws out of this
			// method instead of returning false.
			for(int i=0;i<SIZE_NAME;i++)
				raf.writeChar(name[i]);
			raf.writeInt(size);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public byte getType() {
		return type;
	}

	public int getSize() {
		return size;
	}
	
	public Persisted getElement(){
		Persisted element;
		switch(type){
			case PROJECT:
				element=new Project();
				break;
			case TEXT:
				element=new Text();
				break;
			case POINT:
				element=new Point();
				break;
			case IMAGE:
				element=new Image(Image.path()+Image.uniqueName()+Image.getExtension(new String(name)),size);
				break;
			case AUDIO:
				element=new Audio(Audio.path()+Audio.uniqueName()+Audio.getExtension(new String(name)),size);
				break;
			default:
				// Unknown type bytes give a plain Fragment.
				element=new Fragment();
		}
		return element;
	}
}
