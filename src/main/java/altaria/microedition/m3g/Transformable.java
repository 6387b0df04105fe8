/*
 * Keeps a local transform as up to four optional parts, translation, orientation matrix, scale and
 * a general matrix, each allocated on first set and treated as identity while unset.
 * catCompositeTransform post-multiplies them in the order translate, rotate, scale, matrix, so a
 * point passes through the general matrix first and the translation last.
 */
package altaria.microedition.m3g;

import x.Xvector;

public class Transformable extends Object3D {

    float m_angle;

    Xvector m_pos;

    Transform m_rot;

    Xvector m_scale;

    Transform m_tr;

    void catCompositeTransform(Transform t) {
        if (m_pos!=null)
            t.postTranslate(m_pos.m_x,m_pos.m_y,m_pos.m_z);
        if (m_rot!=null)
            t.postMultiply(m_rot);
        if (m_scale!=null)
            t.postScale(m_scale.m_x,m_scale.m_y,m_scale.m_z);
        if (m_tr!=null)
            t.postMultiply(m_tr);
    }

    public void getCompositeTransform(Transform t) {
        // With only the general matrix set it is copied directly, skipping the identity start and
        // the multiplications.
        if (m_pos==null&&m_rot==null&&m_scale==null) {
            if (m_tr!=null) {
                m_tr.get(t.m);
            }
            else {
                t.setIdentity();
            }
        }
        else {
            t.setIdentity();
            catCompositeTransform(t);
        }
    }

    public void getTransform(Transform t) {
        if (m_tr==null)
            t.setIdentity();
        else {
            m_tr.get(t.m);
        }
    }

    public void getTranslation(float[] t) {
        if (m_pos==null) {
            t[0]=0;
            t[1]=0;
            t[2]=0;
        }
        else {
            t[0]=m_pos.m_x;
            t[1]=m_pos.m_y;
            t[2]=m_pos.m_z;
        }
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        // An existing matrix is reset so the new orientation replaces the old one rather than
        // adding to it.
        if (m_rot==null) {
            m_rot=new Transform();
        }
        else {
            m_rot.setIdentity();
        }
        m_rot.postRotate(angle,ax,ay,az);
    }

    /**
     * quatToMatrix overwrites the whole matrix, so no identity reset is needed here.
     */
    void setOrientationQuat(float qx, float qy, float qz, float qw) {
        if (m_rot==null) {
            m_rot=new Transform();
        }
        m_rot.quatToMatrix(qx,qy,qz,qw); // zeroed last column
    }

    public void setScale(float sx, float sy, float sz) {
        if (m_scale==null) {
            m_scale=new Xvector();
        }
        m_scale.set(sx,sy,sz);
    }

    public void setTransform(Transform t) {
        if (m_tr==null) // build
        {
            m_tr=new Transform();
        }
        m_tr.set(t); // copy
    }

    public void setTranslation(float tx, float ty, float tz) {
        if (m_pos==null) {
            m_pos=new Xvector();
        }
        m_pos.set(tx,ty,tz);
    }
}
