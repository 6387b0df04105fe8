/*
 * One bone's weighted influence on a vertex, chained through m_next to that vertex's other
 * influences.
 */
package altaria.microedition.m3g;

class SkinnedMeshTransform {

    Node m_node;

    SkinnedMeshTransform m_next;

    float m_weight;

    SkinnedMeshTransform(Node bone, int weight,
        SkinnedMeshTransform next) {
        m_node=bone;
        m_weight=weight;
        m_next=next;
    }

}
