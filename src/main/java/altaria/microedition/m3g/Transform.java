/*
 * Holds a 4x4 matrix as 16 floats in row-major order, with translation in elements 3, 7 and 11,
 * applied to column vectors. The post methods build a rotation, scale or translation in a static
 * work matrix and right-multiply it in, so the new step acts on points before the existing ones.
 * The static work objects are shared by all instances, so a matrix returned by tempT holds only
 * until the next call, and each post method uses it at once.
 */
package altaria.microedition.m3g;

import x.Xvector;

public class Transform {

    static final float DEG2RAD=0.017453292F;

    /**
     * Quaternion lengths below this are treated as zero by postRotateQuat.
     */
    static final float EPSILON=1e-08F;

    static Transform m_temp; // shared work object

    static float[] m_stack;
    static Xvector m_v;

    float[] m;

    public Transform() {
        m=new float[16];
        setIdentity();
    }

    /**
     * Builds the rotation about a unit axis into the upper 3x3 of the work matrix, leaving the
     * rest identity; e.g. 90 degrees about (0,0,1) gives c about 0 and s=1, rows (0,-1,0) and
     * (1,0,0), so (1,0,0) maps to (0,1,0).
     */
    private static Transform getRotationFromAngleAxis(float angle, float x, float y, float z) {
        Transform t=tempT();
        float[] M=t.m;
        angle*=DEG2RAD;
        float c=(float)Math.cos(angle);
        float s=(float)Math.sin(angle);
        float c_1=1-c;
        float xy=x*y;
        float yz=y*z;
        float zx=z*x;
        float xsina=x*s;
        float ysina=y*s;
        float zsina=z*s;
        float e0=x*x*c_1+c;
        float e1=xy*c_1-zsina;
        float e2=zx*c_1+ysina;
        float e4=xy*c_1+zsina;
        float e5=y*y*c_1+c;
        float e6=yz*c_1-xsina;
        float e8=zx*c_1-ysina;
        float e9=yz*c_1+xsina;
        float e10=z*z*c_1+c;
        M[0]=e0;M[1]=e1;M[2]=e2;
        M[4]=e4;M[5]=e5;M[6]=e6;
        M[8]=e8;M[9]=e9;M[10]=e10;
        return t;
    }

    /**
     * Same layout from a quaternion taken as already unit length; e.g. (0,0,0.7071,0.7071) gives
     * zz2 and zw2 about 1, the same 90-degree turn about z as the angle-axis form.
     */
    private static Transform getRotationFromQuaternion(float x, float y, float z, float w) {

        Transform t=tempT();
        float[] M=t.m;
        float xx2=2*x*x;
        float yy2=2*y*y;
        float zz2=2*z*z;
        float xy2=2*x*y;
        float xz2=2*x*z;
        float xw2=2*x*w;
        float yz2=2*y*z;
        float yw2=2*y*w;
        float zw2=2*z*w;
        M[0]=1-yy2-zz2;
        M[1]=xy2-zw2;
        M[2]=xz2+yw2;
        M[4]=xy2+zw2;
        M[5]=1-xx2-zz2;
        M[6]=yz2-xw2;
        M[8]=xz2-yw2;
        M[9]=yz2+xw2;
        M[10]=1-xx2-yy2;
        return t;
    }

    /**
     * Resetting to identity lets callers fill in only the elements they need.
     */
    private static Transform tempT() {

        if (m_temp==null) {
            m_temp=new Transform();
        }
        else {
            m_temp.setIdentity();
        }

        return m_temp;
    }

    /**
     * Copies all 16 elements into the caller's array, which must hold at least 16.
     */
    public void get(float[] m) {

        System.arraycopy(this.m,0,m,0,16);
    }

    /**
     * General inverse by Laplace expansion: q are the 2x2 minors of the top two rows and d those
     * of the bottom two, giving both the determinant and every cofactor. A singular matrix makes c
     * infinite, so the result fills with infinities or NaN instead of throwing.
     */
    public void invert() {
        float[] M=m;
        float q0=M[0]*M[5]-M[1]*M[4];
        float q1=M[0]*M[6]-M[2]*M[4];
        float q2=M[0]*M[7]-M[3]*M[4];
        float q3=M[1]*M[6]-M[2]*M[5];
        float q4=M[1]*M[7]-M[3]*M[5];
        float q5=M[2]*M[7]-M[3]*M[6];
        float d0=M[8]*M[13]-M[9]*M[12];
        float d1=M[8]*M[14]-M[10]*M[12];
        float d2=M[8]*M[15]-M[11]*M[12];
        float d3=M[9]*M[14]-M[10]*M[13];
        float d4=M[9]*M[15]-M[11]*M[13];
        float d5=M[10]*M[15]-M[11]*M[14];
        // c=1/|M|
        float c=1/(+q0*d5-q1*d4+q2*d3+q3*d2-q4*d1+q5*d0);
        // adj(M)*c
         set(
            c*(M[5]*d5-M[6]*d4+M[7]*d3),
            c*(-M[1]*d5+M[2]*d4-M[3]*d3),
            c*(M[13]*q5-M[14]*q4+M[15]*q3),
            c*(-M[9]*q5+M[10]*q4-M[11]*q3),
            c*(-M[4]*d5+M[6]*d2-M[7]*d1),
            c*(M[0]*d5-M[2]*d2+M[3]*d1),
            c*(-M[12]*q5+M[14]*q2-M[15]*q1),
            c*(M[8]*q5-M[10]*q2+M[11]*q1),
            c*(M[4]*d4-M[5]*d2+M[7]*d0),
            c*(-M[0]*d4+M[1]*d2-M[3]*d0),
            c*(M[12]*q4-M[13]*q2+M[15]*q0),
            c*(-M[8]*q4+M[9]*q2-M[11]*q0),
            c*(-M[4]*d3+M[5]*d1-M[6]*d0),
            c*(M[0]*d3-M[1]*d1+M[2]*d0),
            c*(-M[12]*q3+M[13]*q1-M[14]*q0),
            c*(M[8]*q3-M[9]*q1+M[10]*q0));
    }

    /**
     * Holds only when the upper 3x3 is orthonormal; the bottom row is forced to 0,0,0,1. E.g. a
     * pure x-translation of 5 inverts to -5.
     */
    public void invertFast() { // inverse of a rigid transform: transposed rotation, rotated and negated translation
        set(
            m[0],m[4],m[8],-m[0]*m[3]-m[4]*m[7]-m[8]*m[11],
            m[1],m[5],m[9],-m[1]*m[3]-m[5]*m[7]-m[9]*m[11],
            m[2],m[6],m[10],-m[2]*m[3]-m[6]*m[7]-m[10]*m[11],
            0,0,0,1);
    }

    public void postMultiply(Transform right) { // this = this * right
        float[] N=m;
        float n0,n1,n2,n3;
        float n4,n5,n6,n7;
        float n8,n9,n10,n11;
        float n12,n13,n14,n15;
        // Both operands are read into locals before any write, so right may be this itself.
        n0=N[0];
        n1=N[1];
        n2=N[2];
        n3=N[3];
        n4=N[4];
        n5=N[5];
        n6=N[6];
        n7=N[7];
        n8=N[8];
        n9=N[9];
        n10=N[10];
        n11=N[11];
        n12=N[12];
        n13=N[13];
        n14=N[14];
        n15=N[15];
        float[] M=right.m;
        float m0,m1,m2,m3;
        float m4,m5,m6,m7;
        float m8,m9,m10,m11;
        float m12,m13,m14,m15;
        m0=M[0];
        m1=M[1];
        m2=M[2];
        m3=M[3];
        m4=M[4];
        m5=M[5];
        m6=M[6];
        m7=M[7];
        m8=M[8];
        m9=M[9];
        m10=M[10];
        m11=M[11];
        m12=M[12];
        m13=M[13];
        m14=M[14];
        m15=M[15];
        N[0]=n0*m0+n1*m4+n2*m8+n3*m12;
        N[1]=n0*m1+n1*m5+n2*m9+n3*m13;
        N[2]=n0*m2+n1*m6+n2*m10+n3*m14;
        N[3]=n0*m3+n1*m7+n2*m11+n3*m15;
        N[4]=n4*m0+n5*m4+n6*m8+n7*m12;
        N[5]=n4*m1+n5*m5+n6*m9+n7*m13;
        N[6]=n4*m2+n5*m6+n6*m10+n7*m14;
        N[7]=n4*m3+n5*m7+n6*m11+n7*m15;
        N[8]=n8*m0+n9*m4+n10*m8+n11*m12;
        N[9]=n8*m1+n9*m5+n10*m9+n11*m13;
        N[10]=n8*m2+n9*m6+n10*m10+n11*m14;
        N[11]=n8*m3+n9*m7+n10*m11+n11*m15;
        N[12]=n12*m0+n13*m4+n14*m8+n15*m12;
        N[13]=n12*m1+n13*m5+n14*m9+n15*m13;
        N[14]=n12*m2+n13*m6+n14*m10+n15*m14;
        N[15]=n12*m3+n13*m7+n14*m11+n15*m15;
    }

    public void postRotate(float degree, float x, float y, float z) {
        if (m_v==null)
            m_v=new Xvector();
        m_v.set(x,y,z);
        m_v.normalize();
        // The angle-axis builder expects a unit axis, hence the normalization into m_v first.
        postMultiply(getRotationFromAngleAxis(degree,m_v.m_x,m_v.m_y,m_v.m_z));
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        // len is the squared length; e.g. (0,0,0,2) gives 4, a length of 2 and the unit quaternion
        // (0,0,0,1); a length below EPSILON returns with the matrix unchanged.
        float len=qw*qw+qx*qx+qy*qy+qz*qz;
        if (len<1||len>1) { // normalize only when not already unit length
            len=(float)Math.sqrt(len);
            if (len<EPSILON) {
                return;
            }
            else {
                qx/=len;
                qy/=len;
                qz/=len;
                qw/=len;
            }
        }
        postMultiply(getRotationFromQuaternion(qx,qy,qz,qw));
    }

    public void postScale(float sx, float sy, float sz) {
        Transform t=tempT();
        // Multiplying this by a diagonal matrix scales this's first three columns by sx, sy and
        // sz.
        t.m[0]=sx;
        t.m[5]=sy;
        t.m[10]=sz;
        postMultiply(t);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t=tempT();
        // Right-multiplying adds this's upper 3x3 applied to (tx,ty,tz) to the translation column;
        // for an identity this it simply becomes (tx,ty,tz).
        t.m[3]=tx;
        t.m[7]=ty;
        t.m[11]=tz;
        postMultiply(t);
    }

    /**
     * Overwrites all 16 elements, unlike the builders above, and divides by the squared length so
     * any non-zero quaternion yields a pure rotation; e.g. (0,0,0,2) gives len_1=0.25 and
     * e0=4*0.25=1, the identity.
     */
    final void quatToMatrix(float x, float y, float z, float w) {
        float[] M=m;
        float ww=w*w;
        float xx=x*x;
        float yy=y*y;
        float zz=z*z;
        float len_1=1/(xx+yy+zz+ww);
        float e0=(xx-yy-zz+ww)*len_1;
        float e5=(-xx+yy-zz+ww)*len_1;
        float e10=(-xx-yy+zz+ww)*len_1;
        float e4=2*(x*y+z*w)*len_1;
        float e1=2*(x*y-z*w)*len_1;
        float e8=2*(x*z-y*w)*len_1;
        float e2=2*(x*z+y*w)*len_1;
        float e9=2*(y*z+x*w)*len_1;
        float e6=2*(y*z-x*w)*len_1;
        M[0]=e0;M[1]=e1;M[2]=e2;M[3]=0;
        M[4]=e4;M[5]=e5;M[6]=e6;M[7]=0;
        M[8]=e8;M[9]=e9;M[10]=e10;M[11]=0;
                    M[12]=0;M[13]=0;M[14]=0;M[15]=1;
    }

    void set(float e0 , float e1 , float e2 , float e3 , float e4 , float e5 , float e6, float e7, float e8 , float e9 , float e10 , float e11 , float e12 , float e13 , float e14, float e15) {
        float[] M=m;
        M[0]=e0;M[1]=e1;M[2]=e2;M[3]=e3;
        M[4]=e4;M[5]=e5;M[6]=e6;M[7]=e7;
        M[8]=e8;M[9]=e9;M[10]=e10;M[11]=e11;
        M[12]=e12;M[13]=e13;M[14]=e14;M[15]=e15;
    }

    public void set(Transform transform) {

        set(transform.m);
    }

    public void set(float[] m) {

        System.arraycopy(m,0,this.m,0,16);
    }

    public void setIdentity() {

        set(
                1,0,0,0,
                0,1,0,0,
                0,0,1,0,
                0,0,0,1);
    }

    /**
     * Transforms in place an array of consecutive 4-component vectors, so its length must be a
     * multiple of 4; e.g. an x-translation of 5 turns (1,2,3,1) into (6,2,3,1) but leaves the
     * direction (1,2,3,0) unchanged.
     */
    public void transform(float[] vin) {

        int n=vin.length;
        for(int i=0;i<n;i+=4) {
            float x=vin[i];
            float y=vin[i+1];
            float z=vin[i+2];
            float w=vin[i+3];
            vin[i]=m[0]*x+m[1]*y+m[2]*z+m[3]*w;
            vin[i+1]=m[4]*x+m[5]*y+m[6]*z+m[7]*w;
            vin[i+2]=m[8]*x+m[9]*y+m[10]*z+m[11]*w;
            vin[i+3]=m[12]*x+m[13]*y+m[14]*z+m[15]*w;
        }
    }

    public void transpose() {

        float[] M=this.m;
        float t=M[1];
        M[1]=M[4];
        M[4]=t;
        t=M[2];
        M[2]=M[8];
        M[8]=t;
        t=M[3];
        M[3]=M[12];
        M[12]=t;
        t=M[6];
        M[6]=M[9];
        M[9]=t;
        t=M[7];
        M[7]=M[13];
        M[13]=t;
        t=M[11];
        M[11]=M[14];
        M[14]=t;
    }
}
