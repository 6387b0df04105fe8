/*
 * Reads a shape file from a named resource and traces its solid-filled shapes into a Vpolyn
 * contour as straight segments, each tagged with the current fill colours. make sets up the
 * contour, then open reads the header, derives a centring and scaling transform from the frame
 * rectangle and the contour width, and walks the tags. Shape tags pass through the style tables
 * and then the edge records, and curves are split in quad until flat. All reads share one byte
 * buffer and one bit buffer, so the order of calls must match the order of fields in the stream.
 */
package render;

import java.io.IOException;
import java.io.InputStream;

public class Vswf extends V
{
	static final int stagEnd = 0;
	static final int stagShowFrame = 1;
	static final int stagDefineShape = 2;
	static final int stagFreeCharacter = 3;
	static final int stagPlaceObject = 4;
	static final int stagRemoveObject = 5;
	static final int stagDefineBits = 6;
	static final int stagDefineButton = 7;
	static final int stagJPEGTables = 8;
	static final int stagSetBackgroundColor = 9;
	static final int stagDefineFont = 10;
	static final int stagDefineText = 11;
	static final int stagDoAction = 12;
	static final int stagDefineFontInfo = 13;
	static final int stagDefineSound = 14;
	static final int stagStartSound = 15;
	static final int stagDefineButtonSound = 17;
	static final int stagSoundStreamHead = 18;
	static final int stagSoundStreamBlock = 19;
	static final int stagDefineBitsLossless = 20;
	static final int stagDefineBitsJPEG2 = 21;
	static final int stagDefineShape2 = 22;
	static final int stagDefineButtonCxform = 23;
	static final int stagProtect = 24;
	static final int stagPlaceObject2 = 26;
	static final int stagRemoveObject2 = 28;
	static final int stagDefineShape3 = 32;
	static final int stagDefineText2 = 33;
	static final int stagDefineButton2 = 34;
	static final int stagDefineBitsJPEG3 = 35;
	static final int stagDefineBitsLossless2 = 36;
	static final int stagDefineSprite = 39;
	static final int stagNameCharacter = 40;
	static final int stagFrameLabel = 43;
	static final int stagSoundStreamHead2 = 45;
	static final int stagDefineMorphShape = 46;
	static final int stagDefineFont2 = 48;

	/**
	 * Bits of the 5-bit flag field of a style-change record in parseShapeRecord.
	 */
	static final int eflagsMoveTo = 1;
	static final int eflagsFill0 = 2;
	static final int eflagsFill1 = 4;
	static final int eflagsLine = 8;
	static final int eflagsNewStyles = 16;
	static final int eflagsEnd = 128;

	static final int fillMaxGradientColors = 8;

	static final int fillBits = 64;

	static final int fillGradient = 16;

	static final int fillLinearGradient = 16;
	static final int fillRadialGradient = 18;

	/**
	 * Colour handles from the contour for the current fill styles, passed with every segment.
	 */
	int m_fill0 = 0;
	int m_fill1 = 0;
	/**
	 * Maps a fill-style index to a contour colour handle. Slot 0 is never written by
	 * parseShapeStyle, so it stays 0.
	 */
	int[] m_cmap = new int[16];
	/**
	 * Current pen position after transformXy, in contour units scaled by 65536.
	 */
	int m_x = 0;
	int m_y = 0;
	/**
	 * Current pen position in file units, offset by minus half the frame size.
	 */
	int m_xswf = 0;
	int m_yswf = 0;
	int m_x0 = 0;
	int m_y0 = 0;
	int m_x1 = 0;
	int m_y1 = 0;
	int m_xc = 0;
	int m_yc = 0;
	int m_xswf0;
	int m_yswf0;
	int m_xscale;
	int m_yscale;
	int m_xscale2;
	int m_yscale2;
	Vpolyn m_contour;
	InputStream m_in;
	// Stream buffer
	byte[] m_buf = new byte[128];
	int m_bufn; // number valid in m_buf
	int m_bufi; // read index in m_buf

	int m_nLineBits;
	int m_nFillBits;
	/**
	 * Stream position just past the body of the current tag.
	 */
	int m_tagEnd;
	int m_filePos;
	/**
	 * Holds the m_bitPos unread low bits of the last byte, read most significant first.
	 */
	int m_bitBuf;
	int m_bitPos;

	static final boolean TRACE = false;
	static final boolean TRACE2 = false;
	static final boolean EDGEALIGN = false;
	static final boolean XSNAP = false;
	static final int EDGEFRAC = 0xe000;

	/**
	 * Returns 0 if the point sits on an endpoint, and MAX_VALUE if the segment is a single point
	 * or the foot of the perpendicular falls outside it. For point (1,1) and segment (0,0)-(2,0),
	 * u is 32768 (one half), the foot is (1,0), and the result is 1.
	 */
	int distanceSquaredToLine(int inX, int inY,
			int inX0, int inY0,
			int inX1, int inY1)
	{
		int dx = inX - inX0;
		int dy = inY - inY0;
		if ((dx == 0 && dy == 0) || (inX == inX1 && inY == inY1)) // colocated point
			return 0;
		dx = inX1 - inX0;
		dy = inY1 - inY0;
		if (dx == 0 && dy == 0) // Colocated points
			return Integer.MAX_VALUE;

		// u is the projection parameter in 16.16 fixed point, so 65536 marks the far endpoint.
		int u = ((((inX - inX0) * dx) + ((inY - inY0) * dy)) << 16) / ((dx * dx) + (dy * dy));

		if (u < 0 || u >= 65536) // parameter not in range for line segment?
			return Integer.MAX_VALUE;

		int ddx = (inX0 + ((u * dx) >> 16)) - inX;
		int ddy = (inY0 + ((u * dy) >> 16)) - inY;
		return ddx * ddx + ddy * ddy;
	}

	/**
	 * Gets the next n bits of the bit stream.
	 */
	int getBits(int n)
	{
		int result = 0;
		int i;

		// For m_bitPos 3, m_bitBuf 0b101 and n 5, the three held bits shift left by 2 and a new
		// byte 0xC0 gets loaded. Its top two bits add 3, giving 23, and six bits remain buffered.
		while ((i = n - m_bitPos) > 0)
		{
			result |= m_bitBuf << i;
			n -= m_bitPos;
			m_bitBuf = read() & 0xff;
			m_bitPos = 8;
		}

		result |= m_bitBuf >> -i;

		m_bitPos -= n;
		m_bitBuf &= 0xff >> (8 - m_bitPos);

		return result;
	}

	/**
	 * Gets the byte.
	 */
	int getByte()
	{
		// Drops any leftover bits so the byte is read from a byte boundary.
		initBits();
		return read();
	}

	/**
	 * Gets the color; alpha is read only for version 3.
	 */
	int getColor(int version)
	{
		int r = getByte();
		int g = getByte();
		int b = getByte();
		int a = (version == 3) ? getByte() : (0);
		// Packs the colour as 0xAARRGGBB, with alpha 0 unless version is 3.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	int getDWord()
	{
		// Little-endian 32 bits.
		return getWord() | (read() << 16) | (read() << 24);

	}

	/**
	 * Reads and discards an optional pair of scale fields, an optional pair of rotate fields, and
	 * the translate fields. Its only effect is to move past them.
	 */
	void getMatrix()
	{
		initBits();

		if (getBits(1) != 0)
		{
			int nScale = getBits(5);
			getSBits(nScale); // num
			getSBits(nScale); // num
		}

		if (getBits(1) != 0)
		{
			int nScale = getBits(5);
			getSBits(nScale); // num
			getSBits(nScale); // num
		}

		int nScale = getBits(5);
		getSBits(nScale); // num
		getSBits(nScale); // num
	}

	void getRect()
	{
		initBits();
		int nRect = getBits(5);
		// Field order in the stream is xmin, xmax, ymin, ymax.
		m_x0 = getSBits(nRect);
		m_x1 = getSBits(nRect);
		m_y0 = getSBits(nRect);
		m_y1 = getSBits(nRect);
	}

	int getSBits(int n)
	{
		int v = getBits(n);
		// sign extend -> 32 bits
		if ((v & (1 << (n - 1))) != 0)
			v |= -1 << n;
		return v;
	}

	int getTag()
	{
		// The header word holds the tag code in its upper 10 bits and the length in its lower 6.
		// For example, 0x0043 gives tag 1 with length 3. A length of 0x3f means a 32-bit length
		// follows. At end of stream getWord returns -1, which yields tag -1.
		int code = getWord();
		int tag = code >> 6;
		int length1 = code & 0x3f;
		int length2 = (length1 == 0x3f) ? getDWord() : length1;
		// Set after the header is read, so it points just past the tag body.
		m_tagEnd = m_filePos + length2;
		return tag;
	}

	int getWord()
	{
		initBits();
		return read() | (read() << 8);
	}

	void getXy(int nXY)
	{
		// Both values are deltas that transformXy adds to the pen.
		transformXy(
			getSBits(nXY),
			getSBits(nXY));
	}

	void initBits()
	{
		m_bitPos = m_bitBuf = 0;
	}

	void lineTo(int x, int y)
	{
		// Segment runs from the previous transformed pen to the new one.
		int x0 = m_x;
		int y0 = m_y;
		transformXy(x, y);
		int tx0 = x0;
		int ty0 = y0;
		int tx1 = m_x;
		int ty1 = m_y;

		m_contour.line(tx0, ty0, tx1, ty1,
				m_fill0, m_fill1);
	}

	/**
	 * Make. Parse ".swf" shape into the contour initialised with the given
	 * rectangle.
	 *
	 * @param inScaling
	 *            rotation angle; 0 for none
	 */
	public void make(Vpolyn inContour, String inName,
			int aX, int aY, int aW, int aH,
			int inScaling)
	{
		m_contour = inContour;
		// Must run before open, which reads m_width from this contour to size the scale.
		inContour.init(aX, aY, aW, aH);

		if (!open(inName, inScaling))
			System.out.println("Could not open ");
	}

	/**
	 * Open.
	 *
	 * @param inScale
	 *            rotation angle; 0 for none
	 * @return true, if successful
	 */
	public boolean open(String inName, int inScale)
	{
		boolean isRead = false;
		m_filePos = 0;

		m_in = xResOpen(inName);
		if (m_in != null)
		{
			// Three signature bytes, then a version byte, all discarded.
			read(); // "CWS" or "FWS"
			read();
			read();

			read(); // version
			int fileLength = getDWord();

			getRect();
			int displayWidth = m_x1 - m_x0;
			int displayHeight = m_y1 - m_y0;

			// Offsetting the pen by minus half the frame puts the frame centre at m_xc, m_yc,
			// which is half the contour size in 16.16.
			m_xswf = -displayWidth >> 1;
			m_xswf0 = m_xswf;
			m_yswf = -displayHeight >> 1;
			m_yswf0 = m_yswf;
			m_xc = m_contour.m_width << 16;
			m_yc = m_contour.m_height << 16;
			m_xc >>= 1;
			m_yc >>= 1;
			// Contour pixels per file unit in 16.16, also used for y to keep the aspect ratio. For
			// width 64 and a 12800-unit frame this is 327, so x 6400 maps near 63.9 pixels.
			int scx = (m_contour.m_width << 16) / displayWidth;

			if (inScale != 0)
			{
				// Rotates the scaled pen by the angle using fcos, fsin and mul, with the sign
				// pattern set up for transformXy.
				int cosV = fcos(inScale);
				int sinV = fsin(inScale);
				m_xscale = mul(scx, cosV);
				m_xscale2 = mul(scx, -sinV);
				m_yscale = mul(scx, cosV);
				m_yscale2 = mul(scx, sinV);
			}
			else
			{
				m_xscale = scx;
				m_xscale2 = 0;
				int scy = scx;
				m_yscale = scy;
				m_yscale2 = 0;
			}

			getWord(); // framesPerSecond
			getWord(); // frameCount

			parseTags(false, 0);

			m_contour.finish();
			// True whenever the resource opened, whatever the tags held.
			isRead = true;
			try
			{
				m_in.close();
			}
			catch (IOException ex)
			{
			}
			m_in = null;
		}

		return isRead;
	}

	/**
	 * Parses the define shape.
	 */
	void parseDefineShape(int version)
	{
		m_fill0 = 0;
		m_fill1 = 0;
		// Each shape starts with its pen at the frame offset.
		m_xswf = m_xswf0;
		m_yswf = m_yswf0;

		int shapeId = getWord();
		// Overwrites m_x0 through m_y1 with the shape bounds.
		getRect();
		int done = 0;

		parseShapeStyle(version);
		// Bit widths used by style-change records to read fill and line style indices.
		m_nFillBits = getBits(4);
		m_nLineBits = getBits(4);

		do
			done = parseShapeRecord(version) ? 1 : 0;
		while (done == 0);

	}

	/**
	 * Parses the shape record.
	 *
	 * @return true, if the end of the shape was reached
	 */
	boolean parseShapeRecord(int version)
	{
		boolean fDone = false;
		// A first bit of 0 marks a style-change record and 1 marks an edge. A style-change record
		// with all five flags clear ends the shape.
		int fNonEdge = getBits(1);

		if (fNonEdge == 0)
		{
			int flags = getBits(5);
			if (flags != 0)
			{
				if ((flags & eflagsMoveTo) != 0)
				{
					// A move is absolute, so the pen returns to the frame offset before the
					// coordinates are added.
					m_xswf = m_xswf0;
					m_yswf = m_yswf0;
					int nXY = getBits(5);
					getXy(nXY);
				}
				if ((flags & eflagsFill0) != 0)
				{
					m_fill0 = fillColor(getBits(m_nFillBits));
				}
				if ((flags & eflagsFill1) != 0)
				{
					m_fill1 = fillColor(getBits(m_nFillBits));
				}
				if ((flags & eflagsLine) != 0)
				{
					int a = getBits(m_nLineBits);
				}
				if ((flags & eflagsNewStyles) != 0)
				{
					parseShapeStyle(version);
					m_nFillBits = getBits(4);
					m_nLineBits = getBits(4);
				}

				if ((flags & eflagsEnd) != 0)
				{
					fDone = true;
				}
			}
			else
			{
				// end of shape record
				fDone = true;
			}
		}

		else
		{
			int fLine = getBits(1);
			if (fLine != 0)
			{
				// Edge fields are stored with their width minus 2.
				int nLineWidth = getBits(4) + 2;
				int fLine2 = getBits(1);
				if (fLine2 != 0)
				{
					// X and Y change
					lineTo(
						getSBits(nLineWidth),
						getSBits(nLineWidth));
				}
				else
				{
					int fVert = getBits(1);
					if (fVert != 0)
					{
						// Y change
						lineTo(0, getSBits(nLineWidth));
					}
					else
					{
						// X change
						lineTo(getSBits(nLineWidth), 0);
					}
				}
			}
			else
			{
				int nQuadWidth = getBits(4) + 2;
				int x0 = m_x;
				int y0 = m_y;

				// The control and anchor points are each relative to the point before them.
				getXy(nQuadWidth);
				int x = m_x;
				int y = m_y;

				getXy(nQuadWidth);
				int x1 = m_x;
				int y1 = m_y;

				quad(x0, y0, x, y, x1, y1);
			}
		}
		return fDone;
	}

	private int fillColor(int index)
	{
		// Out-of-range indices give 0, like index 0.
		return (index >= 0 && index < m_cmap.length) ? m_cmap[index] : 0;
	}

	void parseShapeStyle(int version)
	{
		// A count byte of 255 means a 16-bit count follows.
		int nFillTypes = getByte();
		if (nFillTypes == 255)
		{
			nFillTypes = getWord();
		}

		// Grows the map so indices 1 to nFillTypes fit; higher slots from an earlier shape keep
		// their values.
		if (m_cmap.length <= nFillTypes)
			m_cmap = new int[nFillTypes + 1];

		for (int i = 1; i <= nFillTypes; i++)
		{
			int fillType = getByte();
			m_cmap[i] = 0;

			// Gradient and bitmap fills are read past and map to 0; only solid fills register a
			// colour with the contour.
			if ((fillType & fillGradient) != 0)
			{
				// Parse gradient ...
				getMatrix();
				int nGradColors = getByte();
				for (int j = 0; j < nGradColors; j++)
				{
					int inRatio = getByte();
					int nColor = getColor(version);
				}
			}
			else if ((fillType & fillBits) != 0)
			{
				getMatrix();
			}
			else
			{
				// Solid fill
				int rgb = getColor(version);
				m_cmap[i] = m_contour.addColor(rgb);
			}
		}

		int nLineStyles = getByte();
		if (nLineStyles == 255)
		{
			nLineStyles = getWord();
		}
		// Each line style is a width word and a colour, both discarded.
		for (int i = 1; i <= nLineStyles; i++)
		{
			int lineThickness = getWord();
			int rgb = getColor(version);
		}
	}

	/**
	 * Parses the tags.
	 */
	void parseTags(boolean inClip, int version)
	{
		if (inClip)
		{
			getWord();
			getWord();
		}

		boolean isEnd = false;
		do
		{
			// Only the three shape tags are parsed. Any other tag is skipped by reading up to
			// m_tagEnd, and tag 0 or -1 ends the loop.
			switch (getTag())
			{
				case stagEnd:
				case -1:
					isEnd = true;
					break;
				case stagDefineShape:
					parseDefineShape(0);
					break;
				case stagDefineShape2:
					parseDefineShape(2);
					break;
				case stagDefineShape3:
					parseDefineShape(3);
					break;
				default:
					while (m_filePos < m_tagEnd)
						read();
			}
		}
		while (!isEnd);
	}

	void quad(
			int x0, int y0,
			int x1, int y1,
			int x2, int y2)
	{
		// Compares whole rows (the integer part of 16.16). If the ends are within one row and the
		// control shares a row with either end, the curve becomes one segment.
		int y0f = y0 >> 16;
		int y1f = y1 >> 16;
		int y2f = y2 >> 16;
		int dy = y0f - y2f;
		// nearly horizontal within one row: draw as a straight line
		if (dy >= -1 && dy <= 1)
		{
			if (y0f == y1f || y2f == y1f)
			{
				m_contour.line(x0, y0, x2, y2, m_fill0, m_fill1);
				return;
			}
		}
		int xL = x0;
		int xC = x1;
		int xR = x2;
		int yL = y0;
		int yC = y1;
		int yR = y2;
		// Splits the curve at its middle; for L (0,0), C (4,8), R (8,0), A is (2,4), B is (6,4)
		// and the point on the curve M is (4,4).
		int xA = (xL + xC) >> 1;
		int yA = (yL + yC) >> 1;
		int xB = (xC + xR) >> 1;
		int yB = (yC + yR) >> 1;
		int xM = (xA + xB) >> 1;
		int yM = (yA + yB) >> 1;

		// Tested at half-unit resolution. A result of MAX_VALUE, from a degenerate chord or an
		// outside foot, keeps the split going.
		int dist = distanceSquaredToLine(xM >> 15, yM >> 15,
				x0 >> 15, y0 >> 15, x2 >> 15, y2 >> 15);

		// midpoint lies on the chord: draw as a straight line
		if (dist == 0)
		{
			m_contour.line(x0, y0, x2, y2, m_fill0, m_fill1);
			return;
		}
		quad(xL, yL, xA, yA, xM, yM);
		quad(xM, yM, xB, yB, xR, yR);
	}

	/**
	 * Reads the next byte of the stream, or -1 at its end.
	 */
	int read()
	{
		int result = -1;
		try
		{
			// Counts every attempt, including at end of stream, so m_filePos can pass m_tagEnd and
			// stop the skip loop.
			m_filePos++;
			if (m_bufi == m_bufn)
			{
				m_bufn = m_in.read(m_buf, 0, m_buf.length);
				m_bufi = 0;
				// At end of stream the buffer empties and -1 is returned. An IOException also
				// yields -1.
				if (m_bufn <= 0)
				{
					m_bufn = 0;
					return result;
				}
			}
			result = (m_buf[m_bufi++]) & 0xff;
		}
		catch (IOException ex)
		{
		}
		return result;
	}

	void transformXy(int x, int y)
	{
		// Adds the deltas first, and the second line then reads the updated m_xswf. It applies the
		// 2x2 scale and rotation, then shifts by the centre.
		m_x = (m_xc + m_xscale * (m_xswf += x) + m_xscale2 * (m_yswf += y));
		m_y = (m_yc + m_yscale * m_yswf + m_yscale2 * m_xswf);
	}
}
