/*
 * Holds one project's id, image link, screen size, name, author and timestamp, and moves them to
 * and from a random-access file as a fixed-size record. Name and author are kept both as Strings
 * and as fixed char buffers of 30 and 50 slots. setName, setAuthor, writeData and readData fill
 * those buffers, and they stay null until one of these runs. writeData rebuilds the buffers from
 * the Strings before writing, and readData restores both forms from the file.
 */
package com.pridazo.pointfree;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class Project implements Marshalable, Persisted{

    public static final String PROJECT_ID = "POSITION";

    private int id;
    private int idImage;
    private float screenWidth;
    private float screenHeight;
    /**
     * Fixed-length, NUL-padded copies of sName and sAuthor, the form that goes to the file.
     */
    private char[] name;
    private String sName;
    private long dateTime;
    private char[] author;
    private String sAuthor;

    /**
     * These two sizes are char counts, not byte counts, because each char takes two bytes in the
     * file.
     */
    public static final int SIZE_NAME = 30;
    public static final int SIZE_AUTHOR = 50;
    private static final int SIZE_SCREEN = 8;
    private static final int SIZE_IDS = 8;
    public static final int SIZE_DATETIME = 8;
    // tamanho em bytes de um projeto gravado em arquivo (chars ocupam 2 bytes)
    public static int CONSTANT_SIZE = SIZE_IDS + SIZE_SCREEN + SIZE_NAME*2 + SIZE_AUTHOR*2 + SIZE_DATETIME;



// -----------------------------------------------------------------------------------------
    public Project(int id, int idImage, float screenWidth, float screenHeight, String name, String autor, long dateTime){
        this.id = id;
        this.idImage = idImage;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.sName = name;
        this.sAuthor=autor;
        this.dateTime = dateTime;

    }

    public Project(int id, int idImage, float screenWidth, float screenHeight, String name, String autor){
        this.id = id;
        this.idImage = idImage;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.sName = name;
        this.sAuthor=autor;
        this.dateTime = getDateTimeNow();

    }

    /**
     * Leaves every other field at its default, including a zero timestamp and null strings.
     */
    public Project(int id){
        this.id = id;
    }

    /**
     * Sets only the timestamp; the ids stay 0 and the strings stay null.
     */
    public Project(){
        this.dateTime = getDateTimeNow();
    }

    public void setName(String name){
        this.sName=name;
        setNameToFile(name);
    }

    public void setAuthor(String autor){
        this.sAuthor = autor;
        setAuthorToFile(autor);
    }

    public String getNameString (){
        return this.sName;
    }

    public String getAuthorString () {
        return this.sAuthor;
    }

    public void setScreenWidth(float width){
        this.screenWidth=width;
    }

    public void setScreenHeight(float height) {
        this.screenHeight = height;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Milliseconds since the epoch, the same long that goes to the date_time column and to the
     * file.
     */
    public static long getDateTimeNow() {return new Date().getTime();}

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public int getIdImage(){
        return this.idImage;
    }

    public float getScreenWidth(){
        return this.screenWidth;
    }

    public float getScreenHeight(){
        return this.screenHeight;
    }

    public char[] getName() {
        return this.name;
    }

    public char[] getAuthor() {
        return this.author;
    }

    public long getDateTime(){
        return this.dateTime;
    }

    public void setIdImage(int idImagem) {
        this.idImage = idImagem;
    }

    /**
     * Copies up to SIZE_NAME chars and pads the rest with NUL. "Map" becomes M, a, p and 27 NULs,
     * and a 40-char name keeps only its first 30 chars. The argument cannot be null, because its
     * length is read.
     */
    private void setNameToFile (String name){
        this.name = new char[SIZE_NAME];
        int i = 0;
        // Envia o que coube no buffer
        for (; i < SIZE_NAME && i<name.length(); i++) {
            this.name[i] = name.charAt(i);
        }
        // preenche o resto do buffer
        for (; i < SIZE_NAME; i++) {
            this.name[i] = '\0';
        }
    }

    /**
     * Uses the same truncate-and-pad scheme for the author, with 50 slots.
     */
    private void setAuthorToFile(String autor){
        author = new char[SIZE_AUTHOR];
        int i=0;
        for(;i<SIZE_AUTHOR && i<autor.length();i++){
            author[i]=autor.charAt(i);
        }
        for (;i<SIZE_AUTHOR;i++){
            author[i]='\0';
        }
    }


// ***********************************************************************************************
    @Override
    public Fragment toFragment() {
        // Declares a project record of CONSTANT_SIZE bytes: 8 + 8 + 60 + 100 + 8 = 184, which is
        // exactly what writeData emits.
        return new Fragment(Fragment.PROJECT, Project.CONSTANT_SIZE);
    }

    /**
     * Reads the fields in the order writeData writes them, starting at the file's current
     * position. On an IOException it prints the trace and returns false, and the fields read
     * before the failure stay changed.
     */
    @Override
    public boolean readData(RandomAccessFile in) {
        try {
            this.id = in.readInt();
            this.idImage = in.readInt();
            this.screenWidth = in.readFloat();
            this.screenHeight = in.readFloat();

            char character;
            int i;
            int validCharacter = 0;
            this.name = new char[SIZE_NAME];
            // NUL chars are skipped while the index keeps counting, so trailing padding is
            // dropped. A stored "Map" gives validCharacter 3, and copyValueOf returns "Map".
            for (i=0; i<SIZE_NAME; i++){
                character = in.readChar();
                if(character != '\0'){
                    this.name[i]=character;
                    validCharacter++;
                }
            }
            this.sName=new String(String.copyValueOf(this.name,0,validCharacter));

            validCharacter = 0;
            this.author = new char[SIZE_AUTHOR];
            for(i=0;i<SIZE_AUTHOR;i++){
                character = in.readChar();
                if(character!='\0'){
                    this.author[i] = character;
                    validCharacter++;
                }
            }
            this.sAuthor = new String(String.copyValueOf(this.author,0,validCharacter));

            this.dateTime = in.readLong();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes 4-byte ints and floats, then 2-byte chars, then an 8-byte long, 184 bytes in all. The
     * buffers are rebuilt from sName and sAuthor first so the file holds the current strings,
     * which means both strings must be set.
     */
    @Override
    public boolean writeData(RandomAccessFile out) {
        int i;
        try {
            out.writeInt(this.id);
            out.writeInt(this.idImage);
            out.writeFloat(this.screenWidth);
            out.writeFloat(this.screenHeight);

            this.setNameToFile(this.sName);
            for (i=0; i<SIZE_NAME; i++){
                out.writeChar(this.name[i]);
            }

            this.setAuthorToFile(this.sAuthor);
            for (i=0;i<SIZE_AUTHOR;i++){
                out.writeChar(this.author[i]);
            }

            out.writeLong(this.dateTime);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
