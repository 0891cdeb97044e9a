package com.pridazo.pointfree;

public interface Marshalable {

	/*
	 * Returns the fragment describing the object, used in the exportation
	 * header.
	 */
	public Fragment toFragment();

}
