package altaria.microedition.m3g;

/**
 * Filled by the Loader; tracks keep a reference to it.
 */
public class AnimationController extends Object3D {
    float m_speed, m_weight, m_referenceSequenceTime;

    int m_activeIntervalStart, m_activeIntervalEnd, m_referenceWorldTime;
}
