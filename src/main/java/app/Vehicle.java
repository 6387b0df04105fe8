/*
 * Shared vehicle behaviour on the Xphob physics body: wheel contacts with the terrain model, spot
 * and height probes, damage and burning. One particle system serves for both wheel dust and fire
 * smoke. Each step, a subclass resets m_water, calls wheel() per contact point, then calls
 * dustUpdate(), which reads the m_wheelsDown, m_water, m_speed and m_burning values set in that
 * step. damage() leads to burn(), which makes the particles exist and be shown; dustUpdate()
 * counts the fire down and, for robots, hides them when it ends.
 */
package app;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Texture2D;

import x.Xparticles;
import x.Xphob;
import x.Xquads;
import x.Xsound;
import x.Xvector;

public class Vehicle extends Xphob
{
    static final int DAMAGE_MAX_ENEMY = 2;

    static final float BURN_TIME = 3;
    
    static final boolean DUSTALL = true;
    Xparticles m_dust;

    float m_rad0;
    boolean m_robot;
    Xquads m_shadow;

    void shadowInit()
    {
    }
    
    void shadowUpdate()
    {
    }

    /**
     * Returns 1 when the body point touches ground, else 0. Each water contact also raises
     * m_water.
     */
    int wheel(int wheelIndex, float x, float y, float radiusOverride)
    {
        float radius = radiusOverride;

        Xvector p = super.m_cp;
        p.set(x, y, radius);
        
        // Rotate the body-frame point into world axes; radiusOverride serves as the point's height
        // above the body origin.
        super.m_r.multiply(p);

        x = p.m_x + m_x;
        y = p.m_y + m_y;
        float wz = p.m_z + m_z;
        
        float z = m_tm.tZgetf(x, y, m_cn);

        boolean water = false;

        // low ground on blue texture is water
        if (z <= 1.5f)
        if (m_tm.tTget((int)(x*256), (int)(y*256)) == Tswf.TBLUE)
        {
            // Blue ground at height 1.5 or less is water. The surface drops 1.6 when the body
            // centre is also on blue, else only 0.8, so shore wheels sink less.
            if (m_tm.tTget((int)(m_x*256), (int)(m_y*256)) == Tswf.TBLUE)
                z -= 1.6f;

            else
                z -= 0.8f;

            water = true;
            m_water++;
        }

        float dz = wz - z;
        
        if (dz < 0)
        {
            // Only a point below the surface collides, with -1 in water and -1.05 on land as the
            // fourth argument to phCollidePlane.
            float r = 0;
            if (water)
                r = -1.0f;
            else
                r = -1.0f - 0.05f;
                
            phCollidePlane(m_cn, p, 1.0f, r, m_wv, dz);
            
            return 1;            
        }

        return 0;
    }

    Vehicle()
    {
        vinit();
    }

    boolean goodSpot(float x, float y)
    {
        // Input has 8 fractional bits.
        int i = m_tm.tTget((int)(x*256), (int)(y*256));
        // Blue and red ground are rejected; x and y are scaled to 8 fractional bits for tTget.
        return i != Tswf.TBLUE && i != Tswf.TRED;
    }

    /**
     * Ground height at a body-frame offset. Ground at 2.15 or lower is reported 1000 higher, so
     * lower probes favour dry ground.
     */
    float height(float x, float y)
    {
        Xvector v = m_cp;
        v.set(x, y, 0);
        m_r.multiply(v);
        x = v.m_x + m_x;
        y = v.m_y + m_y;
        float z = m_tm.tZgetf(x, y, m_cn);
        if (z <= 2.15f)
            z += 1000;
        return z;
    }

    static final int FUEL_UNIT = 1000;
    
    static final int DAMAGE_MAX_PLAYER = 100;
    
    float m_burning;
    float m_speed;
    int m_water;
    static final boolean SHADOW = false;
    int m_wheelsDown;
    
    Xvector m_wv = new Xvector();

    void vinit()
    {
        m_burning = 0;
        // Damage starts at 1, so one damage() call brings an enemy to DAMAGE_MAX_ENEMY.
        m_damage = 1;
    }

    void burn()
    {
        // Create the particles on the first burn, or show them again after dustOff().
        if (m_dust == null)
        {
            dustInit();
        }
        else
        {
            Xparticles s = m_dust;
            s.m_mesh.setRenderingEnable(true);
            xWorld.addChild(s.m_mesh);            
        }
        if (m_robot)
        {
            // Robots add m_damage*3 seconds on each hit, while a player always restarts at 3.
            m_burning += m_damage * BURN_TIME;
        }
        else
        {
            m_burning = BURN_TIME;
        }
    }
    
    void damage()
    {
        m_damage++;
        // Only robots with m_id 0 count, and only on the call that brings damage exactly to 2;
        // trucks use ids 1 and 2.
        if (m_damage == DAMAGE_MAX_ENEMY)
        if (m_enemies > 0)
        if (m_id == 0)
        if (m_robot)
        {
            Xsound.play("stinger");
            m_enemies--;
        }
        burn();
    }
   
    static Appearance m_sap;

    private static final Appearance tap() // shadow
    {
        // One alpha-blended appearance, built on first use and shared by every vehicle.
        Appearance sap = m_sap;
        if (sap == null)
        {
            m_sap = sap = new Appearance();
        
            Texture2D t = xLoadTexture("fade.png", true);
            sap.setTexture(0, t);
        
            CompositingMode cm = new CompositingMode();
            cm.setBlending(CompositingMode.ALPHA);
            sap.setCompositingMode(cm);
        }
        return sap;
    }    

    void dustInit()
    {
        // burn() sets m_burning after this call, so the reset here does not cancel the new burn.
        m_burning = 0;
        
        Appearance a = new Appearance();
        CompositingMode cm = new CompositingMode();
        cm.setBlending(CompositingMode.ALPHA);
        cm.setDepthWriteEnable(false);
        a.setCompositingMode(cm);
        a.setTexture(0, Shot.m_tex);
        // 60 particles; dustUpdate writes them as a ring that wraps at s.m_n.
        m_dust = new Xparticles(60, a, 8, 32768, xF2x(-2.6811666f));
        m_dust.link();
        m_dust.update(0, 0, 0, 0);
    }
    
    void dustOff()
    {
        if (m_dust != null)
        {
            m_dust.m_mesh.setRenderingEnable(false);
            xWorld.removeChild(m_dust.m_mesh);            
        }
    }
    
    void dustUpdate()
    {
        Xparticles s = m_dust;
        
        if (s != null)
        {
            if (!s.m_mesh.isRenderingEnabled())
            {
                s.m_mesh.setRenderingEnable(true);
                xWorld.addChild(s.m_mesh);            
            }
            
            int d;

            // Dust strength is |16*m_av.m_z| plus 6*m_speed; the truck's 3.3333335 speed alone
            // gives 20.
            d = (int)(16*m_av.m_z);
            if (d < 0)
                d = -d;
            d += (int)(6 * m_speed);

            boolean smokeup = false;
            // The fire counts down only while the vehicle is below its maximum damage, so a
            // destroyed robot keeps burning.
            if (m_burning > 0)
            {
                if (m_robot)
                {
                    if (m_damage < DAMAGE_MAX_ENEMY)
                        m_burning -= xTsec;
                }
                else if (m_damage < DAMAGE_MAX_PLAYER)
                {
                    m_burning -= xTsec;
                }
                if (m_burning < 0)
                {
                    // When burnt out, robots hide the particles and return. Below 1 second no dust
                    // is made, and from 1 upward smoke rises.
                    m_burning = 0;
                    if (m_robot)
                    {
                        dustOff();
                        return;
                    }
                }            
                else if (m_burning < 1)
                    d = 0;
                else
                    smokeup = true;
            }
                
            int i;

            // Emit when smoking, or with dust strength above 4, some wheel touching and no wheel
            // in water.
            if (smokeup || ((d > 4) && m_wheelsDown != 0 && m_water == 0))
            {
                i = s.m_i;                
                
                Xvector lv = m_lv;
                
                // Particles get an eighth of the body velocity plus an upward kick that is larger
                // for smoke.
                int vx = xF2x(lv.m_x) >> 3;
                int vy = xF2x(lv.m_y) >> 3;
                int vz = xF2x(lv.m_z) >> 3;

                {
                    vz += (smokeup ? 351425 : 43928);
                }

                int x, y, z;
                if (smokeup)
                {
                    x = 0;
                    y = 0;
                    z = 0;
                }
                else
                {
                    // trail behind a wheel, alternating sides
                    Xvector p = m_cp;
                    // The offset is rotated into world axes, and odd ring slots mirror it in x.
                    p.set(m_rv.m_x - FEET, -m_rv.m_y, 0);
                    if ((i & 1) != 0)
                        p.m_x = -p.m_x;

                    m_r.multiply(p);

                    x = xF2x(p.m_x);
                    y = xF2x(p.m_y);
                    z = xF2x(p.m_z);
                }

                int j = 0;
                
                // Runs once per step: advance the ring index, wrapping to 0, and overwrite that
                // slot.
                while (j < 1)
                {
                    i++;
                    if (i >= s.m_n)
                        i = 0;

                    j++;

                    int vix = xRanRange(-43690, 43690);
                    int viy = xRanRange(-43690, 43690);
                    int viz = xRanRange(0, 43690);

                    if (smokeup)
                    {
                        // Smoke starts beside the body origin, offset by half its random sideways
                        // velocity.
                        x = (int)(x + 0.5f*vix);
                        y = (int)(y + 0.5f*viy);
                        s.setColor(i, 0x80400000);
                    }
                    else
                    {
		        s.setColor(i, 0x50ffffff);
                    }
                    s.set(i, x, y, z, vix + vx, viy + vy, viz + vz);
                }
                s.m_i = i;
            }
            // Advanced with frame time and body position on every call, even when nothing was
            // emitted.
            s.update(xTsec, m_x, m_y, m_z);
        }
    }    

    short xF2s(float f)
    {
        // Scales to 8 fractional bits, so 1.5 becomes 384.
        return (short)(f*256);
    }
}
