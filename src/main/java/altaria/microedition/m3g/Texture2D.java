package altaria.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208, FILTER_LINEAR = 209, FILTER_NEAREST = 210;
    public static final int WRAP_CLAMP = 240, WRAP_REPEAT = 241;

    /**
     * Defaults: repeat on both axes, base level only and nearest texel. AppView.xRenderMesh uploads
     * m_image with these settings.
     */
    Image2D m_image; int m_wrapS = WRAP_REPEAT, m_wrapT = WRAP_REPEAT;
    int m_levelFilter = FILTER_BASE_LEVEL, m_imageFilter = FILTER_NEAREST;

    Texture2D() {}

    public Texture2D(Image2D image) { m_image = image; }

    public void setBlendColor(int rgb) {} // not used

    public void setBlending(int func) {} // not used

    public void setFiltering(int levelFilter, int imageFilter) { m_levelFilter = levelFilter; m_imageFilter = imageFilter; }

    public void setImage(Image2D image) { m_image = image; }

    public void setWrapping(int wrapS, int wrapT) { m_wrapS = wrapS; m_wrapT = wrapT; }
}
