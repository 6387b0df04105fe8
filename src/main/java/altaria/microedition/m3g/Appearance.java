/*
 * Holds the fog, material, texture, polygon-mode and compositing-mode objects used to draw a mesh.
 * Only one texture slot is kept, so setTexture and getTexture ignore their index argument.
 */
package altaria.microedition.m3g;

public class Appearance extends Object3D { 
	public Fog m_fog; public Material m_material; public Texture2D m_texture; public PolygonMode m_pm; public CompositingMode m_cm;
	
	public CompositingMode getCompositingMode() { return m_cm; }

	public Material getMaterial() { return m_material; }

	public Texture2D getTexture(int i) { return m_texture; }

	public void setCompositingMode(CompositingMode cm) { m_cm = cm; }

	public void setFog(Fog fog) { m_fog = fog; }

	public void setLayer(int i) {} // not used

	public void setMaterial(Material m) { m_material = m; }

	public void setPolygonMode(PolygonMode pm) { m_pm = pm; }

	public void setTexture(int i, Texture2D t) { m_texture = t; }
}
