package altaria.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160, CULL_FRONT = 161, CULL_NONE = 162, SHADE_FLAT = 164, SHADE_SMOOTH = 165;

    /**
     * Defaults: back faces culled, smooth shading. AppView.xRenderMesh reads only these two.
     */
    int m_culling = CULL_BACK; int m_shading = SHADE_SMOOTH;

    public void setCulling(int mode) { m_culling = mode; }

    public void setLocalCameraLightingEnable(boolean enable) {} // not used

    public void setPerspectiveCorrectionEnable(boolean enable) {} // not used

    public void setShading(int mode) { m_shading = mode; }

    public void setTwoSidedLightingEnable(boolean enable) {} // not used

    public void setWinding(int mode) {} // not used
}
