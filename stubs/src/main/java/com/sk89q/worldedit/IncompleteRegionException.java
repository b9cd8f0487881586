/* Stand-in for WorldEdit's com.sk89q.worldedit.IncompleteRegionException: a selection lacks a corner. */
package com.sk89q.worldedit;

public class IncompleteRegionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IncompleteRegionException() {
		super("Region not fully defined");
	}
}
