package t;

import x.Xvector;

/**
 * Terrain model: texture, height and light lookups over the world grid. Integer positions carry 8
 * fractional bits.
 */
public interface Tmodel {
  int tTget(int x, int y);
  boolean tLineIntersect(int x0, int y0, int x1, int y1, int z1, int[] out);
  float tZgetf(float x, float y);
  float tZgetf(float x, float y, Xvector n);
  int tIget(int x, int y);
  int tZget(int x, int y);
  void textureSet(Terrain t, int set);
}
