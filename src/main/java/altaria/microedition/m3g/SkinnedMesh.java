/*
 * Deforms mesh vertex positions by weighted bone matrices and caches the result per time step.
 * addTransform builds a linked list of bone influences per vertex; init converts the packed shorts
 * to rest-pose floats and normalizes each vertex's weights, so all influences must be added before
 * the first animate or render. animate either reuses a cached step's buffer or animates the
 * skeleton and flags the mesh, and render then runs bones to blend and cache new positions.
 */
package altaria.microedition.m3g;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SkinnedMesh extends Mesh {

    static final int ATIME=100;
    static final int CACHEN=141;

    int m_anim;
    /**
     * One buffer per time step, indexed by time/ATIME, so entry sec covers times sec*ATIME through
     * sec*ATIME+99.
     */
    FloatBuffer[] m_cache;
    boolean m_changed;
    Group m_skeleton;
    SkinnedMeshTransform[] m_sv; // indexed by vertex; null where no bone affects the vertex
    float[] m_v0; // rest pose vertex positions as floats

    private void init() {
        VertexArray v=m_vb.m_verts;
        short[] sa=v.m_short;
        int n=v.m_numVertices*3;
        float[] fa=new float[n];
        m_v0=fa;
        float[] vb=m_vb.m_vbias;
        if (vb==null)
            vb=new float[3];
        float vs=m_vb.m_vscale;
        // Three components per vertex, stored padded to four shorts, e.g. short 10, scale 0.5,
        // bias 1 gives 6.0.
        for(int i=0,j=0;i<n;++i,j+=2) { // 拷贝并转换到float
            fa[i]=sa[j++]*vs+vb[0];
            i++;
            fa[i]=sa[j++]*vs+vb[1];
            i++;
            fa[i]=sa[j]*vs+vb[2];
        }
        v.m_short=null;
        v.m_sb=null;
        m_cache=new FloatBuffer[CACHEN];
        m_anim=-1; // initialize
        n=v.m_numVertices;
        for(int i=0;i<n;++i) { // normalize weights
            SkinnedMeshTransform t=m_sv[i];
            if (t==null)
                continue;
            // Example: raw weights 1 and 3 sum to 4 and become 0.25 and 0.75.
            float sw=0;
            // sum
            for(SkinnedMeshTransform u=t;u!=null;u=u.m_next)
                sw+=u.m_weight;
            // norm
            for(;t!=null;t=t.m_next) {
                t.m_weight/=sw;
            }
        }
    }

    public void addTransform(Node bone, int weight, int firstVertex, int numVertices) {
        if (m_sv==null) { // 只申请一次即可。。。
            m_sv=new SkinnedMeshTransform[m_vb.m_verts.m_numVertices];
        }
        int n=firstVertex+numVertices;
        for(int i=firstVertex;i<n;++i) {
            // Each new entry goes to the head of the vertex's list, so a vertex covered by two
            // calls keeps both influences.
            m_sv[i]=new SkinnedMeshTransform(bone,weight,m_sv[i]);
        }
    }

    public void animate(int time) {
        // Example: time 1234 gives sec 12 and time2 1200; a later call with any time up to 1299
        // returns at the check below.
        int sec=time/ATIME;
        int time2=sec*ATIME;
        if (time2==m_anim) { // same time step as the last animation
            return;
        }
        if (m_cache==null) {
            init();
        }
        // A cached step reuses its stored positions without moving the skeleton.
        FloatBuffer v=m_cache[sec];
        if (v!=null) {
            m_anim=time2;
            VertexArray j=m_vb.m_verts;
            j.m_float=v;
            j.m_update=true;
        }
        else {
            m_anim=time2; // set new time
            super.animate(time2);
            m_skeleton.animate(time2);
            m_changed=true;
        }
    }

    public void bones() {
        Group skel=m_skeleton;
        skel.bonify(skel.cat(null));
        float[] v0=m_v0;
        if (v0==null) {
            init();
            v0=m_v0;
        }
        VertexArray va=m_vb.m_verts;
        float[] fv=new float[va.m_numVertices*va.m_numComponents];
        FloatBuffer fb=FloatBuffer.wrap(fv);
        va.m_float=fb;
        // Filling the buffer with the rest pose first leaves vertices without influences at their
        // rest position, since the loop skips them; the rewind below lets readers start at element
        // 0.
        fb.put(v0);
        ((Buffer)fb).position(0);
        m_cache[m_anim/ATIME]=fb;
        va.m_update=true;
        int n=va.m_numVertices;
        int j=0;
        for(int i=0;i<n;++i) { // apply
            float x=v0[j];
            float y=v0[j+1];
            float z=v0[j+2];
            SkinnedMeshTransform t=m_sv[i];
            if (t==null) {
                j+=3;
            }
            else {
                float xx=0, yy=0, zz=0;
                for(;t!=null;t=t.m_next) {
                    float w=t.m_weight;
                    float[] M=t.m_node.m_t.m;
                    // Each bone's row-major matrix moves the rest position, with translation in
                    // elements 3, 7 and 11, and the results are summed by weight; e.g. weights
                    // 0.25 and 0.75 with x-translations 4 and 8 move x by 7.
                    xx+=(M[0]*x+M[1]*y+M[2]*z+M[3])*w;
                    yy+=(M[4]*x+M[5]*y+M[6]*z+M[7])*w;
                    zz+=(M[8]*x+M[9]*y+M[10]*z+M[11])*w;
                }
                fv[j++]=xx;
                fv[j++]=yy;
                fv[j++]=zz;
            }
        }
    }

    void render(Transform transform, float alphaFactor) {
        if (m_changed) {
            bones();
            m_changed=false;
        }
        super.render(transform,alphaFactor);
    }

}
