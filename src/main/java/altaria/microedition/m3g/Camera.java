package altaria.microedition.m3g;

/**
 * Perspective camera, or a generic one with its own projection matrix; AppView.xRenderCamera
 * reads the kept projection.
 */
public class Camera extends Node {
    float m_fovy, m_ratio, m_near, m_far; Transform m_generic;

    public void setGeneric(Transform transform) { m_generic = transform; }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        m_fovy = fovy; m_ratio = aspectRatio; m_near = near; m_far = far; m_generic = null;
    }
}
