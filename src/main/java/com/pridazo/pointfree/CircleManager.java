package com.pridazo.pointfree;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Singleton that holds every circle of the loaded project, the subset currently visible, and a
 * count of points per type.
 */
public class CircleManager{
	
	private List<Circle> visibleCircleList = new ArrayList<Circle>();
	private List<Circle> allCircleList = new ArrayList<Circle>();
	//idem SparseIntArray
	private HashMap<Byte,Integer> pointsByType = new HashMap<Byte, Integer>(); 
	private Set<Byte> typesVisibleCircleList = new TreeSet<Byte>();
	private Cursor pointCursor = null;
	private Context context = null;
	private int numberOfPoints;
	private static CircleManager instance = null;
	private static boolean loaded=false;
	
	/**
	 * Construtor
	 * Carregar os pontos do projecto
	 */
	private CircleManager(Cursor pointCursor,Context context){
		this.pointCursor=pointCursor;
		this.context=context;
		loadCircles();
	}
	
	private CircleManager(){
		//fecho à entrada, obrigatoriedade de ter de ser carregado antes de ser utilizado 
	}
	
	/**
	 * The cursor and context are used only when no instance exists yet. If the no-argument
	 * getInstance ran first, this returns that empty instance, leaves loaded false and never reads
	 * the cursor.
	 */
	public static CircleManager getInstance(Cursor pointCursor,Context context){
		if(instance==null){
			instance = new CircleManager(pointCursor,context);
			loaded=true;
		}		
	    return instance;
	}
	
	public static CircleManager getInstance(){
		if(instance==null){
			instance = new CircleManager();
		}		
	    return instance;
	}
	
	/*
	 * limpar os circulos existentes
	 */
	public static void clearCircles(){
		if(instance!=null){
			instance.allCircleList.clear();
			instance.visibleCircleList.clear();
			instance=null;
			loaded=false;
		}
	}
	
	public static boolean getLoaded(){
		return loaded;
	}
	
	//Número de pontos de um projecto 
	public int getNumberOfPoints(){
		return numberOfPoints;
	}
	
	/**
	 * tamanho de circulos visiveis
	 * @return
	 */
	public int getSizeVisibleCircles(){
		return visibleCircleList.size();
	}
	public Circle getCircle(int position){
        return visibleCircleList.get(position);
    }
	
	/*
	 * recuperar circulos visiveis
	 */
	public List<Circle> getVisibleCircleList(){
		return visibleCircleList;
		
	}
	
	/*
	 * inserir a lista de circulos visiveis
	 */
	public void setVisibleCircleList(List<Circle> newList){
		// The old list is emptied before being replaced, so anyone still holding it sees it empty.
		synchronized (this) {
			if(newList!=null&&visibleCircleList!=newList){
				visibleCircleList.clear();
				visibleCircleList=null;
				visibleCircleList=newList;
			}
		}
		// This marks as visible every type found in allCircleList, not only the types in newList.
		detectType();
	}
	
	/*
	 * recuperar todos os circulos do projecto 
	 */
	public List<Circle> getAllCircleList(){
		return allCircleList;
	}
	
	/**
	 * guardar todos os circulos do projecto
	 * @param newList
	 */
	public void setAllCircleList(List<Circle> newList){
		synchronized (this) {
			// The old list is emptied before being replaced. numberOfPoints and pointsByType are
			// not recomputed.
			if(newList!=null&&allCircleList!=newList){
				allCircleList.clear();
				allCircleList=null;
				allCircleList=newList;
			}
		}
	}
	
	/*
	 * detetar e guardar os tipos existentes na lista de todos os circulos
	 */
	private void detectType(){
        synchronized (this) {
	        for (final Circle circle : allCircleList) {
	            typesVisibleCircleList.add(circle.getType());
	        }
		}
    }
	
	/**
	 * Um projecto esta vazio?
	 * 
	 * @return <code>true</code> se project tiver pontos <code>false</code> se não tiver pontos
	 */
	public boolean hasPoint() {
        return numberOfPoints > 0;
    }
	
	public boolean hasTypePoint(byte type) {
		return pointsByType.get(type)!=null;
	}
	
	 /**
     * indicar o ponto que esta em destaque
     * 
     * @param circle
     */
	public void highlightPoint(final Circle circle) {
		synchronized (this) {
			// State 1 selects the highlighted bitmap, so the bitmap is fetched again after the
			// state changes.
			circle.setState(Circle.SHOW);
			circle.setBmpPoint(FactoryBitmapPoint.getInstance().getBitmapPoint(context,circle.getType(),circle.getState()));
			visibleCircleList.add(circle);
		}
	}
	
	/**
     * Desativar o ponto que estava em destaque
     * 
     * @param circle
     */
	
	public void removeHighlightPoint(Circle circle) {
		synchronized (this) {
			circle.setState(Circle.STATIC);
			circle.setBmpPoint(FactoryBitmapPoint.getInstance().getBitmapPoint(context,circle.getType(),circle.getState()));
			// This empties the whole visible list, not just this circle.
			visibleCircleList.clear(); //TODO desta forma só funciona com HIGHLIGHT, se fosse visualizaçao numa listView então não ia funcionar.
		}
	}

   	/*
   	 * mostar ou ocultar pontos(criar a lista de circulos visiveis)
   	 */
    public boolean setVisibleCircle(boolean visibility,byte type){
        if(visibility){
            // A type that is already visible is skipped, so its circles are not added twice.
            if(!typesVisibleCircleList.contains(type)) {
                showCircles(type);
            }
        }else{
            hideCircles(type);
        } 
        // The result is always true.
        return true;
    }
    
    private void removeVisibleCircle(byte type){
	    // The type must already have a count, or unboxing the null throws. The last circle of a
	    // type removes both the count and the type's visibility.
	    if(pointsByType.get(type)==1){
	    	pointsByType.remove(type);
	    	typesVisibleCircleList.remove(type); //TODO testar
	    }else{
	    	Integer quantity = pointsByType.get(type);
	        quantity--;
	        pointsByType.put(type, quantity);
	    }
	}
       
	private void loadCircles(){
		// The cursor is closed in finally even if reading fails. An empty or null cursor leaves
		// zero points. Every circle starts with the normal (state 2) bitmap.
		numberOfPoints=0;
        try{
        	if (pointCursor!=null&&pointCursor.moveToFirst()){
	    		do{
	    			Point p = PointDB.getInstance(context).getPoint(pointCursor);
	    			Circle circle = new Circle(p.getShape(),
    						FactoryBitmapPoint.getInstance().getBitmapPoint(context, p.getType(), Circle.STATIC));
	    			circle.setId(p.getId());
	    			circle.setType(p.getType());
	    			allCircleList.add(circle);
	    			setNewTypeCircle(circle.getType());
	    			numberOfPoints++;
	    		}while(pointCursor.moveToNext());
	    	}
        }finally{
                if ( pointCursor != null ){
                        pointCursor.close();
                }
        }
	}
	
	/**
	 * Counts per type. For example, three audio points and one text point give {1=3, 2=1}.
	 */
	private void setNewTypeCircle(byte newtype){
       	Integer quantity = pointsByType.get(newtype);
	    if (quantity==null) {
	        pointsByType.put(newtype, 1);
	    }   
	    else {
            quantity++;
            pointsByType.put(newtype, quantity);
        }
	}
	
	/**
	 * The counts are rebuilt from all the circles, so hidden types keep theirs. The visible types
	 * set is left as it is.
	 */
	private  void updatePointByType(){
        pointsByType.clear();
		synchronized (this) {
        	for (final Circle circle : allCircleList) {
                        setNewTypeCircle(circle.getType());
            }
		}	
		
		
	}
	
    //mostrar os circulos de um tipo, ou todos quando o tipo for 127
	private void showCircles(byte type){
        // The loop runs backwards, so the matching circles are appended in reverse order. Type 127
        // takes out the circles already visible before appending every circle, so none is twice.
        if(type!=Point.ALL){
        	synchronized (this) {
	        	for(int i = allCircleList.size()-1;i>=0;i--){
	        		if(allCircleList.get(i).getType()==type){
	        			visibleCircleList.add(allCircleList.get(i));
	        		}
	        	}
			}
        }else{
        	synchronized (this) {
        		visibleCircleList.removeAll(allCircleList);
        		visibleCircleList.addAll(allCircleList);
			}
        }	
        typesVisibleCircleList.add(type);
    }
	
    //TODO testar quando tipo for diferente ALL sem ter sido iniciado o ALL.
	private void hideCircles(byte type){
        synchronized (this) {
        	if(type!=Point.ALL){
	        	// Walking from the end keeps the remaining indices valid after each remove(i).
	        	for(int i = visibleCircleList.size()-1;i>=0;i--){
	        		if(visibleCircleList.get(i).getType()==type){
	        			visibleCircleList.remove(i);
	        		}
	        	}
                typesVisibleCircleList.remove(type);
            }else{
                visibleCircleList.clear();
                typesVisibleCircleList.clear();
            }
        }      
    }
	
	/**
	 * This indexes allCircleList, while getCircle indexes the visible list.
	 */
	public Circle getCircleEdit(int position){
        return allCircleList.get(position);
    }
	
	public void addCircle(Circle circle){
		allCircleList.add(circle);
	}
	
	/**
	 * This updates the counts and the visible list but not allCircleList. addCircle does that
	 * separately.
	 */
	public void putIfTypeVisible(Circle circle){
		setNewTypeCircle(circle.getType());
		numberOfPoints++;
		if(typesVisibleCircleList.contains(circle.getType())){
			visibleCircleList.add(circle);
		}
	}
	
	public void removeCircle(Circle circle){
		allCircleList.remove(circle);
		// The count drops even if the circle was not in the list.
		numberOfPoints--;
		removeIfTypeVisible(circle);
	}
	
	private void removeIfTypeVisible(Circle circle){
		if(typesVisibleCircleList.contains(circle.getType())){
			visibleCircleList.remove(circle);
			removeVisibleCircle(circle.getType());
		}else if (visibleCircleList.contains(circle)) {
			visibleCircleList.remove(circle);
			//recalcular as quantidades por tipo a partir de todos os circulos
            updatePointByType();
        }
	}
	
	public int sizeAllCircleList(){
		return allCircleList.size();
	}
	
}
