/*
 * Contract for objects that read and write themselves at the current position of a
 * RandomAccessFile, reporting success as a boolean.
 */
package com.pridazo.pointfree;

import java.io.RandomAccessFile;


public interface Persisted {


	public boolean readData(RandomAccessFile in);

	public boolean writeData(RandomAccessFile out);

}
