/*
 * Keeps its children in a singly linked list that runs through Node.m_next, with m_child as the
 * head, and passes animate, render, skeletonize and bonify down that list. skeletonize must run
 * before bonify, because bonify multiplies by the m_inverse that skeletonize stores.
 */
package altaria.microedition.m3g;

public class Group extends Node {
	
	public Node m_child;
	
	Transform m_inverse;

	/**
	 * Walks to the tail and returns early if node is already a child. Clearing node.m_next makes
	 * the appended node the end of the list.
	 */
	public void addChild(Node node) { Node p = null;
	
		for (Node c = m_child; c != null; p = c, c = c.m_next)
			if (c == node) return;

		node.m_next = null;
		
		if (p == null) {
			m_child = node;
		} else {
			p.m_next = node;
		}
	}

	public void animate(int time) {
		super.animate(time);
        
		for (Node n = m_child; n != null; n = n.m_next) {
			n.animate(time);
		}
	}

	void bonify(Transform t) {
		for (Node n = m_child; n != null; n = n.m_next) {
			n.bonify(n.cat(t));
		}

		m_t.postMultiply(m_inverse);
	}

	/**
	 * Searches only the direct children by m_id and returns null if none matches.
	 */
	public Object3D find(int id) {
		Node n = m_child; 
		
		while (n != null && n.m_id != id) { n = n.m_next; }
	
		return n;
	}

	public Node getChild(int i) { Node n = m_child;
	
		// Returns null when i is past the end, and the first child when i is negative.
		while (i-- > 0 && n != null) { n = n.m_next; } 
		
		return n;
	}

	public int getChildCount() { int i = 0; Node n = m_child; 
		
		while (n != null) { i++; n = n.m_next; }
	
		return i;
	}

	public void removeChild(Node node) { Node p = null;
	
		for (Node c = m_child; c != null; p = c, c = c.m_next) {
			if (c == node) {
				if (p == null) {
					m_child = node.m_next;
				} else {
					p.m_next = node.m_next;
				}

				return;
			}
		}
	}

	void render(Transform t, float a) {
	    for (Node n = m_child; n != null; n = n.m_next) {
			// A disabled child is skipped together with its subtree. Otherwise alpha multiplies
			// down the tree, so 0.5 under 0.8 gives 0.4.
			if (!n.m_enabled)continue;
	    			n.render(n.cat(t), n.m_alpha * a);
	    }
	}

	/**
	 * Stores a copy of this group's inverted m_t before recursing into the children.
	 */
	void skeletonize() { Transform t = new Transform(); t.set(m_t); t.invert(); m_inverse = t;
	
	    for (Node n = m_child; n != null; n = n.m_next) {
	    			n.skeletonize();
	    }
	}
}
