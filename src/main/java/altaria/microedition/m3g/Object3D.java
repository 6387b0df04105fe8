/*
 * Holds an integer user ID and an arbitrary user object for scene objects; in this base class
 * addAnimationTrack ignores its argument and find always returns null.
 */
package altaria.microedition.m3g;

public class Object3D {

    public boolean m_update;

    int m_id;

    Object m_impl;

    Object m_object;

    static final boolean DEBUG=false;

    int m_init;

    public void addAnimationTrack(AnimationTrack track) {
        // does nothing in base class
    }

    public Object3D find(int userID) {
        return null;
    }

    public int getUserID() {
        return m_id;
    }

    public Object getUserObject() {
        return m_object;
    }

    public void setUserID(int userID) {
        m_id=userID;
    }

    public void setUserObject(Object userObject) {
        m_object=userObject;
    }

}
