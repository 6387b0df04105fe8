/*
 * A computer-driven truck that stays hidden until the player's shells, fuel or damage cross a
 * limit. It then appears at a random low ground spot near the player and drives until it is far
 * away and out of view, or m_wheelsDown reads -4. While hidden, phStep only tests that need and
 * calls goalSet each frame. Once shown, it runs the inherited physics, steers by comparing ground
 * heights ahead and to each side, pushes its wheels along the terrain and refreshes the dust.
 */
package app;

import altaria.microedition.m3g.Transform;

import x.Xvector;

public class Truck extends Vehicle
{
    static final int ID_TRUCK_FULL = 1;
    static final int ID_TRUCK_EMPTY = 2;
    
    static final float DIST_REBOOT_TRUCK = 50.0f;
    static final float RC = 10.0f;
    static final int LOW = 7;

    Tank m_player;

    public Truck()
    {
        m_robot = true;

        phBox(1.9166667f, 3.4166667f, 1.6666667f, 31113.3f);
        // Keep the box radius, because off() zeroes m_radius and phStep restores it from here when
        // the truck reappears.
        m_rad0 = m_radius;
    }

    boolean goalSet(boolean start)
    {
        boolean b = false;
        // The distance is 33 to 50 units. For the first placement the angle stays within half the
        // field of view plus 5; otherwise it lies 10 to 30 beyond it.
        float d = xRanRange(33, 50);
            
        float px = m_player.m_x;
        float py = m_player.m_y;
            
        int a;
        int hf = (int)(0.5f * m_cfovh);

        if (start)
        {
            a = xRanRange(-hf - 5, hf + 5);
        }
        else
        {
            // spawn outside the field of view, on either side
            a = xRanRange(hf + 10, hf + 30);

            if (xRan() < 32768)
                a = -a;
        }
        float h = m_player.m_heading + a;
        
        float x = px -  d * xSin(h);
        float y = py +  d * xCos(h);
        
        // All four tests must pass: inside the 256-unit world, not blue or red ground, height at
        // most 2.1666667, and out of view unless starting. Otherwise nothing moves and false makes
        // phStep retry next frame.
        if (x >= 0.0f && x < 256.0f && y >= 0.0f && y < 256.0f)
        if (goodSpot(x, y))
        if (m_tm.tZgetf(x, y, m_cn) <= 2.1666667f)
        if (start || !xVisible2d(x, y, m_radius))
        {
            phSetXy(x, y);
            b = true;
        }        
        return b;
    }
    
    void off()
    {
        m_group.setRenderingEnable(false);
        dustOff();
        m_radius = 0.0f;
    }
    
    @Override
    protected boolean phStep(float f)
    {
        if (!m_group.isRenderingEnabled())
        {
            // a truck only comes when the player runs low on something
            if ((m_player.m_shells > LOW
            &&  m_player.m_fuel > LOW * FUEL_UNIT
            &&  m_player.m_damage < DAMAGE_MAX_PLAYER - LOW)
            ||  (goalSet(false) == false) ) 
                return true;

            // On reappearing, restore the radius, show the model, clear m_ap, mark the truck full
            // and reset burning and damage.
            m_radius = m_rad0;

            m_group.setRenderingEnable(true);
            
            m_ap.set(0, 0, 0, 1);

            m_id = ID_TRUCK_FULL;
            vinit();
            m_damage = 1;
        }
        else
        {
            // Hide once more than 50 units from the player and not visible, or when m_wheelsDown
            // equals -4.
            if ((xDistApprox(m_player.m_x - m_x, m_y - m_player.m_y) > DIST_REBOOT_TRUCK
                 && !xVisible2d(m_x, m_y, m_radius) )
                ||  m_wheelsDown == -4)
            {
                off();
                return true;
            }
        }
        super.m_lf.set(0, 0, m_massXg);
        super.phStep(f);

        // orient the model after the physics step
        Transform t = m_t;
        t.postRotate(180, 0, 0, 1);
        t.postRotate(90, 1, 0, 0);
        m_group.setTransform(t);
            
        boolean tl = false;
        boolean tr = false;
        
        float dim = RC;
        // Probe ground 10 units ahead and to each side. height() adds 1000 to low ground, so the
        // turn goes toward the lowest side still above 2.15: that side's wheels stop and the other
        // side's speed rises by 1.5.
        float hf = height(0, dim);
        float hl = height(-dim, 0);
        float hr = height(dim, 0);
        if (hl < hf && hl <= hr) tl = true;
        else if (hr < hf) tr = true;
        
        float s = 3.3333335f;

        // No drive while burning, when all four wheels were in water on the previous step, or once
        // empty.
        if (m_burning != 0 || m_water == 4 || m_id == ID_TRUCK_EMPTY)
        {
            s = 0;
        }
        m_speed = s;
        
        float sl = s;
        float sr = s;
        if (tl)
        {
            sl = 0;
            sr *= 1.5f;
        }
        else if (tr)
        {
            sr = 0;
            sl *= 1.5f;
        }
        Xvector wv = m_wv;
        wv.set(0, sl, 0);
        m_r.multiply(wv);

        float x = m_rv.m_x;
        float y = m_rv.m_y - FEET;
        float z = -0.083333336f;

        // The wheel() calls below recount m_water. Left wheels 0 and 1 get the left speed vector;
        // right wheels 2 and 3 get the right one.
        m_water = 0;
        m_wheelsDown = wheel(0, -x, y, z) + wheel(1, -x, -y, z);

        wv.set(0, sr, 0);
        m_r.multiply(wv);
        m_wheelsDown += wheel(2, x, y, z) + wheel(3, x, -y, z);

        // sink truck into terrain (no hanging)
        if (m_wheelsDown <= 2 && m_water == 0)
        {
            // With two or fewer wheels touching on dry ground, press four points 1.6666667 below
            // the body, spread 10% wider, with zero velocity.
            wv.set(0, 0, 0);
            x *= 1.1f;
            wheel(-1, -x, y, 1.6666667f);
            wheel(-1, -x, -y, 1.6666667f);
            wheel(-1, x, y, 1.6666667f);
            wheel(-1, x, -y, 1.6666667f);            
        }
            
        dustUpdate();
        return true;
    }
}
