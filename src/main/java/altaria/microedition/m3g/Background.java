package altaria.microedition.m3g;

public class Background extends Object3D {
    /**
     * Defaults: black, colour clearing on. Only the colour reaches AppView.xRenderClear; the depth
     * buffer is always cleared there.
     */
    float m_r, m_g, m_b; boolean m_colorClearEnabled = true;

    /**
     * The alpha byte is ignored. 0xFF8000 gives 1.0, about 0.502 and 0.
     */
    public void setColor(int argb) {
        m_r = ((argb >> 16) & 0xff) / 255f;
        m_g = ((argb >> 8) & 0xff) / 255f;
        m_b = (argb & 0xff) / 255f;
    }

    public void setColorClearEnable(boolean enable) { m_colorClearEnabled = enable; }

    public void setCrop(int x, int y, int width, int height) {} // not used

    public void setDepthClearEnable(boolean enable) {} // not used

    public void setImage(Image2D image) {} // not used

    public void setImageMode(int modeX, int modeY) {} // not used
}
