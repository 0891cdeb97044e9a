/*
 * Holds a text note attached to a point and stores it as a fixed-size binary record of two ints
 * (id, idPoint) followed by exactly SIZE_TEXT chars, 8 + 400 = 408 bytes. setContent keeps the
 * original String and also a char buffer truncated or zero-padded to 200 chars. writeData writes
 * that buffer, and readData rebuilds both from a record. The no-argument constructor leaves both
 * null, so setContent or readData must run before isEmpty or writeData.
 */
package com.pridazo.pointfree;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Text implements Marshalable, Persisted {

    public final static int SIZE_TEXT = 200;

    private final static int SIZE_ID = 8; // id + idPoint

    /**
     * Each char is written as two bytes, hence SIZE_TEXT * 2.
     */
    public static int CONSTANT_SIZE =  SIZE_ID + (SIZE_TEXT * 2); // Zise de los campos

    private int id, idPoint;
    private String sContent;
    private char content[];

    public Text(int id, int idPoint, String content) {
        this.id = id;
        this.idPoint = idPoint;
        this.sContent = content;
        setContent(content);
    }

    public  Text() {
    }

    @Override
    public Fragment toFragment() {
        // 3: fragmento de texto
        return new Fragment(Fragment.TEXT, CONSTANT_SIZE);
    }

    public boolean isEmpty() {
        return sContent.isEmpty();
    }

    public int getIdPoint() {
        return idPoint;
    }

    public void setIdPoint(int idPoint) {
        this.idPoint = idPoint;
    }

    public String getContent() {
        return sContent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.sContent = content;
        this.content = new char[SIZE_TEXT];
        int i = 0;
        for(; i < SIZE_TEXT && i < content.length(); i++) {
            this.content[i] = content.charAt(i);
        }
        // Zero padding keeps every record the same length; "hola" fills 4 slots followed by 196
        // zeros.
        for(; i < SIZE_TEXT; i++) {
            this.content[i] = 0;
        }
    }

    @Override
    public boolean readData(RandomAccessFile raf) {

        try {
            this.id = raf.readInt();
            this.idPoint = raf.readInt();
            char aux;
            this.content = new char[SIZE_TEXT];
            int validCharacter=0;
            for (int i = 0; i < this.content.length; i++) {
                aux = raf.readChar();
                // Zero chars are padding and are not counted; for a buffer filled by setContent,
                // the nonzero chars form the prefix whose length is validCharacter.
                if (aux != 0) {
                    this.content[i] = aux;
                    validCharacter++;
                }
            }
            this.sContent=new String(String.copyValueOf(content,0,validCharacter));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean writeData(RandomAccessFile raf) {
        try {
            raf.writeInt(this.id);
            raf.writeInt(this.idPoint);
            for (int i = 0; i < this.content.length; i++) {
                raf.writeChar(this.content[i]);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
