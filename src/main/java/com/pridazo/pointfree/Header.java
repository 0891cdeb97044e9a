package com.pridazo.pointfree;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Class to read and write Header.
 *
 */
public class Header implements Persisted{

	/** The number of bytes for the header. */
	public static final byte SIZE_FIELDS = 4;

	/** The number of bytes for a Sample. */
	public static final char SIZE_FRAGMENT = 25;

	/** The current format version. */
	public static final short VERSION = 1;

	/** Short the number of sample. */
	private short quantityElements;

	/** The version identificator. */
	private short version = VERSION;

	/** The samples data. */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Create a header with no elements.
	 */
	public Header(){};

	/**
	 * Sets only the count; fragments stays empty until added or read.
	 */
	public Header(short quantityElements){

		this.quantityElements = quantityElements;

	}

	/**
	 * Recover the Samples.
	 * @return the Samples.
	 */	
	public ArrayList<Fragment> getFragments(){

		return fragments;
	}

	/**
	 * Assing the quantity of samples.
	 * @param quantityElement The quantity of samples.
	 */	
	public void setQuantityElement( short quantityElement ){

		this.quantityElements = quantityElement;

	}

	/**
	 * Recover the number of samples.
	 * @return The number of samples.
	 */
	public short getQuantityElements(){

		return this.quantityElements;
	}

	/**
	 * Recover the version.
	 * @return The version.
	 */
	public short getVersion(){

		return this.version;
	}

	/**
	 * Assign the version.
	 * @param version The version.
	 */
	public void setVersion(short version){

		this.version = version;
	}

	/**
	 * Compute the amount of disk space which will require.
	 * @return The size of header and samples.
	 */
	public long getSize(){

		// Two shorts (count and version) take 4 bytes, then 25 per fragment; 10 fragments need 254
		// bytes. The product is an int, so 32767 fragments still fit.
		return SIZE_FIELDS + ( this.quantityElements * SIZE_FRAGMENT );
	}

	/**
	 * Add a point to sample array.
	 * @param element An element whose sample is added to the array.
	 * @return true if the sample was added.
	 */
	public boolean addFragment( Marshalable element ){
		// Does not change quantityElements; the caller keeps the count in step with the list.
		return fragments.add(element.toFragment());
	}

	@Override
	public boolean readData(RandomAccessFile file) {
		boolean success = false;

		int i = 0;
		long size = 0;
		try {

			quantityElements = file.readShort();
			version = file.readShort();

			size += getSize();

		} catch (IOException e) {

			e.printStackTrace();
			return success;
		}

		// A negative count reads no fragments. Fragments are appended, so a second read on the
		// same header accumulates.
		while( i < quantityElements ){

			Fragment fragment = new Fragment();

			if( !fragment.readData(file) ){

				// A failed fragment leaves the ones already read in the list.
				return success;
			}

			fragments.add(fragment);
			size += fragment.getSize();
			i++;
		}

		try {
			// Success requires the computed size to equal the file length exactly.
			if ( size == file.length() ) {
				success = true;
			}
		} catch (IOException e) {

			e.printStackTrace();
			// The length could not be checked; the data already read is accepted
			success = true;
		}
		return success;
	}


	@Override
	public boolean writeData(RandomAccessFile out) {

		try {
			// The stored count is written, not fragments.size(), so both must match for readData
			// to read the file back.
			out.writeShort(this.quantityElements);
			out.writeShort(this.version);
		} catch (IOException e) {

			e.printStackTrace();
			return false;
		}

		for (Fragment fragment : this.fragments) {
			if( !fragment.writeData(out) ){
				return false;
			}
		}

		return true;
	}

}
