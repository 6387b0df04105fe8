package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import x.X;
import x.Xsys;

/** Scene files through Loader.load, and what the loaded objects do when animated. */
public class LoaderTest {
  final List<byte[]> rgba = new ArrayList<>();

  /** Loads a file of one uncompressed section holding the objects; images go to rgba. */
  Object3D[] load(byte[]... objects) throws Exception {
    ByteArrayOutputStream section = new ByteArrayOutputStream();
    for (byte[] o : objects) section.write(o);
    byte[] body = section.toByteArray();
    ByteBuffer file = le(12 + 9 + body.length + 4);
    file.put((byte) 171).put(new byte[11]).put((byte) 0).putInt(13 + body.length).putInt(body.length).put(body).putInt(0);
    X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] { Xsys.class }, (proxy, method, args) -> {
      if (method.getName().equals("xImageRgba")) rgba.add((byte[]) args[1]);
      return method.getName().equals("xResOpen") ? new ByteArrayInputStream(file.array()) : null;
    });
    return Loader.load("scene.m3g");
  }

  static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

  /** An object of the class: the Object3D part (no user id, tracks or parameters), then the data. */
  static byte[] object(int type, boolean node, byte[] data) {
    int head = 12 + (node ? 2 + 8 : 0);
    ByteBuffer b = le(5 + head + data.length);
    b.put((byte) type).putInt(head + data.length).put(new byte[12]);
    // a node: no component or general transform, rendering and picking on, full alpha, no alignment
    if (node) b.put(new byte[2]).put((byte) 1).put((byte) 1).put((byte) 255).putInt(-1).put((byte) 0);
    return b.put(data).array();
  }

  @Test
  public void objectsAreReadAsTheFileHoldsThem() throws Exception {
    Object3D[] scene = load(
        // 1: fog, which is not read but still takes its index
        object(7, false, new byte[] { 0 }),
        // 2: a background with a colour of red 0x11, green 0x22, blue 0x33 and alpha 0x80
        object(4, false, le(28).put(new byte[] { 0x11, 0x22, 0x33, (byte) 0x80 }).putInt(0).put((byte) 32).put((byte) 32)
            .put(new byte[16]).put((byte) 1).put((byte) 1).array()),
        // 3: an omni light coloured 0x102030
        object(12, true, le(28).putFloat(1).putFloat(0).putFloat(0).put(new byte[] { 0x10, 0x20, 0x30 }).put((byte) Light.OMNI)
            .putFloat(1).putFloat(45).putFloat(0).array()),
        // 4: a camera with a generic projection
        object(5, true, generic()),
        // 5: a group holding the camera at index 4
        object(9, true, le(8).putInt(1).putInt(4).array()));
    Background background = (Background) scene[scene.length - 1];
    assertEquals(0x11 / 255f, background.m_r, 1e-6);
    assertEquals(0x33 / 255f, background.m_b, 1e-6);
    Light light = (Light) scene[scene.length - 2];
    assertEquals(Light.OMNI, light.m_mode);
    assertArrayEquals(new float[] { 0x10 / 255f, 0x20 / 255f, 0x30 / 255f, 1 }, light.m_color, 1e-6f);
    Group group = (Group) scene[0];
    Camera camera = (Camera) group.m_child;
    assertNotNull(camera);
    float[] m = new float[16];
    camera.m_generic.get(m);
    assertArrayEquals(matrix(), m, 0);
    assertEquals(3, scene.length);
  }

  static float[] matrix() {
    float[] m = new float[16];
    for (int i = 0; i < 16; i++) m[i] = i + 1;
    return m;
  }

  static byte[] generic() {
    ByteBuffer b = le(65).put((byte) 48);
    for (float f : matrix()) b.putFloat(f);
    return b.array();
  }

  @Test
  public void paletteImagesAreExpanded() throws Exception {
    // two palette entries, red and blue, and two pixels: blue, then red
    load(object(10, false, le(2 + 8 + 4 + 6 + 4 + 2).put((byte) Image2D.RGB).put((byte) 0).putInt(2).putInt(1)
        .putInt(6).put(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 }).putInt(2).put(new byte[] { 1, 0 }).array()));
    assertArrayEquals(new byte[] { 0, 0, (byte) 255, (byte) 255, 0, 0 }, rgba.get(0));
  }

  /** A keyframe sequence of one component with keys at 0 and 100 holding values 0 and max. */
  static byte[] keyframes(int encoding, byte[] keys) {
    ByteBuffer b = le(3 + 20 + 8 + keys.length).put((byte) 176).put((byte) 192).put((byte) encoding).putInt(100).putInt(0)
        .putInt(1).putInt(1).putInt(2);
    return object(19, false, b.putFloat(2).putFloat(4).put(keys).array());
  }

  @Test
  public void compressedKeyframesAreDecoded() throws Exception {
    Object3D[] scene = load(keyframes(1, le(10).putInt(0).put((byte) 0).putInt(100).put((byte) 255).array()),
        keyframes(2, le(12).putInt(0).putShort((short) 0).putInt(100).putShort((short) 0xffff).array()));
    // bias 2 and scale 4: the smallest value gives 2, the largest 6
    for (Object3D o : scene) assertArrayEquals(new float[] { 0, 2, 100, 6 }, ((KeyframeSequence) o).m_v, 1e-6f);
  }

  static AnimationTrack translation(float... v) {
    KeyframeSequence k = new KeyframeSequence();
    k.m_componentCount = 3;
    k.m_v = v;
    AnimationTrack t = new AnimationTrack();
    t.m_keyframe = k;
    t.m_propertyId = AnimationTrack.TRANSLATION;
    return t;
  }

  @Test
  public void animationStartsAtTheFirstKey() {
    Group node = new Group();
    node.addAnimationTrack(translation(0, 1, 2, 3, 100, 5, 6, 7));
    node.animate(0);
    float[] xyz = new float[3];
    node.getTranslation(xyz);
    assertArrayEquals(new float[] { 1, 2, 3 }, xyz, 0);
  }

  @Test
  public void skinnedMeshesShowTheStepAnimatedTo() {
    VertexArray positions = new VertexArray(1, 3, 2);
    positions.set(0, 1, new short[] { 1, 2, 3 });
    VertexBuffer vb = new VertexBuffer();
    vb.setPositions(positions, 1, null);
    SkinnedMesh mesh = new SkinnedMesh();
    mesh.m_vb = vb;
    Group skeleton = new Group();
    Group bone = new Group();
    skeleton.addChild(bone);
    mesh.m_skeleton = skeleton;
    skeleton.render(skeleton.cat(null), 1);
    skeleton.skeletonize();
    mesh.addTransform(bone, 1, 0, 1);
    // the bone moves 10 along x from time 0 to time 100
    bone.addAnimationTrack(translation(0, 0, 0, 0, 100, 10, 0, 0));
    mesh.animate(0);
    mesh.bones();
    mesh.animate(100);
    mesh.bones();
    assertEquals(11, positions.m_float.get(0), 1e-6);
    // both steps are cached now: back to the first, then to the second again
    mesh.animate(0);
    assertEquals(1, positions.m_float.get(0), 1e-6);
    mesh.animate(100);
    assertEquals(11, positions.m_float.get(0), 1e-6);
  }

  @Test
  public void shortPositionsBecomeThreeFloatsAVertex() {
    VertexArray positions = new VertexArray(2, 3, 2);
    positions.set(0, 2, new short[] { 1, 2, 3, 4, 5, 6 });
    VertexBuffer vb = new VertexBuffer();
    vb.setPositions(positions, 0.5f, new float[] { 1, 1, 1 });
    vb.shortToFloat();
    assertSame(positions, vb.m_verts);
    assertArrayEquals(new float[] { 1.5f, 2, 2.5f, 3, 3.5f, 4 }, positions.m_float.array(), 0);
  }
}
