package com.torteno;

/**
 * Base Item interface implemented by row / data objects.
 */
public interface Item {
	
	/**
	 * Return whether or not this is a section item or not.
	 * @return true if this item is a section
	 */
    public boolean isSection();

}
