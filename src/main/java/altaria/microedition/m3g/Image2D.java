/*
 * Records an image's format and size. The constructor that takes pixel bytes marks the image
 * immutable and passes the bytes to X.m_sys.xImageRgba, while the other one only stores the fields
 * and marks the image mutable.
 */
package altaria.microedition.m3g;

import x.X;

public class Image2D extends Object3D { 
	public static final int ALPHA = 96, LUMINANCE = 97, LUMINANCE_ALPHA = 98, RGB = 99, RGBA = 100;
    
    int m_format; boolean m_isMutable; public int m_width, m_height; public String m_filename;
    
    /**
     * Package-private, and every field stays at its default until one of the create methods runs.
     */
    Image2D() {}
    
    public Image2D(int format, int width, int height, byte[] image) {
    	create(format, width, height, image);
    }
    
    public Image2D(int format, int width, int height) {
    	create(format, width, height);
    }
    
    void create(int format, int width, int height) {
    	m_isMutable = true;
    	
    	this.m_format = format;
      this.m_width = width;
      this.m_height = height;
    }
    
    void create(int format, int width, int height, byte[] image) {
    	m_isMutable = false;
    	
    	this.m_format = format;
      this.m_width = width;
      this.m_height = height;
      
      X.m_sys.xImageRgba(this, image, width, height);
    }
}
