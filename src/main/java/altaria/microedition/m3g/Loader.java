/*
 * Builds a scene from a resource: a stream whose first byte is 137 or 255 becomes a single Image2D
 * through loadImage, one starting with 171 is parsed as a series of sections, and any other first
 * byte gives null. Each section is put into the static inputBuffer, either raw or inflated, and
 * then walked object by object. The per-class cases decode fields with the little-endian read
 * helpers and register each result in m_objects, numbered from 1 in file order. References in the
 * data are such numbers, resolved by getObject, which marks each target in m_oref. After the last
 * section, the objects that nothing referenced are returned as the roots, newest first. All of
 * this state is static, so two load calls running at once would overwrite each other's tables and
 * cursor.
 */
package altaria.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

import x.X;

public class Loader {
    static final boolean TRACE = false;

    /**
     * Capacity of the object table; slot 0 is reserved for the null reference, so one load can
     * register at most 199 objects before objectsAdd throws.
     */
    static final int OMAX = 200;
    /**
     * Objects by their index in the file; slot 0 stays null and the table is dropped when load
     * finishes.
     */
    static Object3D[] m_objects;
    /**
     * Set for every index that some reference resolved; the entries left false become the returned
     * roots.
     */
    static boolean[] m_oref;
    /**
     * Next free index in m_objects; load starts it at 1 so that index 0 can mean "no object".
     */
    static int objectCount;

    /**
     * Decoded bytes of the current section; every read helper below indexes into it.
     */
    static byte[] inputBuffer;
    /**
     * Read cursor into inputBuffer, advanced by each read helper and reset to the declared end
     * after each object.
     */
    static int inputPosition;

    /**
     * Index 0 gives null without marking anything, and indices outside the table throw. A valid
     * index that has not been filled yet (at or above objectCount) still gets marked, and it
     * returns null because that slot is empty in the freshly allocated table.
     */
    private static Object3D getObject(int oid) {
        if (oid == 0)
            return null;
        if (oid < 0 || oid >= m_objects.length)
            throw new IndexOutOfBoundsException("Object index out of range.");
        m_oref[oid] = true;
        return m_objects[oid];
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream is = X.m_sys.xResOpen(name);
        if (is == null)
            return null;
        // The first byte alone chooses the path; for images it is passed on because it has already
        // been consumed from the stream.
        int chunkType = is.read();
        if (chunkType == 137 || chunkType == 255) {
            /* plain image file */
            return loadImage(is, chunkType);
        }
        if (chunkType != 171) {
            return null;
        }
        m_objects = new Object3D[OMAX];
        m_oref = new boolean[OMAX];
        objectCount = 1;
        // Skips the other 11 header bytes, so the first section starts at byte 12.
        for (int h = 1; h < 12; h++)
            is.read();// rest of the file header

        while (true) {
            // Each section begins with a compression byte; end of stream at this point is the only
            // normal way out of the loop.
            chunkType = is.read();// compression scheme
            if (chunkType == -1)
                break;
            // The total section length is used only to size the compressed input; objectsLength is
            // the size of the decoded data and sizes inputBuffer.
            int totalLength = readInt(is);
            int objectsLength = readInt(is);
            if (objectsLength < 0)
                throw new IOException("Invalid section length.");
            inputBuffer = new byte[objectsLength];
            inputPosition = 0;
            if (chunkType == 0) {
                X.xReadFully(is, inputBuffer, 0, objectsLength);
            } else if (chunkType == 1) {
                // The compressed bytes are the section total minus 13: the compression byte (1),
                // the two lengths (8) and the checksum (4). For example, a totalLength of 113
                // leaves 100 compressed bytes.
                int srcLen = totalLength - 13;
                if (srcLen < 0)
                    throw new IOException("Invalid section length.");
                byte[] srcbuf = new byte[srcLen];
                X.xReadFully(is, srcbuf, 0, srcLen);
                Inflater zs = new Inflater();
                zs.setInput(srcbuf, 0, srcLen);
                int dstLen = 0;
                // An exception from inflate leaves dstLen at 0, so a failed inflate surfaces
                // through the length check below unless objectsLength is 0.
                try {
                    dstLen = zs.inflate(inputBuffer);
                } catch (Exception e) {
                }
                zs.end();
                // Requires the inflated output to fill inputBuffer exactly; a short result throws
                // instead of parsing stale zero bytes.
                if (dstLen != objectsLength)
                    throw new IOException("Unable to decompress data.");
            } else {
                throw new IOException("Unknown compression scheme.");
            }

            // Consumes the 4-byte checksum so that the next read starts at the next section's
            // compression byte.
            readInt(is); // checksum

            inputPosition = 0;
            // Each object is a class byte, a 4-byte length and a body. onext is fixed before the
            // body is parsed, so whatever a case consumes, the cursor ends at the declared end;
            // fields a case skips and unknown classes are passed over this way.
            while (inputPosition < objectsLength) {
                int oclass = readByte();
                int olength = readInt();
                int onext = inputPosition + olength;
                Object3D object3d;
                switch (oclass) {
                // Class 0 and unknown classes still use up an index, so later references keep
                // their numbering.
                case 0:
                    objectsAdd(null);
                    break;
                case 1:// AnimationController
                    object3d = new AnimationController();
                    loadObject3D(object3d);
                    objectsAdd(object3d);
                    AnimationController controller = (AnimationController) object3d;
                    controller.m_speed = readFloat(); // Speed
                    controller.m_weight = readFloat(); // Weight
                    controller.m_activeIntervalStart = readInt(); // Active interval start (world time)
                    controller.m_activeIntervalEnd = readInt(); // Active interval end (world time)
                    controller.m_referenceSequenceTime = readFloat(); // Reference sequence time
                    controller.m_referenceWorldTime = readInt(); // Reference world time
                    break;
                case 2:// AnimationTrack
                    object3d = new AnimationTrack();
                    loadObject3D(object3d);
                    objectsAdd(object3d);
                    AnimationTrack track = (AnimationTrack) object3d;
                    // references
                    track.m_keyframe = (KeyframeSequence) getObject(readInt());// 1
                    track.m_controller = (AnimationController) getObject(readInt());// 2
                    // data
                    track.m_propertyId = readInt(); // Property ID
                    break;
                case 3:// Appearance
                    object3d = new Appearance();
                    loadObject3D(object3d);
                    // data
                    Appearance ap3 = (Appearance) object3d;
                    ap3.setLayer(readByte());
                    // references
                    ap3.setCompositingMode((CompositingMode) getObject(readInt()));// 1
                    ap3.setFog((Fog) getObject(readInt()));// 2
                    ap3.setPolygonMode((PolygonMode) getObject(readInt()));// 3
                    ap3.setMaterial((Material) getObject(readInt()));// 4
                    // array
                    int textureCount = readLength(4);
                    for (int k = 0; k < textureCount; k++)
                        ap3.setTexture(k, (Texture2D) getObject(readInt()));// 5*
                    objectsAdd(object3d);
                    break;
                case 4:// Background
                    object3d = new Background();
                    loadObject3D(object3d);
                    // data
                    Background bg4 = (Background) object3d;
                    bg4.setColor(readRgba()); //Background color
                    bg4.setImage((Image2D) getObject(readInt()));// 1
                    // Java evaluates arguments left to right, so multi-argument calls like this
                    // one, setCrop and setDepthOffset take their values in file order.
                    bg4.setImageMode(readByte(), readByte());
                    bg4.setCrop(readInt(), readInt(), readInt(), readInt());
                    bg4.setDepthClearEnable(readBoolean());
                    bg4.setColorClearEnable(readBoolean());
                    objectsAdd(object3d);
                    break;
                case 5: // Camera
                    object3d = new Camera();
                    loadNode((Node)object3d);
                    // A projection byte of 48 reads a 16-float matrix into a generic projection;
                    // any other value reads four floats for setPerspective.
                    if (readByte() == 48) {
                        Transform tr = new Transform();
                        tr.set(readMatrix()); // user matrix*
                        ((Camera) object3d).setGeneric(tr);
                    } else {
                        ((Camera) object3d).setPerspective(readFloat(),readFloat(),readFloat(),readFloat());
                    }
                    objectsAdd(object3d);
                    break;
                case 6:// CompositingMode
                    object3d = new CompositingMode();
                    loadObject3D(object3d);
                    CompositingMode cm6 = (CompositingMode) object3d;
                    // data
                    cm6.setDepthTestEnable(readBoolean());
                    cm6.setDepthWriteEnable(readBoolean());
                    cm6.setColorWriteEnable(readBoolean());
                    cm6.setAlphaWriteEnable(readBoolean());
                    cm6.setBlending(readByte());
                    // Scales the byte from 0–255 to 0–1; for example, 128 gives about 0.502.
                    cm6.setAlphaThreshold(readByte() / 255.0f);
                    cm6.setDepthOffset(readFloat(), readFloat());
                    objectsAdd(object3d);
                    break;
                case 8:// PolygonMode
                    // data
                    object3d = new PolygonMode();
                    loadObject3D(object3d);
                    PolygonMode pm8 = (PolygonMode) object3d;
                    pm8.setCulling(readByte());
                    pm8.setShading(readByte());
                    pm8.setWinding(readByte());
                    pm8.setTwoSidedLightingEnable(readBoolean());
                    pm8.setLocalCameraLightingEnable(readBoolean());
                    pm8.setPerspectiveCorrectionEnable(readBoolean());
                    objectsAdd(object3d);
                    break;
                case 9:// Group
                    object3d = new Group();
                    loadGroup((Group)object3d);
                    objectsAdd(object3d);
                    break;
                case 10:// Image2D
                    object3d = new Image2D();
                    loadObject3D(object3d);
                    Image2D im2d = (Image2D) object3d;
                    boolean external;
                    // data
                    int format = readByte(); // Format
                    external = readBoolean(); // External reference
                    int width = readInt(); // Width
                    int height = readInt(); // Height
                    // External images get only format and size; otherwise palette bytes, when
                    // present, and pixel bytes follow.
                    if (external) {
                        im2d.create(format, width, height);
                    } else {
                        int p10PaletteLength = readLength(1);
                        byte[] paletteData = null;
                        if (p10PaletteLength > 0) {
                            paletteData = new byte[p10PaletteLength];
                            readFully(paletteData); // Palette 
                        }
                        int p10PixelLength = readLength(1);
                        byte[] p10PixelData = new byte[p10PixelLength];
                        readFully(p10PixelData); // Pixels
                        // Each pixel byte is a palette index, and its offset is the index times
                        // bpp. With RGB (bpp 3), an index of 5 copies palette bytes 15–17 to
                        // output offset i*3. Any format other than RGB uses 4 bytes per entry.
                        if (paletteData != null) {
                            // each pixel is an index into the palette's entries
                            int bpp = format == Image2D.RGB ? 3 : 4;
                            byte[] rgb = new byte[p10PixelLength * bpp];
                            for (int i = 0; i < p10PixelLength; i++)
                                System.arraycopy(paletteData, (p10PixelData[i] & 255) * bpp, rgb, i * bpp, bpp);
                            p10PixelData = rgb;
                        }
                        im2d.create(format, width, height, p10PixelData);
                    }
                    objectsAdd(object3d);
                    break;
                case 11: //TriangleStripArray
                    TriangleStripArray tri=new TriangleStripArray();
                    loadObject3D(tri);
                    // Encodings 0, 1 and 2 give an implicit start index stored as an int, a byte
                    // or a short. Encodings 128, 129 and 130 give explicit strip lengths with
                    // elements of 4, 1 or 2 bytes. Any other value reads neither and leaves start
                    // at 0 with no strip lengths.
                    int encoding = readByte(); // Encoding
                    int p11Start = 0;
                    int[] p11StripLengths = null;
                    if (encoding == 0) {
                        p11Start = readInt(); // Start (int type)
                    } else if (encoding == 1) {
                        p11Start = readByte(); // Start (byte type)
                    } else if (encoding == 2) {
                        p11Start = readShort(); // Start (short type)
                    } else {
                        if (encoding == 128) {
                            p11StripLengths = new int[readLength(4)];
                            for (int xi = 0; xi < p11StripLengths.length; xi++)
                                p11StripLengths[xi] = readInt();
                        } else if (encoding == 129) {
                            p11StripLengths = new int[readLength(1)];
                            for (int xi = 0; xi < p11StripLengths.length; xi++)
                                p11StripLengths[xi] = readByte();
                        } else if (encoding == 130) {
                            p11StripLengths = new int[readLength(2)];
                            for (int xi = 0; xi < p11StripLengths.length; xi++)
                                p11StripLengths[xi] = readShort();
                        }
                    }
                    // In every encoding the index list is read afterwards as 4-byte ints;
                    // readLength(4) checks that count*4 bytes remain.
                    int p11IndexCount = readLength(4); // Number of indices
                    int[] p11Indices = new int[p11IndexCount];
                    for (int k = 0; k < p11Indices.length; k++)
                        p11Indices[k] = readInt(); // Indices
                    // Without strip lengths, the start is narrowed to a short; with explicit
                    // strips, 0 is passed as start.
                    if (p11StripLengths == null) {
                        tri.create((short) p11Start, null,
                                p11Indices);
                    } else {
                        tri.create((short) 0, p11StripLengths,
                                p11Indices);
                    }
                    objectsAdd(tri);
                    break;
                case 12: //Light
                    Light light=new Light();
                    loadNode(light);
                    light.setAttenuation(readFloat(),readFloat(),readFloat());
                    light.setColor(readRgb());
                    light.setMode(readByte());
                    light.setIntensity(readFloat());
                    light.setSpotAngle(readFloat());
                    light.setSpotExponent(readFloat());
                    objectsAdd(light);
                    break;
                case 13: //Material
                    object3d=new Material();
                    loadObject3D(object3d);
                    // data
                    Material m13=(Material)object3d;
                    // Ambient, emissive and specular come from three bytes with alpha forced to
                    // 255 by readRgb; only diffuse carries its own alpha byte.
                    m13.setColor(Material.AMBIENT, readRgb());
                    m13.setColor(Material.DIFFUSE, readRgba());
                    m13.setColor(Material.EMISSIVE, readRgb());
                    int p13Specular = readRgb();// Specular
                    float p13float = readFloat();// Shininess
                    m13.setColor(Material.SPECULAR, p13Specular);
                    m13.setShininess(p13float);
                    external=readBoolean();// Vertex color tracking
                    objectsAdd(object3d);
                    break;
                case 14: //Mesh
                    Mesh m3g=new Mesh();
                    loadMesh(m3g);
                    objectsAdd(m3g);
                    break;
                //skip 15
                case 16: //SkinnedMesh
                    SkinnedMesh mesh=new SkinnedMesh();
                    loadMesh(mesh);
                    objectsAdd(mesh);
                    // data
                    Group skeleton=(Group)getObject(readInt());
                    mesh.m_skeleton=skeleton;
                    skeleton.render(skeleton.cat(null),1);
                    skeleton.skeletonize();
                    // Each bone entry is 16 bytes: a bone reference and three ints.
                    int k16 = readLength(16);// Number of transformations
                    while (k16-- > 0) {
                        Node bone = (Node)getObject(readInt()); //Bone
                        int p16FirstVertex = readInt(); // First vertex
                        int p16VertexCount = readInt();// Number of vertices
                        int p16Weight = readInt();// Weight
                        mesh.addTransform(bone,p16Weight,p16FirstVertex,p16VertexCount);
                    }
                    break;
                case 17:// Texture2D
                    object3d = new Texture2D();
                    loadTransformable((Transformable) object3d);
                    Texture2D t2d = (Texture2D) object3d;
                    // references
                    t2d.setImage((Image2D) getObject(readInt()));// 1
                    // data
                    t2d.setBlendColor(readRgb());
                    t2d.setBlending(readByte());
                    t2d.setWrapping(readByte(), readByte());
                    // Consumes the two filter bytes; filtering is then set to fixed values
                    // instead.
                    readByte();
                    readByte();
                    t2d.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
                    objectsAdd(object3d);
                    break;
                case 19: // KeyframeSequence
                    loadKeyframe();
                    break;
                case 20: // VertexArray
                    VertexArray va20 = new VertexArray();
                    loadObject3D(va20);
                    // data
                    // componentType > 1: 16-bit
                    int componentType = readByte();// ComponentType
                    int componentCount = readByte();// ComponentCount
                    int encoding20 = readByte(); // Encoding
                    // The vertex count is read as unsigned 16 bits, so it ranges from 0 to 65535.
                    int vertexCount = readShort(); // VertexCount
                    va20.create(vertexCount, componentCount,
                            componentType);
                    if (componentType == 1) {
                        int bufferSize20 = componentCount * vertexCount;
                        byte[] b20Buffer = new byte[bufferSize20];
                        readFully(b20Buffer); // Vertex data
                        // Delta decoding adds to each value the value componentCount positions
                        // earlier. With 3 components, bytes 10,20,30,1,2,3 make the second vertex
                        // 11,22,33; sums wrap at 8 bits.
                        if (encoding20 == 1) {// Delta encoded
                            for (int k = componentCount; k < bufferSize20; k++)
                                b20Buffer[k] = (byte) (b20Buffer[k] + b20Buffer[k - componentCount]);
                        }
                        va20.set(0, vertexCount, b20Buffer);
                    } else {
                        short[] p20ShortBuffer = new short[componentCount
                                * vertexCount];
                        for (int k = 0; k < p20ShortBuffer.length; k++)
                            p20ShortBuffer[k] = (short) (readShort()); // Vertex data
                        // Same delta decoding for shorts, wrapping at 16 bits.
                        if (encoding20 == 1) // Delta encoded
                            for (int k = componentCount; k < p20ShortBuffer.length; k++)
                                p20ShortBuffer[k] = (short) (p20ShortBuffer[k] + p20ShortBuffer[k - componentCount]);
                        va20.set(0, vertexCount, p20ShortBuffer);
                    }
                    objectsAdd(va20);
                    break;
                case 21: //VertexBuffer
                    VertexBuffer vb=new VertexBuffer();
                    loadObject3D(vb);
                    vb.setDefaultColor(readRgba());
                    VertexArray p21Positions = (VertexArray)getObject(readInt());
                    float[] translation=new float[3];
                    translation[0]=readFloat();
                    translation[1]=readFloat();
                    translation[2]=readFloat();
                    float scale=readFloat();// Scale factor
                    vb.setPositions(p21Positions, scale, translation);
                    vb.setNormals((VertexArray)getObject(readInt()));
                    vb.setColors((VertexArray)getObject(readInt()));
                    // Each texture coordinate entry is 20 bytes: a reference, three translation
                    // floats and a scale float. n is the texture unit passed to setTexCoords.
                    int k = readLength(20);
                    for (int n = 0; n < k; n++) {
                        VertexArray v = (VertexArray)getObject(readInt());
                        float[] t=new float[3];
                        t[0]=readFloat();
                        t[1]=readFloat();
                        t[2]=readFloat();
                        // Scale factor
                        vb.setTexCoords(n, v, readFloat(), t);
                    }
                    xMeshFix(vb);
                    objectsAdd(vb);
                    break;
                case 22: // "World"
                    World world = new World();
                    objectsAdd(world);
                    loadGroup(world);
                    // references
                    world.setActiveCamera((Camera)getObject(readInt()));
                    world.setBackground((Background)getObject(readInt()));
                    break;
                // The body is a zero-terminated name, and whatever X.xLoadImage returns for it,
                // null included, takes the next index.
                case 255:// ExternalReference
                    String name255 = readString();
                    Object3D external255 = X.xLoadImage(name255);
                    objectsAdd(external255);
                    break;
                default:
                    objectsAdd(null);
                    break;
                }
                // Jumps to the declared end of the object, whatever the case read.
                inputPosition = onext;
            }
        }
        inputBuffer = null;
        is.close();
        // First pass counts the non-null unreferenced objects, so the result array is sized
        // exactly.
        int dst = 0;
        for (int n = 1; n < objectCount; n++)
            if (m_objects[n] != null && !m_oref[n])
                dst++;
        Object3D[] scene = new Object3D[dst];
        // Second pass walks from the last index down to 1, so roots come out newest first. With
        // objects 1–5 and only 2 and 5 unreferenced, the result is [5, 2].
        int src = objectCount - 1;
        dst = 0;
        // unreferenced objects are the roots of the loaded scene
        while (src != 0) {
            Object3D element = m_objects[src];
            if (element != null && !m_oref[src]) {
                scene[dst++] = element;
            }
            src--;
        }
        m_objects = null;
        return scene;
    }

    private static void extent(VertexBuffer vb) {
    }
    
    public static void xMeshFix(VertexBuffer vb) {
    }

    private static void loadGroup(Group g) {
        loadNode(g);
        int k = readLength(4);
        while (k-- > 0) {
            Object3D obj = getObject(readInt());
            if (obj != null)
                g.addChild((Node)obj);
        }
    }

    /**
     * Throws once objectCount reaches OMAX.
     */
    private static void objectsAdd(Object3D object3d) {
        if (objectCount >= m_objects.length)
            throw new IndexOutOfBoundsException("Too many objects.");
        m_objects[objectCount++] = object3d;
    }

    /**
     * A negative size catches negative counts. Callers pass a long, so a count of 0x40000000
     * elements of 4 bytes does not wrap to 0 and slip past the check.
     */
    private static void checkRemaining(long size) {
        if (size < 0 || size > inputBuffer.length - inputPosition)
            throw new IndexOutOfBoundsException("Object data exceeds section length.");
    }

    /**
     * Reads a count and checks that count*elementSize bytes remain in the section before any array
     * is allocated or any loop runs. elementSize is the minimum number of bytes each element
     * takes.
     */
    private static int readLength(int elementSize) {
        int n = readInt();
        checkRemaining((long) n * elementSize);
        return n;
    }

    /**
     * Only the byte value 1 is true; any other byte, 2 included, reads as false.
     */
    private static boolean readBoolean() {
        return readByte() == 1;
    }

    /**
     * Unsigned 0–255; reading past the end of the section throws ArrayIndexOutOfBoundsException.
     */
    private static int readByte() {
        return inputBuffer[inputPosition++] & 255;
    }

    /**
     * Copies exactly b.length bytes from the cursor and moves past them; an array longer than the
     * remaining data throws from arraycopy.
     */
    private static void readFully(byte[] b) {
        System.arraycopy(inputBuffer, inputPosition, b, 0, b.length);
        inputPosition += b.length;
    }

    private static float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Little-endian; bytes 0x01 0x02 0x00 0x00 give 513. The masked bytes never overlap, so adding
     * them equals OR-ing them.
     */
    final static int readInt() {
        return (inputBuffer[inputPosition++] & 255)
            + ((inputBuffer[inputPosition++] & 255) << 8)
            + ((inputBuffer[inputPosition++] & 255) << 16)
            + ((inputBuffer[inputPosition++] & 255) << 24);
    }

    // little-endian int straight from the stream
    private static int readInt(InputStream is) throws IOException {
        // The bytes are read in file order b0..b3; b3 becomes the top byte.
        int b0 = is.read();
        int b1 = is.read();
        int b2 = is.read();
        return is.read() << 24 | b2 << 16 | b1 << 8 | b0;
    }

    /**
     * Reads bytes up to a 0 byte, which is consumed; each byte becomes the char with the same
     * value 0–255.
     */
    private static String readString() {
        StringBuffer s = new StringBuffer();
        for (;;) {
            int c = readByte();
            if (c == 0)
                break;
            s.append((char) c);
        }
        return s.toString();
    }

    /**
     * Reads 16 floats in file order into a fresh array for Transform.set.
     */
    private static float[] readMatrix() {
        float[] m = new float[16];
        for (int k = 0; k < 16; k++) {
            m[k] = readFloat();
        }
        return m;
    }

    /**
     * Reads R, G, B and packs them as 0xFFRRGGBB; for example, bytes 0x10 0x20 0x30 give
     * 0xFF102030.
     */
    private static int readRgb() {
        return 255 << 24
            | readByte() << 16
            | readByte() << 8
            | readByte();
    }

    /**
     * The file stores R, G, B, A, but the result is packed as 0xAARRGGBB, which is the layout
     * Material.color and the other setters unpack.
     */
    private static int readRgba() {
        return (readByte()  << 16)
            | (readByte()   << 8)
            | (readByte())
            | (readByte() << 24);
    }

    /**
     * Unsigned 16-bit little-endian; bytes 0xFF 0xFF give 65535, not -1.
     */
    private static int readShort() {
        return (inputBuffer[inputPosition++] & 255)
            | ((inputBuffer[inputPosition++] & 255) << 8);
    }

    /**
     * The stream's first byte was already read by load, so it goes in front of the rest. The size
     * of the rest is taken from is.available(), and the buffer is that plus one.
     */
    public static Object3D[] loadImage(InputStream is, int b128)
        throws IOException {
        int b128Length = is.available();
        byte[] b128Buffer = new byte[b128Length + 1];
        b128Buffer[0] = (byte) b128;
        X.xReadFully(is, b128Buffer, 1, b128Length);
        is.close();
        Object3D[] scene = new Object3D[1];
        Image2D im = new Image2D();
        X.m_sys.xImageDecode(im,
            b128Buffer);
        scene[0] = im;
        return scene;
    }

    /**
     * The sequence takes its index before its data is read. Each keyframe is a time int followed
     * by componentCount values, written one after another into k.m_v.
     */
    private static void loadKeyframe() {
        KeyframeSequence k = new KeyframeSequence();
        loadObject3D(k);
        objectsAdd(k);

        k.m_interpolation=readByte();
        k.m_repeatMode=readByte();
        int p19Encoding = readByte();
        k.m_duration = readInt(); // Duration
        k.m_validRangeFirst = readInt(); // ValidRangeFirst
        k.m_validRangeLast = readInt(); // ValidRangeLast
        k.m_componentCount = readInt(); // ComponentCount
        k.m_keyframeCount = readInt(); // KeyframeCount
        if (k.m_componentCount < 0 || k.m_keyframeCount < 0)
            throw new IndexOutOfBoundsException("Invalid keyframe count.");
        // Each value takes at least one byte in any encoding, so keyframeCount*(componentCount+1)
        // bytes must remain; computing this as long avoids int overflow. For example, 3 keyframes
        // with 4 components need 15 values.
        checkRemaining((long) k.m_keyframeCount * (k.m_componentCount + 1L));
        int valueCount = k.m_keyframeCount * (k.m_componentCount + 1);
        k.m_v = new float[valueCount];
        // 8 and 16-bit encodings give each component a bias and a scale first
        float[] bias = new float[k.m_componentCount];
        float[] scale = new float[k.m_componentCount];
        // Encoding 0 has no bias or scale; any nonzero encoding reads all the bias floats first,
        // then all the scale floats.
        if (p19Encoding != 0) {
            for (int s = 0; s < k.m_componentCount; s++)
                bias[s] = readFloat();
            for (int s = 0; s < k.m_componentCount; s++)
                scale[s] = readFloat();
        }
        int index = 0;
        // Encoding 0 reads raw floats, 1 maps a byte to bias+scale*b/255, and any other nonzero
        // value maps a short to bias+scale*s/65535. With bias 0 and scale 2, byte 255 gives 2.0.
        for (int n = 0; n < k.m_keyframeCount; n++) {
            k.m_v[index++] = readInt();
            for (int s = 0; s < k.m_componentCount; s++) {
                if (p19Encoding == 0) // Raw encoding
                    k.m_v[index++] = readFloat();
                else
                    k.m_v[index++] = bias[s] + scale[s] * (p19Encoding == 1 ? readByte() / 255f : readShort() / 65535f);
            }
        }
    }

    /**
     * Reads node data, then a vertex buffer reference and submesh pairs; Mesh.create keeps only
     * the first pair.
     */
    private static void loadMesh(Mesh mesh) {
        loadNode(mesh);
        VertexBuffer p14VertexBuffer = (VertexBuffer)getObject(readInt());
        // Each submesh entry is 8 bytes: an index buffer reference and an appearance reference.
        int k = readLength(8);//number of submeshes
        IndexBuffer[] ib=new IndexBuffer[k];
        Appearance[] ap=new Appearance[k];
        for(int n=0;n<k;n++){
            ib[n]=(IndexBuffer)getObject(readInt());
            ap[n]=(Appearance)getObject(readInt());
        }
        mesh.create(p14VertexBuffer,ib,ap);
    }

    /**
     * Transformable and Object3D fields come first, so the order of these reads must match the
     * file.
     */
    private static void loadNode(Node n) {
        loadTransformable(n);
        n.setRenderingEnable(readBoolean());
        n.setPickingEnable(readBoolean());
        // alpha is a float so that dividing by 255 is not integer division; 255 gives 1.0 and 128
        // about 0.502.
        float alpha=readByte();// Alpha factor
        n.setAlphaFactor(alpha/255);
        int scope=readInt();// Scope
        n.setScope(scope);
        // Alignment takes 10 bytes (two bytes and two ints); they are consumed without being
        // applied.
        boolean p3HasAlignment = readBoolean();// Has alignment
        if (p3HasAlignment) {
            // alignment data is skipped
            readByte();
            readByte();
            readInt();
            readInt();
        }
    }

    /**
     * Shared prefix of every object: a user ID, animation track references, then user parameters.
     */
    private static void loadObject3D(Object3D o) {
        o.setUserID(readInt());
        int r = readLength(4); // Number of AnimationTracks
        while (r-- > 0)
            o.addAnimationTrack((AnimationTrack)getObject(readInt()));
        // Each parameter is an int ID and a length-prefixed byte value; the bytes are read only to
        // advance the cursor.
        int k=readLength(8);// Number of user parameter fields
        for(int n=0;n<k;n++){
            int id=readInt();// ID
            int len=readLength(1);// length
            byte[] a=new byte[len];//value
            readFully(a);
        }
    }

    /**
     * Object3D fields come first, then an optional component transform and an optional 16-float
     * general matrix.
     */
    private static void loadTransformable(Transformable t) {
        loadObject3D(t);
        // data
        boolean p2HasComponentTransform = readBoolean();// Has component transform
        if (p2HasComponentTransform) {

            float tx = readFloat(); // translation
            float ty = readFloat();
            float tz = readFloat();
            // Translation is applied only when nonzero, so a zero translation leaves the existing
            // value.
            if (tx != 0 || ty != 0 || tz != 0)
                t.setTranslation(tx, ty, tz);

            float sx = readFloat(); // scale
            float sy = readFloat();
            float sz = readFloat();
            // Scale is applied only when it differs from 1 on some axis.
            if (sx != 1 || sy != 1 || sz != 1)
                t.setScale(sx, sy, sz);

            float ox = readFloat();
            float rx = readFloat();
            float ry = readFloat();
            float rz = readFloat();
            // Orientation is applied only for a nonzero angle; all four floats are read either way
            // to keep the cursor aligned.
            if (ox != 0)
                t.setOrientation(ox, rx, ry, rz);
        }
        boolean p2HasGeneralTransform =readBoolean();// Has general transform
        // The general matrix is stored in t.m_tr as a new Transform.
        if (p2HasGeneralTransform) {
            t.m_tr = new Transform();
            t.m_tr.set(readMatrix());
        }
    }
}
