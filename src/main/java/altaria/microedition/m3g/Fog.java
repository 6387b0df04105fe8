/*
 * Keeps fog mode, density, near and far distances and color. When a color is set, it also keeps a
 * float RGBA copy in m_color.
 */
package altaria.microedition.m3g;

public class Fog extends Object3D { 
	public static final int EXPONENTIAL = 80, LINEAR = 81; 
    
    private int color; private int mode = LINEAR; private float density = 1;
    
    /**
     * m_color stays null until setColor is first called.
     */
    public float nearDistance = 0, farDistance = 1; public float[] m_color;
    
    public int getColor() { return color; }
    
    public float getDensity() { return density; }
    
    public float getFarDistance() { return farDistance; }
    
    public int getMode() { return mode; }
    
    public float getNearDistance() { return nearDistance; }
  
    public void setColor(int argb) { this.color = argb; 
        if (m_color == null) { m_color = new float[4]; }
        
        // Each byte is scaled to 0..1. For example, 0xFF8040 gives 1.0, about 0.50 and about 0.25,
        // and the alpha byte of argb is ignored because alpha is fixed at 1.
        m_color[0] = ((argb >> 16) & 0xff) / 255f;
        m_color[1] = ((argb >> 8) & 0xff) / 255f; 
        m_color[2] = (argb & 0xff) / 255f; 
        m_color[3] = 1; 
    }
    
    public void setDensity(float density) { this.density = density; }
    
    public void setFarDistance(float distance) { this.farDistance = distance; }
    
    public void setLinear(float nearDistance, float farDistance) { this.nearDistance = nearDistance; this.farDistance = farDistance; }
    
    public void setMode(int mode) { this.mode = mode; }
    
    public void setNearDistance(float distance) { this.nearDistance = distance; }
}
