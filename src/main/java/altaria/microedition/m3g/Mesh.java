/*
 * A node that holds one vertex buffer, one index buffer and one appearance. render stores the
 * alpha factor on the vertex buffer, then passes all three with the transform to
 * X.m_sys.xRenderMesh.
 */
package altaria.microedition.m3g;

import x.X;

public class Mesh extends Node {

    public VertexBuffer m_vb;
    IndexBuffer m_ib;
    Appearance m_ap;

    Mesh() {
    }

    public Mesh(VertexBuffer vb, IndexBuffer ib, Appearance ap) {
        m_vb = vb;
        m_ib = ib;
        m_ap = ap;
    }

    /**
     * Only the first element of each array is kept, so both arrays need at least one entry.
     */
    void create(VertexBuffer vb, IndexBuffer[] ib, Appearance[] ap) {
        m_vb = vb;
        m_ib = ib[0];
        m_ap = ap[0];
    }

    /**
     * The index is ignored; the single appearance is returned for any index.
     */
    public Appearance getAppearance(int index) {
        return m_ap;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return m_ib;
    }

    public VertexBuffer getVertexBuffer() {
        return m_vb;
    }

    @Override
    void render(Transform m, float alphaFactor) {
        // The alpha factor is written to the vertex buffer before the call, so a buffer shared by
        // several meshes holds the last value set.
        m_vb.m_a = alphaFactor;
        X.m_sys.xRenderMesh(
            m_vb,
            m_ib,
            m_ap,
            m);
    }

    public void setAppearance(int index, Appearance ap) {
        m_ap=ap;
    }

}
