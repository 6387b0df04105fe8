package render;

public class Vpolyn extends V
{
   static final boolean CACHEON = true;
   static final boolean XSNAP = true;
   static final int EYBITS = 0;
   static final int EYSHIFT = 16;
   static final int TBITS = 6;
   public static final int TMAX = (1 << TBITS) - 1;
   public static final int X0BITS = 13;
   public static final int X0MAX = (1 << X0BITS) - 1;
   public static final int TSHIFT = X0BITS;
   static final int XSTEPBITS = 32 - 19;
   static final int XSTEPMAX = (1 << XSTEPBITS) - 1;
   public static final int XSTEPSHIFT = 32 - XSTEPBITS;
   public static final int EXBITS = 4;
   static final int EXMASK = (1 << EXBITS) - 1;
   public static final int EXSHIFT = 16 - EXBITS;
   public int[] m_et;
   int edgeCount;
   int gapY;
   int gapSize;
   int m_width;
   int widthFixed;
   int m_height;
   int m_heightf;
   public int[] m_ybucket;
   public int m_colorn;
   public int[] m_texlibi;
   public int[] m_color;
   public int m_rotate;
   public int[] m_ylast;
   int m_cachey;
   int m_cachex0;
   int m_cachex1;
   int m_cachet;
   int m_cachehit;
   int m_cachen;

   public int addColor(int color) {
      int n;
      for (n = 0; n < this.m_colorn; ++n) {
         if (color == this.m_color[n]) {
            return n;
         }
      }

      ++this.m_colorn;
      this.m_color[n] = color;
      return n;
   }

   // Edge entries pack the x step (bits 19 and up), the color index (bits 13-18) and the start x (bits 0-12).
   // The table keeps a free gap behind row gapY so inserts only move the rows in between.
   void addEdge(int x0, int y0, int x1, int r, int g, boolean b) {
      // Start x values above X0MAX are clamped so they fit the 13-bit field; for example, 9000
      // becomes 8191.
      if (x0 > X0MAX) {
         x0 = X0MAX;
      }

      // The step is signed in its 13 bits.
      int slope = x1 - x0;
      if (slope < -4095) {
         slope = -4095;
      } else if (slope > 4095) {
         slope = 4095;
      }

      // Row y0's edges lie in m_et from m_ybucket[y0] up to m_ybucket[y0 + 1]. When the gap
      // follows row y0, the row's end index includes the gap, so the gap is subtracted.
      int[] ybucket = this.m_ybucket;
      int i = ybucket[y0];

      int e = ybucket[y0 + 1];
      int ne;
      if (y0 + 1 == this.gapY) {
         e -= this.gapSize;
      }

      int[] oldedgetable = this.m_et;

      // Finds the insert slot that keeps the row sorted by start x. On equal x with b set, the new
      // edge goes before the first entry with a larger step. Otherwise it goes after all equal
      // entries.
      while(true) {
         if (i >= e) {
            break;
         }

         ne = this.m_et[i];
         x1 = ne & X0MAX;
         if (x0 < x1 || x0 == x1 && b && slope < ne >> XSTEPSHIFT) {
            break;
         }

         ++i;
      }

      // x1 now holds the gap length.
      x1 = this.gapSize;
      // When the gap is used up, the table grows by 2048 slots. The new slots form a gap right
      // after row y0, so every later row start moves up by 2048.
      if (x1 == 0) {
         x1 = 2048;
         this.edgeCount += 2048;
         this.m_et = allocInt(this.edgeCount);
         System.arraycopy(oldedgetable, 0, this.m_et, 0, e);
         System.arraycopy(oldedgetable, e, this.m_et, e + 2048, this.edgeCount - e - 2048);
         oldedgetable = this.m_et;

         for(ne = y0 + 1; ne <= this.m_height; ++ne) {
            ybucket[ne] += 2048;
         }
      } else if (y0 + 1 < this.gapY) {
         System.arraycopy(oldedgetable, e, oldedgetable, e + x1, ybucket[this.gapY] - x1 - e);

         for(ne = y0 + 1; ne < this.gapY; ++ne) {
            ybucket[ne] += x1;
         }
      } else if (this.gapY < y0 + 1) {
         int ncopy = ybucket[this.gapY];
         System.arraycopy(oldedgetable, ncopy, oldedgetable, ncopy - x1, ybucket[y0 + 1] - ncopy);

         for(ne = this.gapY; ne < y0 + 1; ++ne) {
            ybucket[ne] -= x1;
         }

         if (y0 >= this.gapY) {
            i -= x1;
            e -= x1;
         }
      }

      // From here on the gap sits directly behind row y0, so further edges on nearby rows move
      // little data.
      this.gapY = y0 + 1;
      if ((x1 & 0) != 0) {
         this.gapSize = x1 + 1;
         System.arraycopy(oldedgetable, i + 1, oldedgetable, i, e - i - 1);
      } else {
         // The new edge takes one gap slot: the row's tail from i shifts right by one to free slot
         // i.
         this.gapSize = x1 - 1;
         System.arraycopy(oldedgetable, i, oldedgetable, i + 1, e - i);
      }

      // g must be within 0..TMAX, or it spills into the step bits. For example, x0=100, g=3 and
      // slope=-5 decode back as e & X0MAX = 100, e >> TSHIFT & TMAX = 3 and e >> XSTEPSHIFT = -5.
      oldedgetable[i] = slope << XSTEPSHIFT | g << TSHIFT | x0;
   }

   public void draw(byte[] data, int width, int height, int x0, int y0, int x1, int y1, int xStart, int scanline, int stepWidth) {
      // xy indexes 3-byte RGB pixels, and stride skips the part of each row outside x0..x1.
      int xy = (y0 * width + x0) * 3;
      int stride = (width - (x1 - x0)) * 3;
      int[] edgetable = this.m_et;

      while(y0 < y1) {
         int x_accum = xStart;
         // scanline and x_accum are 16.16 positions in edge-table space that advance by stepWidth
         // per pixel. The edge rows come from the scanline's integer part.
         int ey = scanline >> 16;
         int edge_offset = this.m_ybucket[ey];
         int edge_max = this.m_ybucket[ey + 1];
         int fillcol = this.m_color[0];

         int x;
         int edge;
         int edge_x;
         int edge_xstep;
         int edge_x1;
         int bx;
         int i;
         int b;
         int flushx;
         int edgecol;
         for(x = x0; edge_offset < edge_max && x < x1; ++edge_offset) {
            edge = edgetable[edge_offset];
            // Edge x values are in 1/16 pixel, so shifting left by 12 turns them into 16.16 like
            // x_accum. The edge spans edge_x at the row's top to edge_x1 at its bottom, swapped so
            // edge_x is the smaller.
            edge_x = (edge & X0MAX) << 12;
            edge_xstep = (edge >> XSTEPSHIFT) << 12;
            edge_x1 = edge_x + edge_xstep;
            if (edge_x1 < edge_x) {
               bx = edge_x;
               edge_x = edge_x1;
               edge_x1 = bx;
               edge_xstep = -edge_xstep;
            }

            // Pixels wholly left of the pixel holding edge_x get the current fill color.
            for(flushx = edge_x & -65536; x_accum < flushx && x < x1; ++x) {
               data[xy++] = (byte)(fillcol >> 16);
               data[xy++] = (byte)(fillcol >> 8);
               data[xy++] = (byte)fillcol;
               x_accum += stepWidth;
            }

            edgecol = this.m_color[edge >> TSHIFT & TMAX];

            // pixels crossed by the edge get a coverage-weighted blend of both colors
            for(flushx += 65536; x_accum < edge_x1 && x < x1; ++x) {
               // i is a 16-bit coverage weight. An edge inside one pixel uses its mean fraction:
               // an upright edge at 1.5 px gives 32768 + 0, half of each color. Other cases use
               // triangle areas at the edge's first and last pixels and a divided distance for
               // pixels in between.
               if (edge_x1 <= flushx) {
                  i = (edge_x & '\uffff') + (edge_xstep >> 1);
               } else if (x_accum < flushx) {
                  bx = flushx - edge_x;
                  i = 65536 - (bx * bx / edge_xstep >> 1);
               } else if (x_accum < (edge_x1 & -65536)) {
                  i = 65536 - div((x_accum & -65536) + 32768 - edge_x, edge_xstep);
               } else {
                  bx = edge_x1 & '\uffff';
                  i = bx * bx / edge_xstep >> 1;
               }

               b = bilurpRgb(edgecol, fillcol, i);
               data[xy++] = (byte)(b >> 16);
               data[xy++] = (byte)(b >> 8);
               data[xy++] = (byte)b;
               x_accum += stepWidth;
            }

            // Everything right of an edge takes that edge's color until the next edge.
            fillcol = edgecol;
         }

         // A final fill color value of 0 leaves the rest of the row's bytes unchanged, while xy
         // still advances past them.
         if (fillcol == 0) {
            x = x1 - x;
            if (x > 0) {
               xy += x * 3;
            }
         } else {
            while(x < x1) {
               data[xy++] = (byte)(fillcol >> 16);
               data[xy++] = (byte)(fillcol >> 8);
               data[xy++] = (byte)fillcol;
               ++x;
            }
         }

         ++y0;
         xy += stride;
         scanline += stepWidth;
      }

   }

   public int finish() {
      // Closes the gap by moving everything behind it back and lowering those row starts, which
      // makes the table contiguous. The return value is the number of entries in use.
      int gaplen = this.m_ybucket[this.gapY];
      if (this.gapSize != 0 && this.gapY <= this.m_height) {
         System.arraycopy(this.m_et, gaplen, this.m_et, gaplen - this.gapSize, this.edgeCount - gaplen);

         for(int ne = this.gapY; ne <= this.m_height; ++ne) {
            this.m_ybucket[ne] -= this.gapSize;
         }
      }

      // Each row's lookup hint is reset to its first edge for getXy2.
      for(int i = 0; i < this.m_height; ++i) {
         this.m_ylast[i] = this.m_ybucket[i];
      }

      return this.edgeCount - this.gapSize;
   }

   public int getRgb(int a, int b) {
      return this.m_color[this.getXy(a, b)];
   }

   public int getTexture(int a, int b) {
      return this.m_texlibi[this.getXy(a, b)];
   }

   /**
    * a and b are 16.16 positions. After a >>= 12, x is in the same 1/16-pixel units as the edges.
    * A point on the cached row inside [m_cachex0, m_cachex1) reuses m_cachet, and points out of
    * bounds give index 0.
    */
   public final int getXy(int a, int b) {
      int retval;
      if (a >= 0 && a < this.widthFixed && b >= 0 && b < this.m_heightf) {
         a >>= 12;
         if (b >> 16 == this.m_cachey && a >= this.m_cachex0 && a < this.m_cachex1) {
            retval = this.m_cachet;
         } else {
            retval = this.getXy2(a << 12, b);
         }
      } else {
         retval = 0;
      }

      return retval;
   }

   /**
    * yr is the fraction down the row, so an edge's x at this point is elast + (xs * yr >> 16).
    */
   public final int getXy2(int a, int b) {
      int x = a >> 12;
      int y = b >> 16;
      int yr = b & 0xFFFF;
      this.m_cachey = y;
      this.m_cachex0 = 0;
      int emax = this.m_ybucket[y + 1];
      int[] edgetable = this.m_et;
      int i = this.m_ylast[y];
      if (i < emax) {
         int elast;
         int xs;
         int t;
         // step back from the last hit edge until an edge lies left of x
         while(true) {
            int e = edgetable[i];
            elast = e & X0MAX;
            xs = e >> XSTEPSHIFT;
            // An edge with both ends left of x bounds the span. If it is the row's last edge, 0 is
            // returned and cached for everything to its right.
            if (x >= elast && x > elast + xs) {
               this.m_cachex0 = elast + (xs * yr >> 16);
               t = e >> TSHIFT & TMAX;
               if (++i == emax) {
                  this.m_cachex1 = Integer.MAX_VALUE;
                  this.m_cachet = 0;
                  return 0;
               }
               break;
            }

            // Reaching the row's first edge without a match means the point lies before every
            // edge, so index 0 applies.
            if (i == this.m_ybucket[y]) {
               t = 0;
               break;
            }

            --i;
            this.m_ylast[y] = i;
         }

         // step forward over the edges that still lie left of x
         for(; i < emax; ++i) {
            int e = edgetable[i];
            elast = e & X0MAX;
            xs = e >> XSTEPSHIFT;
            if (x < elast && x <= elast + xs) {
               break;
            }

            // Each edge passed here becomes the span's left bound and gives its color index. Its
            // position is stored as the next call's starting hint.
            int rx = elast + (xs * yr >> 16);
            if (x < rx) {
               break;
            }

            this.m_ylast[y] = i;
            this.m_cachex0 = rx;
            t = e >> TSHIFT & TMAX;
         }

         this.m_cachet = t;
         this.m_cachex1 = elast + (xs * yr >> 16);
         return t;
      } else {
         this.m_cachex1 = Integer.MAX_VALUE;
         this.m_cachet = 0;
         return 0;
      }
   }

   void init(int width, int height, int edgecount, int colorn) {
      this.setNcolors(colorn);
      this.setWidthHeight(width, height);
      // With EYBITS 0 there is one bucket per row plus one end entry. On reuse, the existing table
      // and its capacity are kept and edgecount is not consulted.
      int escancount = (height << EYBITS) + 1;
      if (this.m_ybucket != null) {
         for(int i = escancount; i-- != 0; this.m_ybucket[i] = 0) {
            ;
         }
      } else {
         this.m_ybucket = allocInt(escancount);
         this.m_ylast = allocInt(escancount);
         this.edgeCount = edgecount;
         this.m_et = allocInt(this.edgeCount);
      }

      // Initially every row is empty and the whole table is one gap after the last row.
      this.gapY = height;
      this.m_ybucket[height] = this.edgeCount;
      this.gapSize = this.edgeCount;
   }

   /**
    * Coordinates are 16.16. Edges along a single row add nothing. Downward edges swap r and g,
    * while upward edges swap their endpoints instead. This decides which color ends up in g, the
    * color draw uses right of the edge.
    */
   public void line(int x0, int y0, int x1, int y1, int r, int g) {
      int y0i = y0 >> 16;
      int y1i = y1 >> 16;
      int y_abs = y1i - y0i;
      if (y_abs != 0) {
         if (y_abs > 0) {
            int trg = r;
            r = g;
            g = trg;
         } else {
            int tx0 = x0;
            x0 = x1;
            x1 = tx0;
            y0 = y0i;
            y0i = y1i;
            y1i = y0;
            y_abs = -y_abs;
         }

         // x values keep only their whole pixels, scaled to 1/16. For example, 10 px to 13 px over
         // 3 rows gives x_step = (48 << 16) / 3, one pixel per row.
         int x0i = x0 >> 16;
         x0i <<= 4;
         x1 >>= 16;
         x1 <<= 4;
         int x_step = x1 - x0i << 16;
         if (y_abs > 1) {
            x_step /= y_abs;
         }

         // Rows y0i through y1i - 1 each get one edge, for example rows 2, 3 and 4 for rows 2 to
         // 5. The last edge ends exactly at x1, and b is set only for the first row.
         --y1i;
         y0 = x0i << 16;

         for(int y = y0i; y < y1i; ++y) {
            int nx = y0 + x_step;
            this.addEdge(y0 >> 16, y, nx >> 16, r, g, y == y0i);
            y0 = nx;
         }

         this.addEdge(y0 >> 16, y1i, x1, r, g, y1i == y0i);
      }

   }

   public void setColor(int n, int color) {
      this.m_color[n] = color;
   }

   void setNcolors(int n) {
      this.m_color = new int[n];
      this.m_texlibi = new int[n];
      this.m_colorn = 1;
   }

   public void setTexture(int n, int t) {
      this.m_texlibi[n] = t;
   }

   /**
    * The fixed-point limits match the 16.16 coordinates that getXy checks.
    */
   public void setWidthHeight(int width, int height) {
      this.m_width = width;
      this.m_height = height;
      this.widthFixed = width << 16;
      this.m_heightf = height << 16;
   }
}
