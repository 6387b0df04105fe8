package altaria.microedition.m3g;

/**
 * Filled by the Loader: m_v holds m_keyframeCount keys of a time and m_componentCount values each.
 */
public class KeyframeSequence extends Object3D {
    int m_interpolation, m_repeatMode, m_duration, m_validRangeFirst, m_validRangeLast;

    int m_componentCount, m_keyframeCount; float[] m_v;
}
