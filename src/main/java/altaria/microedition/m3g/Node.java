package altaria.microedition.m3g;

/**
 * Scene node with an alpha factor, a rendering flag, a chain of animation tracks and a cached
 * composite matrix m_t.
 */
public class Node extends Transformable {

    float m_alpha;

    AnimationTrack m_anim=null;

    public Node m_next;

    Transform m_t=null;

    boolean m_enabled;

    public Node() {
        m_alpha=1.0f;
        m_enabled=true;
    }

    public void addAnimationTrack(AnimationTrack at) {
        // Pushes the track at the head, so animate runs tracks newest first; the track's own
        // m_next is overwritten.
        at.m_next=this.m_anim;
        this.m_anim=at;
    }

    public void animate(int time) {
        if (m_anim==null)
            return;
        AnimationTrack at=m_anim;
        while (at!=null) {
            at.animate(time,this);
            at=at.m_next;
        }
    }

    void bonify(Transform t) {
        // default is not to do anything
    }

    // composite transform of this node, appended to t when t is given
    Transform cat(Transform t) {
        // The result always lives in m_t and is reused, so a caller must copy it before the next
        // cat or t() call.
        if (m_t==null) {
            m_t=new Transform();
        }
        if (t==null) {
            getCompositeTransform(m_t);
        }
        else {
            // Start from the parent's matrix, then append this node's own translation, rotation,
            // scale and matrix.
            t.get(m_t.m);
            catCompositeTransform(m_t);
        }
        return m_t;
    }

    public boolean getTransformTo(Node refer, Transform t) {
        // Copies the matrix last computed by cat or t(); one of them must have run, or m_t is
        // still null.
        t.set(m_t);
        return true;
    }

    public boolean isRenderingEnabled() {
        return m_enabled;
    }

    void render(Transform th, float alpha) {
        // not to do anything
    }

    public void setAlphaFactor(float alpha) {
        m_alpha=alpha;
    }

    public void setPickingEnable(boolean enable) {
        // not to do anything
    }

    public void setRenderingEnable(boolean enabled) {
        m_enabled=enabled;
    }

    public void setScope(int scope) {
        // not to do anything
    }

    void skeletonize() {
        // default is not to do anything
    }

    /**
     * Creates on first use the same matrix that cat fills.
     */
    Transform t() {
        if (m_t==null) {
            m_t=new Transform();
        }
        return m_t;
    }
}
