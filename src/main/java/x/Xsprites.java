/*
 * Loads a sprite sheet, an alpha-blended texture plus a table of texel rectangles, and adds
 * textured quads to the current Xquads batch, whose meshes hang under m_group. open must run
 * first, since the drawing and sizing methods index the table it fills. newSprite or setCurrent
 * picks the batch in m_quad. The show methods add quads at its cursor m_qx, m_qy, and update
 * pushes the batch with m_tscale.
 */
package x;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xsprites
extends X
{
    public Appearance m_ap;     /* Texture */
    public Group m_group;

    InputStream m_in;

    /**
     * Four shorts per record (x, y, width and height in texels), with room for 200 records.
     */
    short[] m_xywh;

    int     m_n;            /* N coords */
    /**
     * Record of the '!' glyph; charToId counts on from here in character order.
     */
    int     m_fontIndex;    /* First font coord/frame */
    int     m_spaceWidth;   /* iWidth */
    public int     m_fontHeight;

    Xquads    m_quad;

    boolean m_changed;

    String m_filename;

    float   m_tscale;

    /**
     * DPI divided by 300, clamped to 1..2 and applied to record sizes; 450 DPI gives 1.5 and 150
     * DPI gives 1.
     */
    public float   m_scale;


    public Xsprites()
    {
        m_group = new Group();
    }

    /**
     * Big-endian read. At end of stream both reads return -1, and (-1 << 8) | -1 is -1, so the -1
     * end marker that open checks also stops at end of file.
     */
    private short readShort()
    throws IOException
    {
        final int hi = m_in.read();
        final int lo = m_in.read();
        return (short) ((hi << 8) | lo);
    }

    /**
     * Appends "_g" to the texture name. Alpha blending is on and depth is neither tested nor
     * written.
     */
    private void tap(String tex)
    {

        final Appearance ap = new Appearance();

        CompositingMode cm = new CompositingMode();

        cm.setBlending(CompositingMode.ALPHA);

        cm.setDepthTestEnable(false);
        cm.setDepthWriteEnable(false);
        ap.setCompositingMode(cm);

        ap.setTexture(0, xLoadTexture(tex + "_g", true));

        m_ap = ap;
    }

    public  void  add(final Xquads quad)
    {
        m_group.addChild(quad.m_mesh);
    }

    /**
     * Nine-slice box of qw by qh using the RADIUS record. Corners reuse that record with
     * u or v swapped to mirror it. Edges and the centre stretch the texel span x2-2..x2-1. With qw
     * 100 and w 10, the top edge is 80 wide.
     */
    public void box(final int qw, final int qh)
    {
        final int x = m_xywh[RADIUS * 4];
        final int y = m_xywh[RADIUS * 4 + 1];
        final int w = m_xywh[RADIUS * 4 + 2];
        final int h = m_xywh[RADIUS * 4 + 3];
        final int x2 = x + w;
        final int y2 = y + h;
        final Xquads q = m_quad;
        final int qw2 = qw - (w << 1);
        final int qh2 = qh - (h << 1);
        final int x2sx = x2 - 2;
        final int y2sy = y2 - 2;
        q.add(x, y, x2, y2, w, h);
        q.add(x2sx, y2sy, x2 - 1, y2 - 1, qw2, h);
        q.add(x2, y, x, y2, w, h);
        seekXy(0, h);
        q.add(x2sx, y2sy, x2 - 1, y2 - 1, qw, qh2);
        seekXy(0, h + qh2);
        q.add(x, y2, x2, y, w, h);
        q.add(x2sx, y2sy, x2 - 1, y2 - 1, qw2, h);
        q.add(x2, y2, x, y, w, h);
    }

    /**
     * Maps '!' (33) to m_fontIndex, so 'A' (65) is record m_fontIndex + 32.
     */
    public int charToId(final char c)
    {
        return (m_fontIndex + c - 33);
    }

    /**
     * Characters up to and including space use the space width. Glyphs count one less, matching
     * the one-unit step back that showChar takes after each glyph.
     */
    public int charWidth(final char c)
    {
        if (c <= 32)
        {
            return m_spaceWidth;
        }
        return getWidth(charToId(c)) - 1;
    }

    public  void  del(final Xquads quad)
    {
        removeQ(quad);
        m_sys.xMeshDelete(quad);
    }

    /**
     * Removes children with a nonzero user ID. After each removal both i and n drop, so the child
     * that moved into slot i is checked next.
     */
    public void disposeAll()
    {
        final Group g = m_group;
        int n = g.getChildCount();

        for (int i = 0; i < n; i++)
        {

            final Node node = g.getChild(i);

            if (node.getUserID() != 0)
            {

                g.removeChild(node);
                n--;
                i--;
            }
        }
    }

    public int getFontHeight()
    {
        return m_fontHeight;
    }

    public int getHeight(final int id)
    {
        return scale(m_xywh[(id * 4) + 3]);
    }

    public int getPos()
    {
        return m_quad.getPos();
    }

    public int getWidth(final int id)
    {
        return scale(m_xywh[(id * 4) + 2]);
    }

    public  Xquads newSprite(final int maxQuads)
    {

        final Xquads q = new Xquads(maxQuads, m_ap, null);

        m_group.addChild(q.m_mesh);

        m_quad = q;

        return q;
    }

    public void open(final String filename, final float scale)
    {

        m_tscale = scale;

        m_scale = xDPI / 300.0f;

        if (m_scale < 1)
        {
            m_scale = 1;
        }
        else if (m_scale > 2)
        {
            m_scale = 2;
        }

        tap(filename);

        final StringBuffer b = new StringBuffer();

        b.append(filename);
        b.append(".bin");

        try
        {

            m_in = xResOpen(b);

            // Without the table file, m_xywh stays null and the font metrics are not set.
            if (m_in == null)
            {
                return;
            }

            m_xywh = new short[800];

            int i = 0;

            for (;;)
            {

                final short val = readShort();

                if (val == -1)
                {
                    break;
                }

                m_xywh[i++] = val;
                m_xywh[i++] = readShort();
                m_xywh[i++] = readShort();
                m_xywh[i++] = readShort();
            }

            m_in.close();

            m_n = i >> 2;
        }
        catch (final IOException e)
        {
        }

        // Metrics come from whatever was read, even if an IOException cut the table short.
        m_fontHeight = getHeight(m_fontIndex);

        m_spaceWidth = getWidth(charToId('i'));

        m_in = null;
    }

    public  void  remove(final Node node)
    {
        m_group.removeChild(node);
    }

    public  void  removeQ(final Xquads quad)
    {
        remove(quad.m_mesh);
    }

    /**
     * Truncates toward zero: at a scale of 1.5, 7 becomes 10.
     */
    public int scale(final int x)
    {
        return (int) (m_scale * x);
    }


    public void seek(final int q, final int x, final int y)
    {
        m_quad.seek(q, x, y);
    }

    public void seekXy(final int x, final int y)
    {
        m_quad.seekXy(x, y);
    }

    public void setCurrent(final Xquads q)
    {
        m_quad = q;
    }

    /**
     * Draws record n from its texel rectangle, with its width and height scaled by m_scale.
     */
    public void show(int n)
    {
        n <<= 2;
        final int x = m_xywh[n];
        final int y = m_xywh[n + 1];
        final int w = m_xywh[n + 2];
        final int h = m_xywh[n + 3];
        m_quad.add(x, y, x + w, y + h, scale(w), scale(h));
    }

    public  void show(final int n, final int w, final int h)
    {
        final int id = n << 2;
        final int x = m_xywh[id];
        final int y = m_xywh[id + 1];
        final int width = m_xywh[id + 2];
        final int height = m_xywh[id + 3];
        m_quad.add(x, y, x + width, y + height, w, h);
    }

    public void show(final String s)
    {
        final int l = s.length();
        for (int i = 0; i < l; i++)
        {
            showChar(s.charAt(i));
        }
    }

    /**
     * Draws from index i onward. A newline moves down one font height and back to lines_x, and
     * drawing stops once that next line would start at or below lines_y.
     */
    public void show(final StringBuffer s, int i, final int lines_x, final int lines_y)
    {
        final int l = s.length();

        while (i < l)
        {

            final char c = s.charAt(i++);

            if (c == '\n')
            {

                final Xquads q = m_quad;

                q.m_qy += m_fontHeight;

                if (q.m_qy >= lines_y)
                {
                    break;
                }

                q.m_qx = lines_x;
            }
            else
            {
                showChar(c);
            }
        }
    }

    /**
     * Centres by halving the spare width, so a 100-wide string on a 240-wide screen starts at 70.
     * Afterwards it moves down a line without resetting x.
     */
    public void showCenter(final String s, final int screenWidth)
    {
        m_quad.m_qx = (screenWidth - stringWidth(s)) >> 1;
        show(s);
        m_quad.m_qy += m_fontHeight;
    }

    /**
     * Control characters other than newline draw nothing and leave the cursor in place; newline
     * returns x to 0.
     */
    public void showChar(final char c)
    {
        if (c == ' ')
        {
            m_quad.m_qx += m_spaceWidth;
        }
        else if (c == '\n')
        {
            m_quad.m_qx = 0;
            m_quad.m_qy += m_fontHeight;
        }
        else if (c >= 33)
        {
            show(charToId(c));
            m_quad.m_qx -= 1;
        }
    }

    /**
     * Recurses on v / 10 so digits come out most significant first: 305 draws 3, 0, 5. A negative
     * value draws a single 0. '0' is 48, 15 past '!', so digit v is the glyph charToId('0' + v).
     */
    public void showInt(int v)
    {
        if (v >= 10)
        {
            showInt(v / 10);
            v %= 10;
        }
        else if (v < 0)
        {
            v = 0;
        }

        show(m_fontIndex + v + 15); /* Digit glyph */
    }

    public int stringWidth(final String s)
    {
        final int l = s.length();
        int width = 0;
        for (int i = 0; i < l; i++)
        {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public void update()
    {
        m_quad.update(m_tscale);
    }
}
