/*
 * Stand-in for the VTK reader and writer, which no registry serves here: legacy VTK files,
 * STRUCTURED_POINTS of binary unsigned_char, gzip-compressed when the name ends in .gz.
 */
package eu.bioemergences.vtkreader;

public class VTKReaderException extends Exception {
	public VTKReaderException(String message) {
		super(message);
	}
}
