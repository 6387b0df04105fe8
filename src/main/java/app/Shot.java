package app;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Texture2D;

import x.Xmatrix;
import x.Xparticles;
import x.Xphob;
import x.Xsound;

public class Shot extends Xphob
{
static final int EXPLSPEED = 2048;
static final int NE = 30;
static final int NP = 30;
static final int SHOTSPEED = 60;

float m_dx, m_dy, m_dz;
int m_color;
int m_pi;
Xparticles m_p;
Xparticles m_explode;
int m_dead;
Xphob m_parent;

static Appearance m_ap;
static Shot m_free;
Shot m_next;
float m_zvel;

static Texture2D m_tex;

// Create = get from free list, participates in the Xphob mechanism
static Shot create(Xphob p, float x, float y, float z, Xmatrix m)
    {
    if( m_free == null )
        return new Shot(p, x, y, z, m);

    Shot s = m_free;
    m_free = s.m_next;

    s.m_parent = p;
    // Velocity
    float v[] = m.transform(0, SHOTSPEED, 0);
    s.m_dx = v[0]; s.m_dy = v[1]; s.m_dz = v[2];

    xWorld.addChild(s.m_group);
    // Reset the radius that grew by 3276 per frame after the hit. Any shot on the free list has
    // already hit, so m_explode is never null here.
    s.m_explode.m_radius = 65536;
    s.m_dead = 0;
    s.m_x = x; s.m_y = y; s.m_z = z;
    s.m_p.reset();
    s.m_color = 0x80ffff00;
    s.phStep(0);

    return s;
    }

Shot(Xphob p, float x, float y, float z, Xmatrix m)
    {
    m_parent = p;
    phSphere(0, 273.40335f);
    // Velocity
    float v[] = m.transform(0, SHOTSPEED, 0);
    m_dx = v[0]; m_dy = v[1]; m_dz = v[2];

    m_group = new Group();
    xWorld.addChild(m_group);

    if( m_ap == null )
        {
        m_ap = new Appearance();
        CompositingMode cm = new CompositingMode();
        cm.setBlending(CompositingMode.ALPHA);
        // Lets overlapping translucent particles blend instead of hiding one another.
        cm.setDepthWriteEnable(false);
        m_ap.setCompositingMode(cm);
        // m_tex must be set before the first Shot is built, because all shots share this
        // Appearance.
        m_ap.setTexture(0, m_tex);
        }
    
    m_p = new Xparticles(NP, m_ap, 8, 0x5555, 0);
    m_group.addChild(m_p.m_mesh);

    m_x = x; m_y = y; m_z = z;
    m_color = 0x80ffff00;
    phStep(0);
    }
    
@Override
protected boolean phStep(float dt)
    {
    int     k;
    boolean alive = true;

    m_pi++;
    // m_pi cycles 0..NP-1 as a ring of trail particles.
    if( m_pi == NP ) m_pi = 0;

    if( m_dead < 0 )
        {
        m_explode.update(dt, m_x, m_y, m_z);
        // After NP frames below zero the shot goes onto the free list, and returning false ends
        // its stepping.
        if( --m_dead == -NP )
            {
            m_next = m_free;
            m_free = this;
            alive = false;
            m_group.removeChild(m_explode.m_mesh);
            }
        return alive;
        }
    else if( m_dead > 0 )
        {
        m_p.update(dt, m_x, m_y, m_z);
        m_explode.m_radius += 3276;
        m_explode.update(dt, m_x, m_y, m_z);
        // Skip past 0 to -1, because 0 means still flying; the negative count then runs the
        // explosion alone.
        if( --m_dead == 0 )
            m_dead--;
        return true;
        }

    // Step the low color byte
    k = m_color + 0x20;
    if( (k & 0xff00) == (m_color & 0xff00) )
        {
        m_color = k;
        }
    else
        {
        // Saturate the low byte instead of carrying into the next one
        m_color |= 0xff;
        }
    m_p.setColor(m_pi, m_color);
    // This frame's step uses velocity from before gravity is applied.
    float vx = m_dx * dt, vy = m_dy * dt, vz = m_dz * dt;
    // Gravity
    m_dz += GRAVITY * dt;
    // Position
    int fuzz = xRan() >> 4;
    m_p.set(m_pi, fuzz + xF2x(vx), fuzz + xF2x(vy), fuzz + xF2x(vz), 0, 0, 0);
    m_x += vx; m_y += vy; m_z += vz;

    boolean hit = false;

    if( -m_camm.transform(m_x, m_y, m_z)[2] >= m_czmax - 10.0f )
        hit = true;
    if( m_z < m_tm.tZgetf(m_x, m_y) )
        hit = true;
    
    // Foolish hack detects collisions with vehicles, compares the shot's 2D position
    // with each one in turn... This is potential trouble.
    float sx = m_x, sy = m_y;
    if( !hit )
        {
		for( Xphob p = m_all; p != null; p = p.m_phNext )
			{
            float r = p.m_radius;
            if( r == 0 )
                continue;
            float d = xDistApprox(sx - p.m_x, sy - p.m_y);
            if( p != m_parent && d < r )
                {
                // Make sure Z's close up, then forget about estimates
                if( (d = m_z - p.m_z) <= -r || d >= r )
                    continue;
                // Hit! Shower this guy with sparks, and go
                m_x -= vx; m_y -= vy; m_z -= d;
                hit = true;
                
                // This is an utter, 100% fabrication. Shots are round! So collide them as
                // pairs of spheres. Problem is, there's no precedent for how much bounce
                // we must have, so I'll grab it here, out of the air.
                m_lvx = 2.0f * m_dx; m_lvy = 2.0f * m_dy; m_lvz = m_dz;

                // OK, just a tad to ensure this shot dances vertically
                if( m_lvz < 0.0f ) m_lvz = -m_lvz;
                m_cn.set(m_dx, m_dy, m_lvz);
                m_cn.normalize();
                p.m_cp.set(this);
                p.m_cp.subtract(p);
                m_cp.set(0, 0, 0);
                p.phCollide(p, this, m_cn, p.m_cp, m_cp);

                Xsound.playMultiple("hit");
                
                // Was it me? Extremely crude check of team membership, better think of something
                // more sophisticated
                Vehicle v = (Vehicle)p;
                if( v.m_robot != ((Vehicle)m_parent).m_robot )
                    v.damage();
                break;
                }
			}
        }
    else
        {
        // Runs when the shot already hit terrain or the far plane.
        Xsound.play("miss");
        }

    if( hit )
        {
        m_dead = NP;
        if( m_explode == null )
            m_explode = new Xparticles(NE, m_ap, 8, 65536, xF2x(GRAVITY));
        else
            m_explode.reset();
        // Set up the random explosion particles
        for( int i = 0 ; i < NE ; i++ )
            {
            int ex = xRanRange(-0x800, 0x800);
            int ey = xRanRange(-0x800, 0x800); 
            int ez = xRanRange(-0x800, 0x800);
            // Shrink until inside a 2048-radius sphere. A positive ez below 0x7fe keeps its value,
            // biasing sparks upward. The loop still ends: 0x7fd squared is 4182025, under 4194304.
            while( ex * ex + ey * ey + ez * ez > 1024 * 1024 * 4 )
                {
                ex >>= 1;
                ey >>= 1;
                if( ez < 0 || ez >= 0x7fe )
                	ez >>= 1;
                }
            m_explode.set(i, 0, 0, 0, 0x100 * ex, 0x100 * ey, 0x100 * ez);
            k = (i << 8) / NE;
            // Opaque, with bytes k, k, i. For example i = 15 gives k = 128 and 0xff80800f.
            k = 0xff000000 | (k << 16) | (k << 8) | i;
            m_explode.setColor(i, k);
            }
        m_explode.update(dt, m_x, m_y, m_z);
        m_group.addChild(m_explode.m_mesh);
        }
    
    m_p.update(dt, m_x, m_y, m_z);

    return alive;
    }
    }
