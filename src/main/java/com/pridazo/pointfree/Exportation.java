package com.pridazo.pointfree;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Exportation {
	
	public static final String EXTENSION = ".pt";
	public static final String FOLDER_EXPORTATION = "exportation";
	
	
	private String name;
	private RandomAccessFile file;
	private Header header;
	private Context context;
	private int idProject;
	private Project project;
	private Cursor pointCursor;
	private final int constantProject = 2;
	private final int variableProject = 2;
	private boolean written = true;
	
	/**
	 * Construtor
	 * @param idProject
	 * @param context
	 */
	public Exportation(int idProject, Context context){
		this.context = context;
		this.idProject = idProject;
		this.pointCursor= PointDB.getInstance(context).getPointsCursor(idProject);
		// For example, 5 points give 5*2+2 = 12. The short cast wraps once the count passes 16382
		// points.
		header = new Header((short)((pointCursor.getCount()*2)+constantProject));
	}
	
	/**
	 * retornar nome da exportação
	 * 
	 * @return String com nome do ficheiro para envio.
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Reobter um ficheiro para leitura
	 * 
	 * @return une instancia de ficheiro definido por nome.
	 */
	public File getFile(){
		return new File(name);
	}
	
	/**
	 * Adicionar um elemento ao header, para ser escrito quando todos os elementos forem inseridos
	 * 
	 * @param marshalable
	 */
	public void addElement(Marshalable marshalable){
		header.addFragment(marshalable);
	}
	
	/**
	 * Exportar o projeto para um ficheiro.
	 * 
	 * @return
	 * 		<code>true</code> se o ficheiro foi escrito por inteiro.
	 */
	public boolean export(){
		try{
			project = ProjectDB.getInstance(context).getProject(idProject);
			getNameProject();
			file = new RandomAccessFile(name,"rw");
			try {
				// An earlier export of the same name leaves its bytes: they are dropped first.
				file.setLength(0);
				// The data is written after the space kept for the header. The header goes in
				// last, once every element has been added.
				file.seek(header.getSize());
				writeImage();
				writeProject();
				writePoint();
				writeResource();
				file.seek(0);
				written &= header.writeData(file);
			} finally {
				file.close();
			}
		}catch(IOException e){
			e.printStackTrace();
			written = false;
		}finally{
			// The cursor is closed after a run, so an instance can export only once.
			pointCursor.close();
		}
		return written;
	}
	
	private void writeProject(){
		written &= project.writeData(file);
		addElement(project);
	}
	
	private void writeImage(){
		Persisted image = ImageDB.getInstance(context).getImage(project.getIdImage());
		written &= image.writeData(file);
		addElement((Marshalable) image);
	}
	
	private void getNameProject(){
		verifyFolder();
		// The file name comes from the project name, so exporting a project with the same name
		// reuses the same file, which export empties first.
		name = new String(context.getExternalCacheDir()+File.separator+FOLDER_EXPORTATION+File.separator+project.getNameString()+EXTENSION);
	}
	
	/**
	 * Obter um ficheiro para um nome especifico.
	 * 
	 * @param context
	 * @param project
	 * Projecto para diferenciar o nome.
	 * 
	 * @return um ficheiro, uma instancia associda a um caminho e um nome apartir do projecto
	 */
	public static File getFileProject(Context context, Project project){
		return new File(context.getExternalCacheDir()+File.separator+FOLDER_EXPORTATION+File.separator+project.getNameString()+EXTENSION);
	}
	
	public static File getDirCacheExportation(Context context){
		return new File(context.getExternalCacheDir()+File.separator+FOLDER_EXPORTATION+File.separator);
	}
	
	/**
	 * Apagar um ficheiro.
	 * 
	 * @param name
	 * Nome do ficheiro a apagar.
	 */
	public static boolean delete(String name){
		File file = new File(name);
		return file.delete();
	}
	
	private void verifyFolder(){
		String name = context.getExternalCacheDir()+File.separator+FOLDER_EXPORTATION+File.separator;
		// mkdir creates only the last directory level, and its result is ignored.
		new File(name).mkdir();
	}
	
	private void writePoint(){
		Point point;
		if(pointCursor.getCount()!=0){
			if(pointCursor.moveToFirst()){
				// The column order must match getPointsCursor: column 0 is the point id and column
				// 2 is the type.
				point = new Point(pointCursor.getInt(0), pointCursor.getInt(1), (byte)pointCursor.getInt(2),
						pointCursor.getFloat(3),pointCursor.getFloat(4),pointCursor.getFloat(5),pointCursor.getFloat(6),
						pointCursor.getFloat(7),pointCursor.getFloat(8),pointCursor.getFloat(9),pointCursor.getFloat(10));
				written &= point.writeData(file);
				addElement(point);
				while(pointCursor.moveToNext()){
					point = new Point(pointCursor.getInt(0), pointCursor.getInt(1), (byte)pointCursor.getInt(2),
							pointCursor.getFloat(3),pointCursor.getFloat(4),pointCursor.getFloat(5),pointCursor.getFloat(6),
							pointCursor.getFloat(7),pointCursor.getFloat(8),pointCursor.getFloat(9),pointCursor.getFloat(10));
					written &= point.writeData(file);
					addElement(point);
				}
			}
		}
	}
	
	// tipo 1: audio, tipo 2: texto
	private void writeResource(){
		// Only types 1 and 2 write a resource; any other type writes nothing for that point.
		Persisted audio;
		Persisted text;
		byte type;
		if(pointCursor.getCount()!=0){
			if(pointCursor.moveToFirst()){
				type = (byte) pointCursor.getInt(2);
				if(type == Point.AUDIO){
					audio = AudioDB.getInstance(context).getAudioPoint(pointCursor.getInt(0));
					written &= audio.writeData(file);
					addElement((Marshalable) audio);
				}else if(type == Point.TEXT){
					text = TextDB.getInstance(context).getTextPoint(pointCursor.getInt(0));
					written &= text.writeData(file);
					addElement((Marshalable) text);
				}
				while(pointCursor.moveToNext()){
					type = (byte) pointCursor.getInt(2);
					if(type == Point.AUDIO){
						audio = AudioDB.getInstance(context).getAudioPoint(pointCursor.getInt(0));
						written &= audio.writeData(file);
						addElement((Marshalable) audio);
					}else if(type == Point.TEXT){
						text = TextDB.getInstance(context).getTextPoint(pointCursor.getInt(0));
						written &= text.writeData(file);
						addElement((Marshalable) text);
					}
				}
			}
		}
	}
}
