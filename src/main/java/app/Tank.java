/*
 * Runs one tracked vehicle per physics step, driven either by player control flags or by a
 * three-state steering and gunnery routine for computer-driven tanks, and builds its scene-graph
 * model per type. setType copies body, tread, turret and barrel meshes from a per-type World into
 * the tank's group, putting turret and barrel under one group that turret() turns. phStep picks
 * inputs, changes m_speed, calls the superclass step, pushes the hull back toward upright, sets
 * separate left and right track speeds for four wheel contacts, and fires shells. goalSet chooses
 * destinations around the player, both for steering and for respawning out of view. setType must
 * run before any call to turret(), which uses m_turret and m_barrel.
 */
package app;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.World;

import x.Xmatrix;
import x.Xsound;

public class Tank extends Vehicle
	{
	/**
	 * States of the robot routine in phStep: SEEK drives to a goal or aims and fires, REVERSE
	 * backs off a steep slope, REVERSE_WATER backs away from water.
	 */
	static final int
		STATE_SEEK			= 0,
		STATE_REVERSE		= 1,
		STATE_REVERSE_WATER	= 2;
	
	static final float
		SPEED_SLOW	    	= 1.3333334f,
		SPEED_INC	 		= 5.3333335f,
		SPEED_MAX	    	= 8f,
		SPEED_MAX_ROBOT	 	= 5.3333335f,
		TANKM   			= 31113.3f,
		TANKW 	    		= 1.8333334f,
		TANKL 	    		= 2.6666667f,
		TANKH               = 1.6666667f;
	
	static final float
		DAMPA 	    = 1,
		RC 	        = 5,
		DRIVE_FORCE = 51855.504f;
	
	static final float
		RADX 				= 0.9166667f,
		RADY 				= 1.3333334f;
	
	static final float
		TURN_SPEED	    = 1.5707964f,
		TURN_MAX		= 10.666667f,
		BARRELY			=  1f;
	
	static final float
		STEEP			 	= 15,
		
		DIST_SHOOT		 	= 33.333336f,
		DIST_REBOOT	 	 	= 58.333336f,
		DIST_NEAR	 	 	= 6.666667f;

	static final boolean
		TT			= false;

	/**
	 * BLIMITU and BLIMITD bound the barrel elevation m_bangle in turret(); TSQ is how many 32-unit
	 * columns a robot may be from the camera and still be drawn.
	 */
	static final int
		BLIMITD		= 10,
		BLIMITU 	= -15,
		TSQ		= 3,
		ZMAX	= 181;	
		
//----------------------------------------------------------------------------
	
	Mesh
		m_barrel,
		m_treads;	
	
	Group
		m_turret;	
	
	/**
	 * Starting at -1 means the first setType call never takes the same-type shortcut and always
	 * builds meshes.
	 */
	int
		m_type = -1,
		m_state,
		m_shells,
		m_enemy;
	
	/**
	 * m_cfire is cleared by phStep once read, while m_cup and m_cdown stay set until changed
	 * elsewhere.
	 */
	boolean
		m_far,
		m_cfire,
		m_cup,
		m_cdown;
	
	int
		m_fuel;
	
	/**
	 * m_tangle is turret yaw kept in [-180,180]; m_timer drops by timeDif every step, gates firing
	 * when above zero and, once below -12, stops robots driving to goals or reversing.
	 */
	float
		m_tangle,
		m_bangle,
		m_z0,
		m_z1,
		m_z2,
		m_z3,
		m_dx,
		m_dy,
		m_hgoal,
		m_timer;
	 
	/**
	 * A goal of exactly (0,0) means no goal in the SEEK state.
	 */
	float
		m_goalx,
		m_goaly;

	boolean
		m_goalWater,
		m_menu;

	long
		m_touchTime;
	
	int
		m_flipped;
	
	Tank
		m_player;
	
	/**
	 * Scratch objects reused on each call; m_xyz is shared by meshDupe and setType.
	 */
	Xmatrix m_xt = new Xmatrix();
	float[] m_xyz = new float[3];
	
//----------------------------------------------------------------------------

	public Tank()
		{
		m_group = new Group();
		xWorld.addChild(m_group);
		phOn();
		}

//----------------------------------------------------------------------------

	private Mesh meshDupe(Node node)
		{
		// The copy shares the source's vertex buffer, first index buffer and first appearance, so
		// only submesh 0 is copied; of the transform, only a non-zero translation is carried over.
		Mesh
			oldm = (Mesh) node,
			m = new Mesh(oldm.getVertexBuffer(),oldm.getIndexBuffer(0),oldm.getAppearance(0));

		float[] xyz = m_xyz;
		oldm.getTranslation(xyz);
		if((xyz[0] != 0) || (xyz[1] != 0) || (xyz[2] != 0))
			{
			m.setTranslation(xyz[0],xyz[1],xyz[2]);
			}
		
		return m; 
		}

//----------------------------------------------------------------------------

	boolean clearShot()
		{
		// Samples the terrain at the midpoint between tank and player and blocks the shot if it
		// lies above their mean height plus 1; for heights 10 and 20 the limit is 16, so terrain
		// of 17 blocks.
		float z = m_player.m_z,
			  midz = (z + m_z)*.5f + 1f,
			  midx = (m_x + m_player.m_x)*.5f,
			  midy = (m_y + m_player.m_y)*.5f,
			  tz = m_tm.tZgetf(midx,midy);
		return !(tz > midz);
		}

//----------------------------------------------------------------------------
	
	void farInit() // called on respawn
		{
		// Resets the collision radius; a tank placed outside the 0..256 square starts with damage
		// 1 and a 1.5 times larger radius.
		m_radius = m_rad0;
		if((m_x < 0f) ||
		   (m_x >= 256f) ||
		   (m_y < 0f) ||
		   (m_y >= 256f))
			{
			m_damage = 1;
			m_radius *= 1.5f;
			}
		}

//----------------------------------------------------------------------------

	boolean goalSet(boolean up)
		{
		// The goal lies 33 to 58 units from the player, at an angle from the player's heading
		// based on half the field of view.
		float
			distanceEscape = xRanRange(33,58),
			px = m_player.m_x,
			py = m_player.m_y;

		int
			angle,
			angledif = (int)(m_cfovh*.5f);
		
		// After a goal landed in water, the angle band widens by 90 so the next try searches
		// elsewhere.
		if(m_goalWater) angledif += 90;
		// With up set, the angle stays within the view cone plus 5 degrees; otherwise it falls 10
		// to 30 degrees outside it, on a random side.
		if(up)
			angle = xRanRange(-angledif-5,angledif+5);
		else
			{
			angle = xRanRange(angledif + 10,angledif + 30);
			if(xRan() < 32768) angle = -angle;
			}

		float heading = m_player.m_heading+angle;

		float goalx = px - distanceEscape*xSin(heading);
		float goaly = py + distanceEscape*xCos(heading);

		// m_far latches once the generation count, plus one for a tank not yet destroyed, is
		// within difficulty+3; only setType clears it.
		if(!up)
			{
			int egen = m_egen;
			if(m_damage < DAMAGE_MAX_ENEMY) egen++;
			if(egen <= m_difficulty + 3)
				{
				m_far = true;
				}
			}
		
		// Far goals are moved into a band beyond one edge of the map: on the first side x 100
		// becomes 356, then 271; on the other, x 100 becomes -156, then -71. y wraps by one 256
		// step.
		if(m_far)
			{
			if(((m_type == App.ACE_GERMAN)&&(m_enemy == App.ACE_ALLIED))|| (m_type == App.ACE_SOVIET))
				{
				if(goalx < 256)
					{
					goalx += 256;
					while(goalx > 341) goalx -= 85;
					}
				}
			else
			if (goalx > 0)
				{
				goalx -= 256;
				while(goalx < -85) goalx += 85;
				}
			
			if(goaly < 0)
				{
				goaly += 256;
				}
			else if(goaly >= 256)
				{
				goaly -= 256;
				}
			}
		
		// The result is remembered so the next call widens its angle band.
		m_goalWater = !goodSpot(goalx,goaly);
		
		if(m_goalWater)
			{
			return false;
			}
		
		// Steering goals also need good ground at the midpoint of the path; respawn goals must be
		// out of view so the tank does not appear on screen.
		if(up)
			{
			if(!goodSpot((m_x+goalx)*.5f,(m_y+goaly)*.5f))
				{
				return false;
				}
			}
		else
			{
			if(xVisible2d(goalx,goaly,m_radius))
				{
				return false;
				}
			}

		// The goal fields change only on success, so a failed call leaves the old goal in place.
		m_goalx = goalx;
		m_goaly = goaly;

		return true;
		}

	
	
//----------------------------------------------------------------------------

	@Override
	protected boolean phStep(float timeDif)
		{
		boolean
			ltap = false,
			rtap = false,
			uptap = false,
			downtap = false,
			shoot = false,
			visible = true;

		float
			dist = 0,
			ainc;
			
		// Water level 4 means sunk: a robot with a non-zero radius tries an out-of-view respawn,
		// spending one generation if it was destroyed; a zero radius skips the whole step.
		if(m_water == 4)
			{
			m_speed = 0;
			if(m_robot)
				{
				if(m_radius == 0) return true;
				
				if(goalSet(false))
					{
					if((m_damage >= DAMAGE_MAX_ENEMY)&&(m_egen > 0)) // respawn
						{
						m_egen--;
						}
					m_wheelsDown = 0;
					m_water = 0;
					phSetXy(m_goalx,m_goaly);
					vinit();
					farInit();
					dustOff();
					}
				}
			}

		if(!m_robot)
			{
			if(m_burning > 1)
				{
				slowDown(timeDif);
				m_dy = 0;
				}
			else
				{
				shoot = m_cfire;
				m_cfire = false;
				uptap = m_cup;
				downtap = m_cdown;
				
				// Heading error to m_hgoal beyond one degree either way starts a turn.
				m_dx = xAdif(m_heading,m_hgoal);
				if(m_dx < -1) ltap = true;
				else
				if(m_dx > 1) rtap = true;
				// The strained engine sound plays when pulling away from near standstill or
				// climbing steeper than STEEP.
				if(((uptap || (m_dy > 0))&&(m_speed < .16666667f))||(m_pitch > STEEP))
					{
					Xsound.playIfNotPlaying(SND_ENGINE,"engine2",1);
					}
				else
					{
					if(m_speed == 0)
						{
						Xsound.playIfNotPlaying(SND_ENGINE,"engine",100);
						}
					else
						{
						Xsound.playNext(SND_ENGINE,"engine",100);
						}
					}

				// Fuel falls by one per moving step, whatever timeDif is.
				if(m_speed != 0)
					{
					m_fuel--;
					}
				}
			}
		else // robot
			{
			// Compares 32-unit columns of tank and camera: m_x 200 is column 6, camera at 90
			// column 2, a gap of 4 exceeds TSQ, so the tank is hidden; a parked tank at (0,0) is
			// hidden too.
			int invis = ((int)m_x >> 5) - ((int)m_camPos.m_x >> 5);
			if((m_x == 0)||(m_y == 0)||(invis < -TSQ)||(invis > TSQ))
				{
				visible = false;
				}
			else
				{
				visible = xVisible2d(m_x,m_y,m_radius);
				}
			m_group.setRenderingEnable(visible);
			
			if(m_player.m_damage >= DAMAGE_MAX_PLAYER)
				{
				slowDown(timeDif);
				}
			else
			switch(m_state)
				{
				case STATE_SEEK:
				{
				float
					dx = m_player.m_x - m_x,
					dy = m_y - m_player.m_y;
				
				dist = xDistApprox(dx,dy);
				float shootDist = dist;
				// An unseen robot with generations left is parked at (0,0,-2), marking it for
				// respawn below, when it is too far and not in far mode, or when destroyed while
				// the player is near the map edge for its side.
				if((!visible)&&(m_egen > 0))
					{
					boolean test;
					if(((m_type == App.ACE_GERMAN)&&(m_enemy == App.ACE_ALLIED)) || (m_type == App.ACE_SOVIET)) test = true;
					else test = false;
					
					if(((shootDist > DIST_REBOOT)&&(!m_far))||
					   ((m_damage >= DAMAGE_MAX_ENEMY)&&
						((!test)&&(m_player.m_x < 32)||
						(test)&&(m_player.m_x > 224))))
						{
						m_x = 0;
						m_y = 0;
						m_z = -2;
						}
					}

				// A parked tank with no generations left ends the step with no physics; otherwise
				// it respawns once goalSet finds a spot.
				if((m_x == 0)&&(m_y == 0))
					{
					boolean badd = m_damage >= DAMAGE_MAX_ENEMY;
					
					if((!badd)||(m_egen != 0))
						{
						if(goalSet(false))
							{
							if(badd)
								{
								m_egen--;
								}
								
							phSetXy(m_goalx,m_goaly);
							vinit();
							farInit();
							dustOff();
							}
						}
					else
						{
						return true;
						}
					}
					
				float
					speedd = m_lv.magnitudeApprox();
				
				float
					cdx,
					cdy,
					goaldif;

				if(m_burning != 0)
					{
					slowDown(timeDif);
					m_dx = 0;
					m_dy = 0;
					break;
					}
					
				// Nearly stopped on a steep dry slope: start reversing.
				if((m_pitch > STEEP)&&(speedd >=  0)&&(speedd < .083333336f)&&(m_water == 0))
					{
					m_state = STATE_REVERSE;
					downtap = true;
					m_timer = 0;
					}
				else
					{
					if((m_goalx == 0)&&(m_goaly == 0))
						{
						goaldif = 0;
						}
					else
						{
						cdx = m_goalx - m_x;
						cdy = m_y - m_goaly;
						goaldif = xDistApprox(cdx,cdy);
						}
					// Drives to the goal while beyond DIST_NEAR; a cleared goal gives goaldif 0,
					// which goes to the attack branch.
					if(( goaldif > DIST_NEAR )&& !(m_timer < -12))
						{
						cdx = m_goalx - m_x;
						cdy = m_y - m_goaly;
						// Bearing minus heading plus 180, wrapped into [-180,180]: bearing 90,
						// heading 300 gives -30, and m_dx becomes 30.
						float adif = xAtan2(cdx,cdy) - m_heading + 180;
							
						if( adif > 180 )		
							{
							adif -= 360;
							}
						else
						if( adif < -180) 
							{
							adif += 360;
							}
						m_dx = -adif;
							
						// Accelerate unless already fast going steeply downhill; above robot top
						// speed only while climbing steeply.
						if(!((m_pitch <= -STEEP)&&(m_speed >= 2.6666667f))&&((m_pitch > STEEP)||(m_speed < SPEED_MAX_ROBOT)))
							{
							uptap = true;
							}
						// No steering while pitched up beyond STEEP.
						if (m_pitch < STEEP)
							{
							if( adif < -1 )			
								{
								rtap = true;
								}
							else
							if(adif > 1)
								{
								ltap = true;
								}
							}


						// Water 5 units ahead: choose a fresh goal and back away.
						if(water(5))
							{
							goalSet(true);
							m_state = STATE_REVERSE_WATER;
							downtap = true;
							}
						}
					else
						{
						m_goalx = 0;
						m_goaly = 0;
						
						float tdif = xAtan2(dx,dy) - m_heading + 180;
							
						if( tdif > 180 )		tdif -= 360;
						else
						if( tdif < -180) 		tdif += 360;
						m_dx = -tdif;

						// At the water's edge the tank counts as in range and brakes hard, so it
						// fires instead of driving in.
						if(water(5))
							{
							shootDist = DIST_SHOOT;
							slowDown(4*timeDif);
							}

						// Out of range or blocked by terrain: close in, and choose a new goal if
						// nearly stopped.
						if(( shootDist > DIST_SHOOT )||(!clearShot()))
							{
							if(((m_pitch > -STEEP)||(speedd < .16666667f))&&((m_pitch > STEEP)||(m_speed < SPEED_MAX_ROBOT)))
								{
								uptap = true;
								}
							if (m_pitch < STEEP)
								{
								if( tdif < -1 )			
									{
									rtap = true;
									}
								else
								if(tdif > 1)
									{
									ltap = true;
									}
								if(speedd < .16666667f)
									{
									goalSet(true);
									}
								}
							break;
							}
							
						// Aims only when nearly stopped and not too close; a tank that is too
						// close falls through to reversing.
						if((m_speed < .083333336f)&&(shootDist > DIST_NEAR))
							{
							float angle,az2;
						
							tdif -= (m_tangle + 180); // azimuth relative to the turret
							while(tdif > 180) tdif -= 360;
							while(tdif  < -180) tdif += 360;
						
							// Turret yaw runs at 40 degrees per second, at most 2 per step; range
							// is the distance divided by 60.
							ainc = 40*timeDif;
							if(ainc > 2) ainc = 2; 
							float dz = m_player.m_z - m_z,
								  range = dist*.016666668f;
							// aim higher to allow for the drop of the shell over the distance
							goaldif = xAtan2(dz + 2.6811666f*(range*range),dist) - (xCos(m_tangle)*m_pitch + xSin(m_tangle)*m_bank - m_bangle);
							az2 = goaldif;
							if(goaldif != 0) // elevation
								{
								// With the barrel at its stop and the target still beyond it, the
								// tank moves on and sets m_timer to 10 so it does not fire
								// meanwhile.
								if(((goaldif < -5)&&(m_bangle == BLIMITD))||
								   ((goaldif > 5)&&(m_bangle == BLIMITU)))
									{
									goaldif = 0;
									goalSet(true);
									m_timer = 10;
									}
								else
									{
									// Elevation moves at most 60 degrees per second.
									angle = 60*timeDif;
									if(goaldif > angle)
										{
										 goaldif = angle;
										}
									else
									if(goaldif < -angle)
										{
										goaldif = -angle;
										}
									if((m_bangle == BLIMITD)||(m_bangle == BLIMITU)) az2 = 0;
									}
								}
							// Yaw is corrected first, then elevation alone while its error exceeds
							// half a degree; only a fully aimed gun reaches the firing step.
							if((tdif < 0)&&(tdif > -179))
								{
								turret(-ainc,goaldif);
								break;
								}
							else
							if((tdif > 0)&&(tdif < 179))
								{
								turret(ainc,goaldif);
								break;
								}
							else
							if((az2 < -.5f)|| (az2 > .5f))
								{
								turret(0,goaldif);
								break;
								}
							// Fires once the timer has run out and a new goal was found; spread is
							// 2-difficulty: difficulty 0 gives a random step in -8..8, turning the
							// turret up to 2 degrees, and difficulty 2 gives none.
							if((m_timer <= 0)&&(goalSet(true)))
								{
								int limit = 2 - m_difficulty;
									
								if(limit != 0) 
									{
									limit <<= 2;
									limit = xRanRange(-limit,limit);
									turret(limit*.25f,0);
									}
								shoot = true;
								}
							break;
							}
		
						downtap = true;
						}
					}
					break;
				}
				
				case STATE_REVERSE:
				// Keeps reversing while pitched at least 5 degrees, not burning, timer not below
				// -12 and no water 5 units behind.
				if(!(m_pitch < 5)&&(m_burning == 0)&&!(m_timer < -12)&&!(height(0,-5) >= 1000))
					{
					downtap = true;
					break;
					}
				m_state = STATE_SEEK;
				break;
					
				case STATE_REVERSE_WATER:
				// Backs up while water is ahead but not behind, steering toward the new goal once
				// the water is more than 1.67 units away.
				if (water(5)&&(!water(-5)))
					{
					downtap = true;
					if(!water(1.6666665f))
						{
						float dx = xAtan2(m_goalx - m_x,m_y - m_goaly) - m_heading + 180;
						if(dx > 180) dx -= 360;
						else
						if(dx < -180) dx += 360;
						if( dx < -1 )			
							{
							rtap = true;
							}
						else
						if(dx > 1)
							{
							ltap = true;
							}
						m_dx = -dx;
						}
					}
				else
					{
					m_state = STATE_SEEK;
					}
				break;
				}
			}

		phDragA(DAMPA);

		// Speed changes only with a wheel down; m_dy steps speed by a sixth per unit, and crossing
		// from forward to reverse stops at 0, so speed 0.1 with m_dy -1 gives 0, not -0.07.
		if((m_wheelsDown >= 1)&&(m_flipped == 0))
			{
			if(m_dy != 0)
				{
				float speed = m_speed + .16666667f*m_dy;
				
				if(speed > SPEED_MAX)
					{
					speed = SPEED_MAX;
					}
				else
				if(speed < 0)
					{
					if(m_speed > 0)
						{
						speed = 0;
						}
					else
					if(speed < -SPEED_MAX)
						{
						speed = -SPEED_MAX;
						}
					}
				m_speed = speed;
				m_dy = 0;
				}
			if(uptap)
				{
				m_speed += SPEED_INC*timeDif;
				if(m_speed > SPEED_MAX)
					{
					m_speed = SPEED_MAX;
					}
				}
			else
			if(downtap)
				{
				float speed = m_speed - SPEED_INC*timeDif;
				if(speed < 0)
					{
					if(m_speed > 0)
						{
						speed = 0;
						}
					else
					if(speed < -SPEED_MAX)
						{
						speed = -SPEED_MAX;
						}
					}
				m_speed = speed;
				}
			else
			if(m_speed < 0)
				{
				m_speed += 4*timeDif*SPEED_SLOW;
				if(m_speed > 0)
					{
					m_speed = 0;
					}
				}
			else
			if(ltap||rtap)
				{
				slowDown(timeDif);
				}
			}
		
		m_lf.set(0,0,m_massXg);
		
		super.phStep(timeDif);
		
		// The orientation gives pitch, bank and heading from the Euler x, y and z.
		m_ap.toEuler(m_cn);

		m_pitch = m_cn.m_x;
		m_bank = m_cn.m_y;
		headingSet(m_cn.m_z); 

		// push back toward upright when rolled or pitched too far
		if(m_bank < -80)
			{
			m_av.m_y += .33333334f;
			}
		else
		if(m_bank > 80)
			{
			m_av.m_y += -.33333334f;
			}

		if(m_pitch < -80)
			{
			m_av.m_x += .33333334f;
			}
		else
		if(m_pitch > 80)
			{
			m_av.m_x += -.33333334f;
			}
			
        // Fixed turns by 180 about z and 90 about x line the model up with the physics body.
        m_t.postRotate(180,0,0,1);
        m_t.postRotate(90,1,0,0);
        m_group.setTransform(m_t);
        
        float 
        	cdx,
        	cdy,
        	lspeed,
        	rspeed;
        
        // Turning scales m_dx by a sixth, capped at TURN_MAX, and splits it between the tracks:
        // m_dx -30 gives left m_speed-5 and right m_speed+5; hitting the cap also brakes.
        if(ltap)
			{
			float dx = m_dx*.16666667f, dx2;
			if(dx < -TURN_MAX)
				{
				dx = -TURN_MAX;
				dx2 = TURN_MAX;
				slowDown(4*timeDif);
				}
			else
				{
				dx2 = -dx;
				}
			lspeed = m_speed + dx;
			rspeed = m_speed + dx2;
			}
		else if(rtap)
			{
			float dx = m_dx*.16666667f, dx2;
			if(dx > TURN_MAX)
				{
				dx = TURN_MAX;
				dx2 = -TURN_MAX;
				slowDown(4*timeDif);
				}
			else
				{
				dx2 = -dx;
				}
			lspeed = m_speed + dx;
			rspeed = m_speed + dx2;
			}
		else
			{
			lspeed = rspeed = m_speed;
			}
		
		// scroll the tread texture
		if((m_treads != null)&&(lspeed != 0)&&(dist < DIST_SHOOT*.5f))
			{
			float[] tb = m_treads.getVertexBuffer().m_tbias;
			if(tb != null)
				{
				// dist stays 0 outside robot SEEK, so those tanks always scroll; the ACE_SOVIET
				// tread texture scrolls the other way.
				float dt = .1f*lspeed*xTsec;
				if(m_type == App.ACE_SOVIET) dt = -dt;
				tb[1] += dt;
				}
			}

		// The wheel speed vector is turned into world space by m_r: wheels 0 and 1 take the left
		// speed, 2 and 3 the right, and their results add up to m_wheelsDown.
		m_wv.set(0,lspeed,0);
		m_r.multiply(m_wv);

		m_water = 0;
        cdx = m_rv.m_x;
		cdy = m_rv.m_y - FEET;
		cdx = -cdx;
		m_wheelsDown = wheel(0,cdx,cdy,-FEET);
		m_wheelsDown += wheel(1,cdx,-cdy,-FEET);
			
		m_wv.set(0,rspeed,0);
		m_r.multiply(m_wv);
		m_wheelsDown += wheel(2,-cdx,cdy,-FEET);
		m_wheelsDown += wheel(3,-cdx,-cdy,-FEET);
		 
		m_flipped = 0;
		
		// Takes back a fraction of the current angles, easing turret and barrel toward centre: yaw
		// 30 with timeDif 0.1 becomes 27.
		if((!shoot)&&(m_speed > 1))
			{
	        turret(m_tangle*timeDif,m_bangle*timeDif);
	    	}
			
		if((shoot)&&(m_timer <= 0))
			{
			// The shell starts at a muzzle offset in hull, turret and barrel space; the tank then
			// gets a recoil impulse at that point along the barrel's -y axis.
			Transform t = m_xt.m_t;
			m_r.get4x4(m_mat);
			t.set(m_mat);
			
			t.postRotate(m_tangle,0,0,1);
			t.postRotate(-m_bangle,1,0,0);
			float[] xyz = m_xt.transform(0,3.3333335f,1.1666667f);
									 
			ainc = xyz[0];
			float dy = xyz[1],
				  dz = xyz[2];
											   
			Shot shot = Shot.create(this,m_x + ainc,m_y + dy,m_z + dz,m_xt);
			shot.phOn();
			
			if(!m_robot) // cam
				{
				Xsound.play(SND_SHOT,"shoot",1);
				// Reload time is 0.5 for the player and 2 for robots.
				m_timer = .5f;
				}
			else
				{
				Xsound.play(SND_SHOT_E,"shoot50",1);
				m_timer = 2;
				}
			shot.m_lvx = -shot.m_dx;
			shot.m_lvy = -shot.m_dy;
			shot.m_lvz = -shot.m_dz;
			
			m_cp.set(ainc,dy,dz);
			
			xyz = m_xt.transform(0,-1,0);
			m_cn.set(xyz[0],xyz[1],xyz[2]);

			m_wv.set(0,0,0);
			
			phCollide(this,shot,m_cn,m_cp,m_wv);
			}

		// The timer goes on below zero, which the -12 checks rely on.
		m_timer -= timeDif;

		if((phCollisionCheck())&&(!m_robot))
			{
			Xsound.play("collide");
			}

		if(visible)
			{
			dustUpdate();
			}
		else
			{
			dustOff();
			}
			
		return true;
		}
	
//----------------------------------------------------------------------------

	void setType(int type, World[] tank, int enemy)
		{
		// Robots are set to DAMAGE_MAX_ENEMY, so their next respawn spends a generation.
		m_burning = 0;
		m_far = false;
		
		if(m_robot)
			{
			dustOff();
			m_damage = DAMAGE_MAX_ENEMY;
			}
		m_enemy = enemy;
		// Same type: keep the meshes and only reset radius and aim.
		if(type == m_type)
			{
			m_radius = m_rad0;
			m_tangle = m_bangle = 0;
			turret(0,0);
			return;
			}
		m_type = type;
		
		World world = tank[type];

		float 
			wx = 1.9166667f,
			wy = 3.4166667f,
			wz = TANKH,
			scale;
			
		phBox(wx,wy,wz,TANKM);

		Mesh
			barrel,
			body,
			treads,
			turret;
		Group turret_g,world_t;

		// Child order differs per type: type 1 has no treads, and the default case, for type 2 and
		// any other value, takes the barrel from a nested group with that group's translation and
		// a 90-degree turn.
		switch(type)
			{
			case 1:
			body = meshDupe(world.getChild(0));
			turret = meshDupe(world.getChild(1));
			barrel = meshDupe(world.getChild(2));
			treads = null;
			
			barrel.setTranslation(0,1.125f,-0.041666668f);
			
			scale = 0.98981464f;
			break;
			
			case 2:
			default:
			body = meshDupe(world.getChild(0));
			turret = meshDupe(world.getChild(1));
			treads = meshDupe(world.getChild(2));
			world_t = (Group)world.getChild(3);
			barrel = meshDupe(world_t.getChild(0));
			world_t.getTranslation(m_xyz);
			barrel.setTranslation(m_xyz[0],m_xyz[1],m_xyz[2]);
			barrel.setOrientation(90,1,0,0);
			scale = 0.7714833f;
			break;
							
			case 0:
			body = meshDupe(world.getChild(2));
			turret = meshDupe(world.getChild(1));
			barrel = meshDupe(world.getChild(3));
			treads = meshDupe(world.getChild(0));
			
			scale = 0.99797285f;
			}
		
		// m_radius as it stands after phBox becomes the base radius that farInit and the same-type
		// path restore.
		m_rad0 = m_radius;
								
		Group group = m_group;
			
		while(group.getChildCount() != 0)
			{
			group.removeChild(group.getChild(0));
			}

		m_barrel = barrel;		
		group.setScale(scale,scale,scale);
		
		group.addChild(body);
			
		if(treads != null)
			{
			group.addChild(treads);
			}
		
		// Turret and barrel share a group so yaw turns both, while the barrel keeps its own
		// elevation.
		turret_g = new Group();
		m_turret = turret_g;
		turret_g.addChild(turret);
		turret_g.addChild(barrel);
		group.addChild(turret_g);
		m_treads = treads;

		if(!m_robot)
			{
			shadowInit();
			}
		}
	
//----------------------------------------------------------------------------

	void slowDown(float timeDif)
		{
		// Braking never goes below zero, so braking in reverse stops the tank at once.
		m_speed -= SPEED_SLOW*timeDif;
		if(m_speed < 0)
			{
			m_speed = 0;
			}
		}

//----------------------------------------------------------------------------

	void turret(float amx,float amy)
		{
		if(!m_robot)
			{
			if((amx < -1)||(amx > 1)||(amy < -1)||(amy > 1))
				{
				Xsound.playIfNotPlaying(SND_TURRET,"turret2",1);
				}
			}
			
		float tangle = m_tangle;
            
		// Subtracts the step and wraps once into [-180,180]; elevation is clamped to [BLIMITU,
		// BLIMITD], i.e. [-15, 10].
		tangle -= amx;
		if(tangle < -180)
			{
			tangle += 360;
			}
		else
		if(tangle > 180)
			{
			tangle -= 360;
			}
		m_tangle = tangle;
		m_turret.setOrientation(tangle,0,1,0);
		
		float bangle = m_bangle;
		
		bangle -= amy;
		if(bangle < BLIMITU)
			{
			bangle = BLIMITU;
			}
		else
		if(bangle > BLIMITD)
			{
			bangle = BLIMITD;
			}
		m_bangle = bangle;
		// The ACE_SOVIET barrel mesh needs a 90-degree base turn.
		if(m_type == App.ACE_SOVIET)
			{
			m_barrel.setOrientation(90 + bangle,1,0,0);
			}
		else
			{
			m_barrel.setOrientation(bangle,1,0,0);
			}
		}

	/**
	 * Water is any probe height of at least 1000 at the given offset; the second form also offsets
	 * sideways.
	 */
	boolean water(float ahead)
		{
		return height(0,ahead) >= 1000;
		}
		
	boolean water(float left,float ahead)
		{
		return height(left,ahead) >= 1000;
		}
	
	}
