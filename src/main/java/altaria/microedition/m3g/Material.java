/*
 * Holds four lighting colors as RGBA float arrays in 0–1, plus a shininess value. setColor picks
 * an array by one of four selector constants and unpacks a packed 0xAARRGGBB int into it.
 */
package altaria.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    float[] m_ambient=new float[4];
    float[] m_diffuse;
    float[] m_specular;
    float[] m_emissive;
    float m_shininess;

    public Material(){
        // The defaults unpack to 0.2 gray for ambient and 0.8 gray for diffuse, and to black for
        // specular and emissive, all with alpha 1.
        color(0xFF333333,m_ambient);
        m_diffuse = new float[4];
        color(0xFFCCCCCC,m_diffuse);
        m_specular=new float[4];
        color(0xFF000000,m_specular);
        m_emissive = new float[4];
        color(0xFF000000,m_emissive);
    }
    
    /**
     * Unpacks 0xAARRGGBB into R, G, B, A order; for example, 0xFF333333 gives 0.2, 0.2, 0.2, 1.0.
     */
    private static void color(int rgba, float[] c) {
        c[0] = ((rgba >> 16) & 255) / 255F;//R
        c[1] = ((rgba >> 8) & 255) / 255F;//G
        c[2] = (rgba & 255) / 255F;//B
        c[3] = ((rgba >> 24) & 255) / 255F;//A
    }

    /**
     * The selector must equal one constant exactly; combined bits or other values change nothing.
     */
    public void setColor(int x, int value){
        if(x == AMBIENT) color(value,m_ambient);
        else if(x==DIFFUSE) color(value,m_diffuse);
        else if(x==SPECULAR)color(value,m_specular);
        else if(x==EMISSIVE)color(value,m_emissive);
    }
    
    public void setShininess(float s){
        m_shininess=s;
    }

}
