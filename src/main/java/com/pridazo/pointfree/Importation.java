package com.pridazo.pointfree;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Imports a project file, saving its elements into the system tables and the
 * media folders.
 * 
 */
public class Importation {

	public Header header;
	private String fileName;
	private int currentIdImage;
	private int currentIdProject;
	private Map resolverPoint;
	private Context context;

	/**
	 * Importation constructor with params.
	 * 
	 * @param fileName_p
	 *            path of the file to import.
	 * @param context_p
	 *            context of the caller.
	 */
	public Importation(String fileName_p, Context context_p) {
		fileName = fileName_p;
		context = context_p;

		Image.context = context_p;
		Audio.context = context_p;

		validateFolder();
		resolverPoint = new HashMap();
	}

	/**
	 * Add the element fragment to the header.
	 * 
	 * @param e
	 *            element to add
	 */
	public void addElemento(Marshalable e) {
		header.addFragment(e);
	}

	@Override
	public String toString() {
		return "";
	}

	/**
	 * Make sure that the folders where is the media exists, if no, create them.
	 */
	private void validateFolder() {
		File folderImages = new File(Image.path());
		File folderAudios = new File(Audio.path());

		folderImages.mkdirs();
		folderAudios.mkdirs();
	}

	/*
	 * Make the import loop.
	 */
	public boolean importar() {

		try {
			RandomAccessFile fIn = new RandomAccessFile(fileName, "r");
			try {
				// Ler o cabecalho (header)
				header = new Header();
				if (!header.readData(fIn))
					return false;

				// Definir o tipo de objeto
				Iterator<Fragment> it = header.getFragments().iterator();

				while (it.hasNext()) {

					Fragment fragd = it.next();
					Persisted p = fragd.getElement();
					p.readData(fIn);
					inserirParaTabela(p, fragd.getType());
				}

			} finally {
				try {
					fIn.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * Persist the data to the system tables.
	 * 
	 * @param obj
	 *            element read from the file
	 * @param tipo
	 *            element type
	 */
	private void inserirParaTabela(Object obj, byte tipo) {

		switch (tipo) {
		case Fragment.AUDIO:
			// Atualiza o Id do ponto com base no ponto importado.
			int id_ponto_atual = ((Integer) resolverPoint
					.get(new Integer(((Audio) obj).getIdPoint())))
					.intValue();
			((Audio) obj).setIdPoint(id_ponto_atual);
			AudioDB.getInstance(context).save(context, ((Audio) obj));
			break;

		case Fragment.IMAGE:
			currentIdImage = (int) ImageDB.getInstance(context)
					.save((Image) obj);
			break;

		case Fragment.TEXT:
			// Atualiza o Id do ponto com base no ponto importado.
			int id_ponto = ((Integer) resolverPoint
					.get(new Integer(((Text) obj).getIdPoint()))).intValue();
			((Text) obj).setIdPoint(id_ponto);
			TextDB.getInstance(context).save(context, ((Text) obj));
			break;

		case Fragment.POINT:
			// Atualiza o projeto do ponto e guarda o novo Id
			((Point) obj).setId_projeto(currentIdProject);
			int id_atual = (int) PointDB.getInstance(context).save(((Point) obj));
			resolverPoint.put(new Integer(((Point) obj).getId()), new Integer(
					id_atual));
			break;

		case Fragment.PROJECT:
			((Project) obj).setIdImage(currentIdImage);

			currentIdProject = (int) ProjectDB.getInstance(context)
					.save((Project) obj);
			break;
		}

	}
}
