package altaria.microedition.m3g;

/**
 * Perspective camera; AppView.xRenderCamera reads the kept projection.
 */
public class Camera extends Node {
    float m_fovy, m_ratio, m_near, m_far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        m_fovy = fovy; m_ratio = aspectRatio; m_near = near; m_far = far;
    }
}
