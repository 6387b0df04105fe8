/*
 * Stores a light's mode and an RGBA color that starts as opaque white. Attenuation, intensity and
 * spot settings are accepted but discarded.
 */
package altaria.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128, DIRECTIONAL = 129, OMNI = 130, SPOT = 131;
   
    /**
     * Mode defaults to DIRECTIONAL.
     */
    int m_mode = DIRECTIONAL; float[] m_color = new float[4];
    
    public Light() { m_color[0] = 1; m_color[1] = 1; m_color[2] = 1; m_color[3] = 1; } 
    
    public void setAttenuation(float constant, float linear, float quadratic) { // not used
    }
    
    /**
     * Only red, green and blue are read from c, so m_color[3] stays 1 and the top byte of c is
     * ignored.
     */
    public void setColor(int c) { 
    	m_color[0] = ((c >> 16) & 0xff) / 255f;
    	m_color[1] = ((c >> 8) & 0xff) / 255f; 
    	m_color[2] = (c & 0xff) / 255f; 
    }
  
    public void setIntensity(float intensity) { // not used
    }

    public void setMode(int mode) { this.m_mode = mode; }
    
    public void setSpotAngle(float angle) { // not used
    }
    
    public void setSpotExponent(float exponent) { // not used
    }
}
