/*
 * Samples a keyframe sequence at a given time and writes the result into a node as either a
 * translation or an orientation. m_v holds interleaved records, each a time followed by its
 * component values. The last time and record index are cached, so calls with rising times resume
 * the scan where the previous call stopped.
 */
package altaria.microedition.m3g;

public class AnimationTrack extends Object3D { int m_propertyId;

	KeyframeSequence m_keyframe; AnimationController m_controller;

	/**
	 * m_cachet starts at -1, so the first call with any other time runs the lookup.
	 */
	AnimationTrack m_next; int m_cachet = -1; int m_cachei;

	public static final int TRANSLATION = 275, ORIENTATION = 268; 

	private static float bilurp(float t, float f, float g) { return f + (g - f) * t; }

    void animate(int t, Node node) { 
        // Calling again with the cached time leaves the node untouched, and an earlier time
        // restarts the scan at record 0.
        if (t != m_cachet) { 
            int i = m_cachei;  if (t < m_cachet) { i = 0; } m_cachet = t; 
            
            KeyframeSequence kf = m_keyframe; 
            
            float v[] = kf.m_v; int n = v.length; int k = kf.m_componentCount + 1;
            
            // Stops at the first record whose time is at least t, or at the last record if t is
            // later than all of them.
            while (!(t <= v[i])) { i += k; if (i >= n) { i -= k; break; } } 
            
            // A hit on record 0 is bumped to record 1 when one exists, so that a previous record
            // is always available.
            if (i == 0 && n > k) { i = k; }
            
            m_cachei = i; 
            int h = i - k;  float ifrom;  if (h < 0) { ifrom = 0; } else { ifrom = v[i-k]; }
            
            // Example with k = 4, times 0 and 100, t = 25: i = 4, h = 0, w = 0.25, so x = x0 + (x1
            // - x0) * 0.25. With t = 150 the scan stops on the last record and w is clamped to 1.
            float w = (t - ifrom) / (v[i] - ifrom);  if (w < 0) { w = 0; } else if (w > 1) { w = 1; } 
            
            switch (m_propertyId) { 
                case ORIENTATION: {
                        float a = v[i+1]; float b = v[i+2]; float c = v[i+3]; float d = v[i+4]; 
                        
                        // Each of the four components is blended on its own with the same weight
                        // w.
                        if (h >= 0) { 
                            float e = v[h+1]; float f = v[h+2]; float g = v[h+3]; float j = v[h+4]; 
                            a = bilurp(w, e, a); b = bilurp(w, f, b); c = bilurp(w, g, c); d = bilurp(w, j, d);
                        } 
                        node.setOrientationQuat(a, b, c, d); 
                    } 
                    return;

                case TRANSLATION: { 
                        float x = v[i+1], y = v[i+2], z = v[i+3]; 
                        
                        if (h >= 0) { 
                            float fx = v[h+1], fy = v[h+2], fz = v[h+3]; 
                            
                            x = bilurp(w, fx, x); y = bilurp(w, fy, y); z = bilurp(w, fz, z);
                        } 
                        node.setTranslation(x, y, z); 
                    } 
                    return; 
            } 
        } 
    } 
}
