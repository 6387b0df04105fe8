/*
 * Stores blending, alpha-threshold, depth-offset and write or test switches as plain fields with
 * getters and setters, and does no checking or rendering work itself.
 */
package altaria.microedition.m3g;

public class CompositingMode extends Object3D { 
  public static final int ALPHA = 64, ALPHA_ADD = 65, MODULATE = 66, REPLACE = 68, MODULATE_X2 = 67; 
    		
	/**
	 * Blending starts as REPLACE, with the threshold and both offsets at zero. setBlending stores
	 * any int, not only the five constants above.
	 */
	int m_blending = REPLACE; float alphaThreshold = 0; float depthOffsetFactor = 0, depthOffsetUnits = 0;
	
	/**
	 * All four switches start enabled, so depth testing and every kind of write are on until a
	 * setter turns them off.
	 */
	boolean depthTestEnabled = true, depthWriteEnabled = true, colorWriteEnabled = true, alphaWriteEnabled = true;
	
	public float getAlphaThreshold() { return alphaThreshold; }
	
  public int getBlending() { return m_blending; }
  
  public float getDepthOffsetFactor() { return depthOffsetFactor; }
  
  public boolean isAlphaWriteEnabled() { return alphaWriteEnabled; }
  
  public boolean isColorWriteEnabled() { return colorWriteEnabled; }
  
  public boolean isDepthTestEnabled() { return depthTestEnabled; }
  
  public boolean isDepthWriteEnabled() { return depthWriteEnabled; }
  
  public void setAlphaThreshold(float newAlphaThreshold) { alphaThreshold = newAlphaThreshold; }

  public void setAlphaWriteEnable(boolean alphaWriteEnable) { this.alphaWriteEnabled = alphaWriteEnable; }
  
  public void setBlending(int blending) { this.m_blending = blending; }

  public void setColorWriteEnable(boolean colorWriteEnable) { this.colorWriteEnabled = colorWriteEnable; }
  
  /**
   * Units are stored alongside the factor, but only the factor has a getter here.
   */
  public void setDepthOffset(float factor, float units) { this.depthOffsetFactor = factor; this.depthOffsetUnits = units; }
  
  public void setDepthTestEnable(boolean depthTestEnable) { this.depthTestEnabled = depthTestEnable; }
  
  public void setDepthWriteEnable(boolean depthWriteEnable) { this.depthWriteEnabled = depthWriteEnable; }
}
