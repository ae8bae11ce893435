/*
 * Stand-in for the VTK reader and writer, which no registry serves here: legacy VTK files,
 * STRUCTURED_POINTS of binary unsigned_char, gzip-compressed when the name ends in .gz.
 */
package eu.bioemergences.vtkreader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Reads what a file name and a header tell: the name is
 * &lt;name&gt;_t&lt;digits&gt;[_a&lt;digits&gt;]_ch&lt;digits&gt;.vtk[.gz]. Sizes are kept as physical
 * extents; getWidth, getHeight and getDepth give them in voxels of the current spacing.
 */
public class VTKReader {
	private static final Pattern NAME = Pattern.compile("(.*)_t(\\d+)(?:_a(\\d+))?_ch(\\d+)\\.vtk(?:\\.gz)?");

	private final String path;
	private String name;
	private int timestep, angle = -1, channel;
	private double dx = 1, dy = 1, dz = 1;
	private double realWidth, realHeight, realDepth;
	private String scalars;

	public VTKReader(String path) {
		this.path = path;
		Matcher m = NAME.matcher(new File(path).getName());
		if (m.matches()) {
			name = m.group(1);
			timestep = Integer.parseInt(m.group(2));
			if (m.group(3) != null)
				angle = Integer.parseInt(m.group(3));
			channel = Integer.parseInt(m.group(4));
		}
	}

	/** Reads DIMENSIONS and SPACING from the header. */
	public void readHeader() throws IOException, VTKReaderException {
		DataInputStream in = open();
		try {
			readHeader(in);
		} finally {
			in.close();
		}
	}

	/** Reads the whole volume as an 8-bit stack calibrated with the spacing. */
	public ImagePlus readImagePlus() throws IOException, VTKReaderException {
		DataInputStream in = open();
		try {
			readHeader(in);
			if (!"unsigned_char".equals(scalars))
				throw new VTKReaderException(path + ": only unsigned_char scalars are read");
			int w = getWidth(), h = getHeight(), d = getDepth();
			ImageStack stack = new ImageStack(w, h);
			for (int z = 0; z < d; z++) {
				byte[] pixels = new byte[w * h];
				in.readFully(pixels);
				stack.addSlice(null, pixels);
			}
			ImagePlus imp = new ImagePlus(new File(path).getName(), stack);
			Calibration cal = imp.getCalibration();
			cal.pixelWidth = dx;
			cal.pixelHeight = dy;
			cal.pixelDepth = dz;
			return imp;
		} finally {
			in.close();
		}
	}

	/** gzip is told by its magic number, so a copied file reads whatever its name. */
	private DataInputStream open() throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		in.mark(2);
		boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
		in.reset();
		return new DataInputStream(gzip ? new GZIPInputStream(in) : in);
	}

	private void readHeader(DataInputStream in) throws IOException, VTKReaderException {
		int[] dimensions = null;
		double[] spacing = null;
		String line;
		while ((line = readLine(in)) != null) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("DIMENSIONS") && f.length >= 4)
				dimensions = new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]) };
			else if (f[0].equals("SPACING") && f.length >= 4)
				spacing = new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]) };
			else if (f[0].equals("SCALARS") && f.length >= 3)
				scalars = f[2];
			else if (f[0].equals("LOOKUP_TABLE"))
				break;
		}
		if (dimensions == null || spacing == null)
			throw new VTKReaderException(path + ": the header lacks DIMENSIONS or SPACING");
		dx = spacing[0];
		dy = spacing[1];
		dz = spacing[2];
		realWidth = dimensions[0] * dx;
		realHeight = dimensions[1] * dy;
		realDepth = dimensions[2] * dz;
	}

	/** A header line, read byte by byte so the binary data behind it stays in the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.append((char) c);
		return c == -1 && line.length() == 0 ? null : line.toString();
	}

	public boolean hasSameCalibrationAs(VTKReader other) {
		return dx == other.dx && dy == other.dy && dz == other.dz && getWidth() == other.getWidth()
				&& getHeight() == other.getHeight() && getDepth() == other.getDepth();
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public int getTimestep() {
		return timestep;
	}

	public int getAngle() {
		return angle;
	}

	public int getChannel() {
		return channel;
	}

	public double getDX() {
		return dx;
	}

	public double getDY() {
		return dy;
	}

	public double getDZ() {
		return dz;
	}

	public void setDX(double dx) {
		this.dx = dx;
	}

	public void setDY(double dy) {
		this.dy = dy;
	}

	public void setDZ(double dz) {
		this.dz = dz;
	}

	/** Takes the physical extent, not a voxel count. */
	public void setWidth(double realWidth) {
		this.realWidth = realWidth;
	}

	public void setHeight(double realHeight) {
		this.realHeight = realHeight;
	}

	public void setDepth(double realDepth) {
		this.realDepth = realDepth;
	}

	public double getRealWidth() {
		return realWidth;
	}

	public double getRealHeight() {
		return realHeight;
	}

	public double getRealDepth() {
		return realDepth;
	}

	public int getWidth() {
		return (int) Math.round(realWidth / dx);
	}

	public int getHeight() {
		return (int) Math.round(realHeight / dy);
	}

	public int getDepth() {
		return (int) Math.round(realDepth / dz);
	}
}
