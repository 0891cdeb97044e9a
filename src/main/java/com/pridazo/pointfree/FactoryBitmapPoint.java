package com.pridazo.pointfree;

import android.content.Context;

import java.util.HashMap;

/**
 * Caches one BitmapPoint per type and state pair, shared by every circle that uses it.
 */
public class FactoryBitmapPoint {

	private HashMap<String,BitmapPoint> bitmaps = new HashMap<String,BitmapPoint>();
	private static FactoryBitmapPoint instance;

	/**
	 * construtor 
	 */
	private FactoryBitmapPoint(){
		//fecho à entrada
	}
	
	/*
	 * obtem instancia, ou se não existir cria uma
	 */
	public static FactoryBitmapPoint getInstance(){
		if(instance==null){
			instance = new FactoryBitmapPoint();
		}		
	    return instance;

	}
	
	/**
	 * Verificar a existencia do id do ponto * dentro do coutador de bitmaps
	 * Caso exista o id retorna a instancia associada
	 * Caso contrario cria um novo em memoria e faz a associação
	 */
	public BitmapPoint getBitmapPoint(Context context, byte type, byte state) {
		
		// The key joins the two decimal values, for example type 1 with state 2 gives "12".
		String id = new String(Byte.toString(type)+Byte.toString(state));
		BitmapPoint bPoint;
		if(!bitmaps.containsKey(id)){
			
			// A type or state without a case yields drawable id 0, and that result is cached too.
			int constant =getConstant(type,state);
			
			// The context is used only the first time a pair is built.
			bPoint= new BitmapPoint(constant,context);
			bitmaps.put(id, bPoint);
		}else{
			bPoint=bitmaps.get(id);
		}
		return bPoint;	
	}
	
	// tipo 1: audio, tipo 2: texto
	private int getConstant(byte type,byte state){
		int constant=0;
		switch(type){
		case Point.AUDIO:
			constant=getConstantByAudio(state);
			break;
		case Point.TEXT:
			constant=getConstantByText(state);
			break;
		}
		return constant;
	}
	
	// estado 1: em destaque, estado 2: normal
	private int getConstantByAudio(byte state){
		int constant=0;
		switch(state){
		case Circle.SHOW:
			constant=R.drawable.point_audio_handling;
			break;
		case Circle.STATIC:
			constant=R.drawable.point_audio;
			break;
		}
		return constant;	
	}
	
	private int getConstantByText(byte state){
		int constant=0;
		switch(state){
		case Circle.SHOW:
			constant=R.drawable.point_text_handling;
			break;
		case Circle.STATIC:
			constant=R.drawable.point_text;
			break;
		}
		return constant;
	}
	
}
