/*
 * Holds an audio recording tied to a point and moves its bytes between files: into the app's
 * private medias/audios folder, out to the external cache, and into or out of a media file opened
 * as a RandomAccessFile. For that media file, toFragment describes the record as a Fragment whose
 * size counts the two int fields plus the audio bytes. writeData then writes id, idPoint and the
 * raw bytes, and readData reads them back in the same order. Reading needs sizeVariable set first,
 * which the (name, sizeFragment) constructor does by subtracting the field size.
 */
package com.pridazo.pointfree;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Audio implements Marshalable, Persisted {
	public static final String FOLDER_AUDIO = "audio";
	/**
	 * Names kept in a fragment are cut to this many chars, which is also the length of the char
	 * array that toFragment hands to Fragment.
	 */
	private static final int SIZE_MAX_NAME = 10;
	/**
	 * Bytes taken by id and idPoint, two ints of 4 bytes each as written by writeInt, which come
	 * before the audio data in a record.
	 */
	private static final int SIZE_FIELD_INT = 8;
	private static final int SIZE_BUFFER = 1024;
	public static Context context;//set context quando uma chamada estática desta classe for feia
	public static final int CONSTANT_SIZE = 8;
	public int sizeVariable;// tamanho variável do audio
	private int id;
	private int idPoint;
	private String uri;

	public Audio(int id, int idPoint, String uri) {
		super();
		this.id = id;
		this.idPoint = idPoint;
		this.uri = uri;
	}
	/**
	 * Used when reading a record back: sizeFragment comes from the fragment header, so
	 * sizeVariable becomes the audio byte count, e.g. 2508 gives 2500.
	 */
	public Audio(String nome, int sizeFragment) {
		super();
		this.uri=nome;
		this.sizeVariable=sizeFragment-SIZE_FIELD_INT;
	}
	
	public Audio(int id, String uri) {
		super();
		this.id = id;
		this.uri = uri;
	}
	public Audio(int id) {
		super();
		this.id = id;
	}
	
	public Audio() {

	}
	public int getIdPoint() {
		return idPoint;
	}
	public void setIdPoint(int idPoint) {
		this.idPoint = idPoint;
	}
	
	public String getUri() {
		return uri;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	public static String path(Context context){
		return context.getFilesDir().getPath()+File.separator+"medias"+File.separator+"audios"+File.separator;
	}
	/**
	 * Relies on the static context field, which must have been set before this call;
	 * getCopyToInternal sets it itself.
	 */
	public static String path(){
		return context.getFilesDir().getPath()+File.separator+"medias"+File.separator+"audios"+File.separator;
	}
	/**
	 * Removes only the file at the audio's uri, not any database row; File.delete gives false when
	 * nothing was removed.
	 */
	public static boolean delete(Audio audio){
		File file=new File(audio.getUri());
		return file.delete();
	}
	
	/**
	 * Returns the last 10 chars of uri, or all of uri when it is shorter. For "abc", inicio is -7
	 * and becomes 7, and the loop then copies chars 0 to 2, giving "abc".
	 */
	public String getName(){
		int inicio=uri.length()-SIZE_MAX_NAME;
		StringBuffer strBuffer;
		String nomeAudio;
		if(inicio<0){
			inicio=Math.abs(inicio);
			strBuffer=new StringBuffer(SIZE_MAX_NAME);
			for(int i=inicio;i<SIZE_MAX_NAME;i++)
				strBuffer.append(uri.charAt(i-inicio));
			
			nomeAudio=strBuffer.toString();
		}else{
			nomeAudio=uri.substring(inicio);
		}
		return nomeAudio;
	}

	@Override
	public Fragment toFragment() {
		String name;
		name=this.getName();
		
		// Shorter names leave the trailing chars as '\0'; getName never returns more than 10
		// chars, so the name always fits.
		char[] persistedName = new char[SIZE_MAX_NAME];
		name.getChars(0,name.length(),persistedName,0); 
		
		File file=new File(uri);//tamanho do audio
		// The record size is read from the file at uri on each call, e.g. a 2500 byte file gives
		// sizeFragment 2508.
		sizeVariable=(int) file.length();
		int sizeFragment=sizeVariable+SIZE_FIELD_INT;
		
		return new Fragment (Fragment.AUDIO, persistedName ,sizeFragment);
	}
	/**
	 * Reads in the order writeData wrote: id, idPoint, then sizeVariable audio bytes into the file
	 * at uri. Any IOException is printed and reported as false.
	 */
	@Override
	public boolean readData(RandomAccessFile inReadMedias) {
		try {
			this.id=inReadMedias.readInt();
			this.idPoint=inReadMedias.readInt();
			
			readAudio(inReadMedias);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	@Override
	public boolean writeData(RandomAccessFile out) {
		try {
			out.writeInt(this.id);
			out.writeInt(this.idPoint);
		
			writeAudio(out);		
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Appends the whole file at uri at out's current position, 1024 bytes at a time, so the file
	 * position left after id and idPoint decides where the audio lands.
	 */
	private void writeAudio(RandomAccessFile toAppend) throws IOException {
		File file=new File(uri);
		FileInputStream fin;
		fin = null;
		int capturedByte=0;
		byte[] buffer=new byte[SIZE_BUFFER];
		fin = new FileInputStream(file);
		try {
			while(capturedByte!=-1){  
			    capturedByte=fin.read(buffer);  
			    if(capturedByte!=-1)    
			      toAppend.write(buffer, 0, capturedByte);  
			  }  
		} finally {
			fin.close();
		}  
	}
	/**
	 * The random UUID after "AUD_" keeps copied files from overwriting each other.
	 */
	public static String uniqueName(){
		StringBuffer strBuffer=new StringBuffer("AUD_");
		strBuffer.append(UUID.randomUUID().toString());
		return strBuffer.toString();
	}
	/**
	 * Returns everything from the last '.' to the end, dot included, e.g. "song.mp3" gives ".mp3".
	 * Without a dot in the file name an empty string comes back. uri must not be empty.
	 */
	public static String getExtension(String uri){
	int i=uri.length()-1;
	StringBuffer extension=new StringBuffer();
	while(uri.charAt(i)!='.' && uri.charAt(i)!=File.separatorChar && i>0)i--;
	if(uri.charAt(i)!='.')return "";
		for(;i<uri.length();i++){
			extension.append(uri.charAt(i));
		}
	return extension.toString();
	}
	/**
	 * Copies an internal audio into an audio folder in the external cache under a fresh unique
	 * name with the same extension. On IOException the trace is printed and the name is still
	 * returned, though the file there may be missing or partial.
	 */
	public static String getCopyFromInternal(String nameInternal,Context context){
		String pathExternal=new String(context.getExternalCacheDir()+File.separator+FOLDER_AUDIO+File.separator);
		File dirExternalMedias =new File(pathExternal);//tmp
		String nameExternal=new StringBuilder()
									.append(pathExternal)
									.append(uniqueName())
									.append(getExtension(nameInternal))
									.toString();
		dirExternalMedias.mkdirs();//cria o diretorio
		File fileFrom = new File(nameInternal);
		File externalAudio = new File(nameExternal);  
		FileInputStream fin;
		fin = null;
		int capturedByte=0;
		byte[] buffer=new byte[SIZE_BUFFER];
		RandomAccessFile out;
			try {
				fin = new FileInputStream(fileFrom);
				out = new RandomAccessFile(externalAudio,"rw");
				try {
					while(capturedByte!=-1){  
					    capturedByte=fin.read(buffer);  
					    if(capturedByte!=-1)    
					     out.write(buffer, 0, capturedByte);  
					  }  
				} finally {
					fin.close();
					out.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		 		return nameExternal;
	}
	/**
	 * Same copy the other way, into the private audio folder from path(); the returned path is
	 * what callers store as the audio's uri.
	 */
	public static String getCopyToInternal(String uriFrom,Context context){
		Audio.context=context;//garante que path() não use um context null
		File dirMedias =new File(path());//diretorio dos audio private 
		dirMedias.mkdirs();//garante que exista o diretorio antes de criar o arquivo
		String uriTo=new StringBuilder()
					.append(path())
					.append(uniqueName())
					.append(getExtension(uriFrom))
					.toString();
		File fileFrom = new File(uriFrom);
		File fileTo = new File(uriTo);  
		FileInputStream fin;
		fin = null;
		int capturedByte=0;
		byte[] buffer=new byte[SIZE_BUFFER];
		RandomAccessFile out;
			try {
				fin = new FileInputStream(fileFrom);
				out = new RandomAccessFile(fileTo,"rw");
				try {
					while(capturedByte!=-1){  
					    capturedByte=fin.read(buffer);  
					    if(capturedByte!=-1)    
					     out.write(buffer, 0, capturedByte);  
					  }  
				} finally {
					fin.close();
					out.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		 		return uriTo;
		}
	private void readAudio(RandomAccessFile inputReadMedias) throws IOException {
		/*
		 * lê sizeVariable bytes da posição atual de inputReadMedias
		 * e os grava no arquivo indicado por uri
		 */
		File file=new File(uri);
		RandomAccessFile ourFile;//responsavel pela escrita
		byte[] bytes=new byte[SIZE_BUFFER];
		int i=sizeVariable;//bytes que ainda faltam transferir
		int readMedias;//quantidade a ler nesta iteração
		ourFile = new RandomAccessFile(file, "rw");
		try {
			// The first pass takes the remainder and later passes take whole buffers: for
			// sizeVariable 2500 it reads 452, then 1024 twice. With sizeVariable 0 only an empty
			// file is created.
			while(i!=0){
				if(i%SIZE_BUFFER==0){
					readMedias=SIZE_BUFFER;//lê e transfere do arquivo de midiapara escrever no audio
				}else{			
					readMedias=i%SIZE_BUFFER;//quantidade lida menor que SIZE_BUFFER
				}
				// readFully reads exactly readMedias bytes, or throws EOFException if the source
				// ends first.
				inputReadMedias.readFully(bytes,0,readMedias);
				ourFile.write(bytes,0,readMedias);
				i-=readMedias;
			}
		} finally {
			ourFile.close();
		}
	}
}
