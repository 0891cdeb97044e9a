package com.pridazo.pointfree;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Implements a image make. Persist the data in database and in file system.
 * 
 */
public class Image implements Marshalable, Persisted {

	/**
	 * Constant to found the folder in the internal memory.
	 */
	public static final String FOLDER_IMAGE = "image";

	/**
	 * Size in bytes 12 - Constant of three integers among the path of image.
	 */
	public static final int SIZE_CONSTANT = 12;

	// Constants
	private static final int SIZE_FIELD_INT = 12;
	private static final int SIZE_BUFFER = 1024;
	private static final int SIZE_MAX_NAME = 10;

	public int sizeVariable;
	private int height;
	private int width;
	private String uri;
	private int id;

	// Encontra o caminho para armazenar as imagens
	public static String path;
	public static Context context;

	/**
	 * Image constructor with values;
	 * 
	 * @param id
	 *            image ID
	 * @param uri
	 *            image path
	 * @param height
	 *            image height
	 * @param width
	 *            image width
	 */
	public Image(int id, String uri, int height, int width) {
		this.id = id;
		this.uri = uri;
		this.width = width;
		this.height = height;
	}

	/**
	 * Image constructor with the name image and the tota size of fragments.
	 * 
	 * @param nome
	 *            internal file image
	 * @param tamanhoTotal
	 *            total size in fragments
	 */
	public Image(String nome, int tamanhoTotal) {
		this.uri = nome;
		this.sizeVariable = tamanhoTotal - SIZE_FIELD_INT;
	}

	/**
	 * Image constructor with the ID.
	 * 
	 * @param id
	 *            image ID
	 */
	public Image(int id) {
		this.id = id;
	}

	/**
	 * Image constructor.
	 */
	public Image() {
	}

	/**
	 * Set new image path.
	 * 
	 * @param uri
	 *            image path
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Get image path.
	 * 
	 * @return image
	 */
	public String getUri() {
		return uri;
	}

	public File getFile() {
		return new File(uri);
	}

	/**
	 * Return image ID
	 * 
	 * @return image ID
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set image new ID.
	 * 
	 * @param id
	 *            image ID
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Get image height
	 * 
	 * @return image height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Set image height
	 * 
	 * @param height
	 *            image height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Get image width
	 * 
	 * @return image width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Set image width
	 * 
	 * @param width
	 *            image width
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Get the images folder in the application internal storage.
	 * 
	 * @param c
	 *            context
	 * @return the images folder path.
	 */
	public static String path(Context c) {
		return c.getFilesDir().getPath() + File.separator + "medias"
				+ File.separator + "images" + File.separator;
	}

	/**
	 * Get the images folder in the application internal storage, using the
	 * static context.
	 * 
	 * @return the images folder path.
	 */
	public static String path() {
		return context.getFilesDir().getPath() + File.separator + "medias"
				+ File.separator + "images" + File.separator;
	}

	/**
	 * Delete the image file in the file system.
	 * 
	 * @param img
	 *            image
	 * @return true if the image was removed, false otherwise.
	 */
	public static boolean delete(Image img) {
		File file = new File(img.getUri());
		return file.delete();
	}

	/**
	 * Get the file (image) name, limited by an CONSTANT.
	 */
	public String getName() {
		int initial = uri.length() - SIZE_MAX_NAME;
		StringBuffer nameBuffer = new StringBuffer(SIZE_MAX_NAME);
		String nameReturn;

		if (initial < 0) { // Tratamento de nomes menores que SIZE_NAME
			initial = Math.abs(initial); // Protecao para nome incompleto
			for (int i = initial; i < SIZE_MAX_NAME; i++) {
				nameBuffer.append(uri.charAt(i - initial));
			}

			nameReturn = nameBuffer.toString();

		} else {
			nameReturn = uri.substring(initial);
		}

		return nameReturn;
	}

	/**
	 * Get the fragment describing the image to use in exportation HD file.
	 * 
	 * @return The image fragment
	 */
	@Override
	public Fragment toFragment() {

		String img = getName();

		// Cria o fragmento com o nome interno
		char[] charNome = new char[SIZE_MAX_NAME];
		img.getChars(0, img.length(), charNome, 0);

		// Atribui o tamanho real do arquivo
		File imgFile = new File(uri);
		this.sizeVariable = (int) imgFile.length();
		int tam = (int) imgFile.length() + SIZE_FIELD_INT;

		return new Fragment(Fragment.IMAGE, charNome, tam);
	}

	/**
	 * Read data from the file on HD.
	 */
	@Override
	public boolean readData(RandomAccessFile fIn) {

		try {
			id = fIn.readInt();
			height = fIn.readInt();
			width = fIn.readInt();

			readImage(fIn);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Write data on file HD.
	 */
	@Override
	public boolean writeData(RandomAccessFile fOut) {

		try {
			fOut.writeInt(id);
			fOut.writeInt(height);
			fOut.writeInt(width);
			writeImage(fOut);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Write the content of the image file to the file on HD.
	 * 
	 * @param fOut
	 *            output file
	 */
	private void writeImage(RandomAccessFile fOut) throws IOException {
		File srcFile = new File(uri);
		int b = 0;
		byte buffer[] = new byte[SIZE_BUFFER];

		FileInputStream fin = new FileInputStream(srcFile);

		try {
			while (b != -1) {
				b = fin.read(buffer);

				if (b != -1) {
					fOut.write(buffer, 0, b);
				}
			}

		} finally {
			fin.close();
		}
	}

	/**
	 * Get a unique name to new file image.
	 * 
	 * @return the new unique name.
	 */
	public static String uniqueName() {
		return "IMG_" + UUID.randomUUID().toString();
	}

	/**
	 * Get the image extension on File system name.
	 * 
	 * @param img
	 *            image extension
	 * @return the image extension.
	 */
	public static String getExtension(String img) {
		StringBuffer extension = new StringBuffer();
		int i = img.length() - 1;

		// Percorre até encontrar a extação, sem passar do nome do arquivo
		while (img.charAt(i) != '.' && img.charAt(i) != File.separatorChar && i > 0) {
			i--;
		}

		// Nome sem ponto: sem extenção
		if (img.charAt(i) != '.') {
			return "";
		}

		// Encontra a extenção
		for (; i < img.length(); i++)
			extension.append(img.charAt(i));

		return extension.toString();
	}

	/**
	 * Get a name to a new file image.
	 * 
	 * @return name of new file.
	 */
	public static String getNameImageFile(Context c) {
		context = c;
		File fileImage = new File(path());
		fileImage.mkdirs(); // Grante the dir existence

		// Create a unique name to this project
		return path() + uniqueName() + ".JPG";
	}

	/**
	 * Copy the photo to the internal application storage under a new unique
	 * name.
	 * 
	 * @param imgFrom
	 *            photo path
	 * @return path of the copy, null when it could not be made
	 */
	public static String getCopyToInternal(String imgFrom, Context c) {
		String imgTo;
		context = c;
		File fileImage = new File(path());
		fileImage.mkdirs(); // Grante the dir existence

		// Create a unique name to this project
		imgTo = path() + uniqueName() + getExtension(imgFrom);

		File srcFile = new File(imgFrom);
		File appFile = new File(imgTo);
		int b = 0;

		byte buffer[] = new byte[SIZE_BUFFER];

		try {
			FileInputStream fin = new FileInputStream(srcFile);
			RandomAccessFile fOut = new RandomAccessFile(appFile, "rw");

			try {
				while (b != -1) {
					b = fin.read(buffer);

					if (b != -1) {
						fOut.write(buffer, 0, b);
					}
				}

			} finally {
				fin.close();
				fOut.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return imgTo;

	}

	/**
	 * Read the image content from the file on HD into the image file.
	 * 
	 * @param fIn
	 *            input file
	 */
	private void readImage(RandomAccessFile fIn) throws IOException {
		File file = new File(uri);
		int b = 0;
		byte buffer[] = new byte[SIZE_BUFFER];
		int tam = sizeVariable;

		if (tam < 0 || tam > fIn.length() - fIn.getFilePointer()) {
			throw new EOFException();
		}

		RandomAccessFile fOut = new RandomAccessFile(file, "rw");

		try {
			while (tam != 0) {
				if (tam % buffer.length == 0) {
					b = buffer.length;

				} else {
					b = tam % buffer.length;
				}

				int n = fIn.read(buffer, 0, b);
				if (n == -1) {
					throw new EOFException();
				}
				fOut.write(buffer, 0, n);
				tam = tam - n;
			}

		} finally {
			fOut.close();
		}

	}

	public static String getCopyFromInternal(String imgFrom, Context context) {

		// imgFrom já está com o endereco completo
		String strIN = new String(context.getExternalCacheDir() + File.separator
				+ FOLDER_IMAGE + File.separator);
		String strOut = strIN + uniqueName() + getExtension(imgFrom);

		// Cria o caminho até a pasta no cartão de memória
		File dir = new File(strIN);
		dir.mkdirs();

		File srcFile = new File(imgFrom);
		File appFile = new File(strOut);
		int b = 0;

		byte buffer[] = new byte[SIZE_BUFFER];

		try {
			FileInputStream fin = new FileInputStream(srcFile);
			RandomAccessFile fOut = new RandomAccessFile(appFile, "rw");

			try {
				while (b != -1) {
					b = fin.read(buffer);

					if (b != -1) {
						fOut.write(buffer, 0, b);
					}
				}

			} finally {
				fin.close();
				fOut.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strOut;
	}

}
