/*
 * Bare holder of a count, short indices and a triangles flag.
 */
package altaria.microedition.m3g;

public class IndexBuffer extends Object3D { 
	int m_n;
	
	short[] m_short;
	
	boolean m_triangles;
}
