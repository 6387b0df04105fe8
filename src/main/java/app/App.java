/*
 * Runs a tank game on a 3D scene. run() loads the models and terrain, then stays in drive(). Each
 * frame drive() drains input, steps every physics object, places the chase camera and the sky
 * strip, refreshes the heads-up display and radar, and checks whether the level has ended. The
 * menus, help text, campaign map and about box are each a loop that renders frames until it
 * finishes. drive() enters them through the forcemenu countdown and the m_reset flag. Side, level,
 * difficulty and the player tank's fuel, shells, damage and position persist as a small byte
 * record through xPrefsLoad() and xPrefsSave().
 */
package app;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.World;

import t.Terrain;

import x.X;
import x.Xapp;
import x.Xevent;
import x.Xmenu;
import x.Xparticles;
import x.Xphob;
import x.Xquads;
import x.Xsound;
import x.Xsprites;

/**
 * Relies on fields and helpers inherited from Xapp: xWorld, xCamera, the screen size, the frame
 * time xTsec (seconds) and xTms (milliseconds), and the camera heading and its sine and cosine.
 * The constants below set camera placement, map layout, starting loadout and the byte layout of
 * the saved preferences.
 */
public
class
App
                extends Xapp
{
            static
final   float           TANKSCALE=1.0438045f;

            /**
             * Camera height above the tank before zoom. drive() subtracts 1.25 on landscape
             * screens and multiplies by m_turretZoom, so at the 0.6 minimum zoom in landscape the
             * height is (5-1.25)*0.6=2.25.
             */
            static
final   float           CAMHEIGHT=5;
            /**
             * Horizontal offset of the camera from the tank at full zoom. drive() scales it by
             * m_turretZoom, which gives 6 at the 0.6 minimum.
             */
            static
final   float           CAMDIST  =10;
            /**
             * Passed to xCameraFovZminZmax() together with a near plane of 1 and a far plane of
             * ZMAX.
             */
            static
final   int             FOV      =37;//degrees
            /**
             * Side of the campaign map in map pixels. mapScreen() multiplies it by edge, the
             * screen-width scale, to get the drawn size.
             */
            static
final   int             MAPSIZE  =1024;
            static
final   boolean         INITIAL_MENU =true;
            static
final   boolean         BUYLINK  =false;

            /**
             * Spacing of the map grid. MAPSIZE 1024 gives 15 lines in each direction, at 64, 128 …
             * 960. mapFlag() and mapFlagE() place a flag at cell x, y by multiplying by this
             * spacing.
             */
            static
final int               MAPGRID  =64;
            static
final   float           FEET=0.16666667f;

            /**
             * Sky-strip units per unit of camera heading or pitch, as applied in skyUpdate().
             */
            static
final   float           SKYPD=22.755556f;
            static
final   float           SKYTANH=1.0f;
            /**
             * skyUpdate() adds SKYDEG/9 to the pitch. That is integer division, so it adds exactly
             * 10.
             */
            static
final   int             SKYDEG=90;

            /**
             * Raw fuel units per displayed and saved fuel unit. The HUD shows m_fuel/FUEL_UNIT and
             * the preferences store the same quotient, so the full NFUEL of 10000 reads as 10.
             */
            static
final   int             FUEL_UNIT=1000;

            /**
             * ACE_N sizes m_tanks. The three ACE_ values index it and are the values m_ace can
             * take.
             */
            static
final   int             ACE_N=3;
            static
final   int             ACE_ALLIED=0;
            static
final   int             ACE_GERMAN=1;
            static
final   int             ACE_SOVIET=2;

            /**
             * Size of the reusable enemy tank pool. Because difficulty+3 never exceeds 5,
             * initLevel() can enable every pool tank at once only on the hardest difficulty.
             */
            static
final   int             TANKN=5;
            /**
             * Base icon size that help() passes through Xsprites.scale() to size its scroll arrows
             * and margins.
             */
            static
final   int             ISZ      =32;
            static
final   int             IM       =32;

            /**
             * Far clipping distance. skyUpdate() pushes the sky to ZMAX-1 so it sits just inside
             * the far plane.
             */
            static
final   int             ZMAX     =181;
            /**
             * Half-width of the sky quad. SKYH is its full height. Since SKYW is twice SKYH, the
             * heading wrap in skyUpdate(), which steps by SKYW, keeps the offset in a window
             * exactly SKYW wide.
             */
            static
final   int             SKYW     =2048;
            static
final   int             SKYH     =1024;

            static
final   int             RM       =16;
            static
final   int             RL       =116;
            static
final   int             RR       =4;
            static
final   int             RAC      =120;
            static
final   int             RD       =240;
            /**
             * Base enemy count per level. initLevelNew() sets m_enemies to
             * difficulty+NENEMY+level, so medium (1) on level 2 gives 13.
             */
            static
final   int             NENEMY   =10;
            /**
             * Damage value a fresh tank starts with. Resupply repairs only down to this value, and
             * the displayed health is Vehicle.DAMAGE_MAX_PLAYER minus the damage.
             */
            static
final   int             NDAMAGE  =90;
            /**
             * A touch counts as a press of the corner menu button when both its x and y are below
             * this many pixels (see eject()).
             */
            static
final   int             EJECTR   =125;
            /**
             * Length of the preference record in bytes. PY's two bytes at 14 and 15 are its last
             * bytes.
             */
            static
final   int             PREFN    =16;
            /**
             * Full fuel, in raw units. It is what a new game or a new level tops the tank up to.
             */
            static
final   int             NFUEL    =10000;
            /**
             * Full shell load. Resupply adds one shell per tick until this count is reached.
             */
            static
final   int             NSHELL   =20;
            /**
             * Highest difficulty index. menuNewGame() cycles 0, 1, 2 and back to 0.
             */
            static
final   int             DIFMAX   =2;
            /**
             * Byte offsets into m_prefs. Offsets 0–3 hold single-byte options, side, level and
             * difficulty. From 4 on, every field is two bytes written by xput(), which is why
             * these offsets step by two.
             */
            static
final   int             POPT     =0;
            static
final   int             PACE     =1;
            static
final   int             PLEVEL   =2;
            static
final   int             PDIFFICULTY=3;
            static
final   int             PDAMAGE  =4;
            static
final   int             PFUEL    =6;
            static
final   int             PSHELLS  =8;
            static
final   int             PTANKS   =10;
            static
final   int             PX       =12;
            static
final   int             PY       =14;
            long            m_touchTime;
            /**
             * Terrain height helper. It is shared with Xphob.m_tm, and drive() uses its tZgetf()
             * to keep the camera above ground.
             */
            Tswf            m_tm;
            Terrain         m_terrain;
            /**
             * m_cloud is also handed to Shot.m_tex. m_mapt is loaded on the first map screen and
             * kept for later ones.
             */
            Texture2D       m_cloud,m_mapt;
            /**
             * The sky quad, the HUD sprite and the radar sprite. ui() and radarDraw() create m_ui
             * and m_radar on first use and redraw them in place after that.
             */
            Xquads          m_sky,m_ui,m_radar;
            /**
             * Scale applied to the sky quad in x and y, and to the heading and pitch offsets in
             * skyUpdate().
             */
            float           m_skyScale;
            Tank            m_tank;
            Truck           m_truck;
            /**
             * Loaded tank models indexed by ACE_ value. setType() selects the player's and the
             * enemies' models from this array.
             */
            World           m_tanks[];
            /**
             * Enemy tanks built once in init() and reconfigured by initLevel() for each level.
             */
            Tank            m_tanke[];
            /**
             * Set when a side is picked in menuNewGame(). At the top of its next pass, drive()
             * shows the map and restarts the level.
             */
            boolean         m_reset;
            /**
             * Enemy count last drawn on the HUD. Setting it to -1 makes it differ from m_enemies,
             * which forces a redraw, and ui() clamps a negative value to 0 for display.
             */
            int             m_tankn;
            /**
             * Camera distance factor, kept between 0.6 and 1. It shrinks while turret mode is on
             * and grows back when it is off.
             */
            float           m_turretZoom;
            /**
             * Transform reused by skyUpdate() on every frame.
             */
            Transform       m_skyt;

            Xparticles      m_dust;
            /**
             * Resupply ticks still owed after touching a full truck. Each tick adds one shell,
             * repairs one damage point and adds one FUEL_UNIT of fuel, each only while below its
             * limit.
             */
            int             m_resupply;

            /**
             * Whether the on-screen control buttons are drawn and handled. It is saved inverted,
             * as bit 4 of the options byte.
             */
            boolean         m_gui;
            /**
             * True for a Soviet player, or a German player on an odd level. It turns the starting
             * heading from -90 to 90 and moves the radar's rim marker to the opposite side.
             */
            boolean         m_east;
            /**
             * Top edge of the on-screen button area, set by ui(). drive() treats touches at or
             * below it as button presses.
             */
            int             m_guiy;

            int             m_ace;
            int             m_level;
            /**
             * Millisecond phase of a 600 ms cycle, used by blink(), by ui() for flashing empty
             * stats, and by the map flags.
             */
            int             m_blink;
            /**
             * Health last drawn on the HUD. xPrefsLoad() sets it to -1 so the first frame always
             * redraws.
             */
            int             m_health;
            int             m_drag;
            boolean         m_menu;
            /**
             * Turret mode. While it is on, arrow keys and drags aim the turret instead of steering
             * the hull, the camera zooms in, and the on-screen buttons are hidden.
             */
            boolean         m_turretTouch;
            /**
             * Saved-state record of PREFN bytes, read by xPrefsLoad() and written by xPrefsSave().
             */
            byte            m_prefs[];

            /**
             * Whole life of the game: set up, play until drive() returns because xRender() failed,
             * then save the state, drop the physics list and report the exit to the system.
             */
            @Override
            public void run()
            {
                  init();

                  drive();

                  xPrefsSave();

                  // Clears the head of the physics-object list that radarDraw() walks through
                  // m_phNext.
                  Xphob.m_all=null;

                  m_sys.xExited();
            }

            /********************************************************/
            private void init()
            {
                  // The first frames, rendered in title(), are drawn without a 3D scene.
                  xWorld=null;
                  xBackgroundColor(0);
                  m_sprites=new Xsprites();

                  // Shows the title picture for a few frames before the slow model and texture
                  // loading below.
                  title();

                  xRanInit();

                  m_sprites.open("ap2",1/512f);

                  // The cloud texture is shared with shots through a static field.
                  m_cloud=xLoadTexture("cloud",true);
                  Shot.m_tex=m_cloud;

                  // xLoad() leaves the loaded scene in xWorld, and its first child is taken as the
                  // truck mesh. The mesh is detached first so that truckGroup, scaled down to
                  // about 0.77, becomes its parent.
                  xLoad("truckm");
                  Mesh truckMesh=(Mesh)xWorld.getChild(0);
                  xWorld.removeChild(truckMesh);
                  m_truck=new Truck();
                  m_truck.m_id=Truck.ID_TRUCK_FULL;
                  Group truckGroup=new Group();
                  truckGroup.setScale(0.7714833f,0.7714833f,0.7714833f);
                  truckGroup.addChild(truckMesh);
                  m_truck.m_group=truckGroup;

                  // Each tank model is loaded as its own World. setType() later picks from these
                  // worlds by side.
                  m_tanks=new World[ACE_N];
                  m_tanks[ACE_ALLIED]=xLoad("shermanm");
                  m_tanks[ACE_SOVIET]=xLoad("t34m");
                  m_tanks[ACE_GERMAN]=xLoad("tigerm");
                  xWorld.removeChild(xWorld.getChild(0));

                  // Fresh, empty scene for play. Models join it through setType() and the truck
                  // group.
                  xWorld=new World();
                  {
                        m_tank=new Tank();
                        // Arguments are the tank's own side, the model table and the opposing
                        // side. The player starts as Allied against German until initLevel()
                        // applies the saved side.
                        m_tank.setType(ACE_ALLIED,m_tanks,ACE_GERMAN);
                        m_truck.m_player=m_tank;
                        xWorld.addChild(m_truck.m_group);
                        // The truck is added to the scene but starts hidden.
                        m_truck.m_group.setRenderingEnable(false);
                        m_tanke=new Tank[TANKN];
                        // Builds the enemy pool. Each tank is a robot with dust, starts as German
                        // against Allied, and holds a reference to the player tank.
                        for(int i=0;i<TANKN;i++)
                        {
                              Tank t=new Tank();
                              t.m_robot=true;
                              t.dustInit();
                              t.setType(ACE_GERMAN,m_tanks,ACE_ALLIED);
                              m_tanke[i]=t;
                              t.m_player=m_tank;
                        }
                  }

                  xCamera=new Camera();
                  xWorld.setActiveCamera(xCamera);

                  // Must follow the camera setup, because skyInit() calls skyUpdate(), which reads
                  // xCamera's transform.
                  initTerrain();

                  xCameraFovZminZmax(FOV,1,ZMAX);

                  m_tank.dustInit();
                  m_truck.dustInit();
                  m_truck.dustOff();

                  // Registers the truck with physics.
                  m_truck.phOn();

                  // Runs after the tanks exist, because it writes m_tank's fields and, with no
                  // saved record, calls initLevelNew(), which tests spawn points through
                  // m_tank.goodSpot().
                  xPrefsLoad();

                  m_reset=false;
            }

            /********************************************************/
            private void initTerrain()
            {
                  Tswf tm=new Tswf();
                  m_tm=tm;
                  // tm.init() receives the terrain only after it has been constructed with tm.
                  // Xphob.m_tm then gives every physics object the same height helper.
                  m_terrain=new Terrain(7,1f,tm);
                  tm.init(m_terrain);
                  Xphob.m_tm=tm;
                  skyInit();
            }


            /********************************************************/
            private void skyInit()
            {
                  // Keeps a background that the scene already has and creates one only when there
                  // is none.
                  if(xWorld.getBackground()==null)
                  {
                        Background b=new Background();
                        xWorld.setBackground(b);
                  }
                  {
                        m_sky=new Xquads(1,null,null);
                        boolean mipmaps=true;
                        Texture2D t=xLoadTexture("sky.jpg",mipmaps);
                        if(mipmaps)
                        {
                              // base level, linear
                              t.setFiltering(Texture2D.FILTER_BASE_LEVEL,Texture2D.FILTER_LINEAR);
                        }
                        m_sky.m_appearance.setTexture(0,t);

                        // Corners of a strip 2*SKYW wide and SKYH tall. The u coordinate runs from
                        // 0 to 2, so the sky picture repeats twice across its width.
                        m_sky.setVertex(0,-SKYW,SKYH/2,0,0,0);
                        m_sky.setVertex(1,-SKYW,-SKYH/2,0,0,1);
                        m_sky.setVertex(2,SKYW,SKYH/2,0,2,0);
                        m_sky.setVertex(3,SKYW,-SKYH/2,0,2,1);

                        m_skyScale=0.35351562f;
                        m_skyScale*=0.5f;

                        m_sky.update(1,1,null);

                        // Created before skyUpdate(), which writes into it.
                        m_skyt=new Transform();
                        skyUpdate();

                        m_sky.link();
                  }
            }

            /********************************************************/
            private void skyUpdate()
            {
                  // Guard for calls made before skyInit() has built the quad.
                  if(m_sky!=null)
                  {
                        Transform t=m_skyt;
                        // Starts from the camera's transform so the sky moves with the view. Only
                        // the offsets below shift it.
                        xCamera.getTransform(t);
                        // wrap the heading offset into the sky strip
                        float h=m_camHeading*SKYPD;
                        while(h>=SKYH)h-=SKYW;
                        while(h<-SKYH)h+=SKYW;
                        // x follows the wrapped heading and y follows the pitch plus 10. z of
                        // -(ZMAX-1), which is -180, places the strip just inside the 181 far
                        // plane.
                        t.postTranslate(h*m_skyScale,(m_camPitch+SKYDEG/9)*(m_skyScale*SKYPD),-(ZMAX-1));
                        // Scales x and y only, so the depth set above is not changed.
                        t.postScale(m_skyScale,m_skyScale,1);

                        m_sky.m_mesh.setTransform(t);
                  }
            }

            /********************************************************/
            private void drive()
            {
                  Tank tank=m_tank;
                  // Sound is muted during startup. oldsound holds the user's setting until the
                  // menu opens.
                  boolean oldsound=xSoundOff;
                  xSoundOff=true;
                  final int INITSEC=3;
                  // Counts down once per loop pass and opens the menu when it reaches zero: from 3
                  // on the third frame, from 1 at the end of the current frame.
                  int forcemenu=INITSEC;

                  initLevel();

                  // Overrides the 0.6 that initLevel() sets, so the first view starts at full
                  // camera distance.
                  m_turretZoom=1;
                  while(true)
                  {
                        if(m_reset)
                        {
                              m_reset=false;
                              mapScreen();
                              initLevel();
                        }
                        {
                              // Throttle flags last only one frame. The held-key handling below
                              // sets them again while a key stays down.
                              tank.m_cup=false;
                              tank.m_cdown=false;
                              Xevent e;
                              // Drains every queued event. Discrete actions such as firing, mode
                              // toggles and drags are handled here, and held keys are handled
                              // after the loop.
                              while((e=Xevent.xEventGet())!=null)
                              {
                                    switch(e.m_key)
                                    {
                                    // Events with key code 0 turn the turret by their dx and dy.
                                    case 0:
                                          turret(e.m_dx,e.m_dy);
                                          break;
                                    case KEY_A:
                                    case ' ':
                                          fire();
                                          break;
                                    case KEY_B:
                                          m_turretTouch=!m_turretTouch;
                                          break;
                                    case KEY_TOUCH:
                                          // A tap in the top-left corner opens the menu at the end
                                          // of this frame.
                                          if(eject(e))
                                          {
                                                forcemenu=1;
                                          }
                                          else
                                          {
                                                // Turret-mode hot zone: a square with half-side r, a
                                                // quarter of half the shorter screen side, centred
                                                // horizontally and three quarters of the way down.
                                                // On an 800x480 screen, r=60 and the zone is
                                                // 340<x<460, 300<y<420.
                                                int cx=xScreenWidth/2;
                                                int cy=xScreenHeight/2;
                                                int r=(xScreenHeight<xScreenWidth)?cy:cx;
                                                r>>=2;
                                                if(e.m_x>cx-r&&e.m_x<cx+r)
                                                {
                                                      int yv=cy+(cy>>1);
                                                      if(e.m_y>yv-r && e.m_y<yv+r)
                                                            m_turretTouch=true;
                                                }
                                                // On-screen fire button: the bottom 64 pixels,
                                                // within width/16 of the centre, or 25% wider in
                                                // portrait. On an 800-wide screen that is x 350 to
                                                // 450.
                                                if(m_gui)
                                                {
                                                      if(e.m_y>=xScreenHeight-64)
                                                      {
                                                            int sx=xScreenWidth>>4;
                                                            if(xScreenWidth<xScreenHeight)sx+=sx>>2;
                                                            if(e.m_x>=cx-sx && e.m_x<=cx+sx)
                                                            {
                                                                  fire();
                                                            }
                                                      }
                                                }
                                          }
                                          break;
                                    case KEY_BACK:
                                          forcemenu=1;
                                          break;
                                    case KEY_RESIZE:
                                          uiDraw();
                                          break;
                                    case KEY_DRAG:
                                          {
                                                int dx=e.m_dx;
                                                int dy=e.m_dy;
                                                if(m_turretTouch)
                                                {
                                                      // Drags of more than 50 pixels in one event are
                                                      // clamped to ±50 and play the turret sound.
                                                      if(dx<-50||dx>50)
                                                      {
                                                            Xsound.playIfNotPlaying(SND_TURRET,"turret2",1);
                                                            if(dx<-50)
                                                                  dx=-50;
                                                            else
                                                                  dx=50;
                                                      }
                                                      // Converts pixels into turret() units using m_cfovh
                                                      // over the screen width. The turret moves by 4 times
                                                      // that horizontally and 2 times vertically. dx and
                                                      // dy are then zeroed so the drag does not also steer
                                                      // the hull.
                                                      float angk=(m_cfovh/xScreenWidth);
                                                      tank.turret(4*angk*dx,2*angk*dy);
                                                      dx=0;
                                                      dy=0;
                                                      tank.slowDown(xTsec);
                                                }
                                                // Outside turret mode, a horizontal drag moves the
                                                // hull heading goal by m_ctanh per pixel, and a
                                                // vertical drag adds to m_dy at the same rate.
                                                if(dx!=0)
                                                      tank.m_hgoal=xAdif(tank.m_hgoal,m_ctanh*dx);

                                                tank.m_dy+=m_ctanh*dy;

                                                break;
                                          }
                                    case KEY_UNTOUCH:
                                          m_turretTouch=false;
                                          break;
                                    }
                              }
                              // The last event stands for the input still being held, so the
                              // actions below repeat every frame, scaled by frame time.
                              e=Xevent.xEventLast();
                              if(e!=null)
                              {
                                    int action=e.m_key;
                                    // on-screen buttons map touches to key actions
                                    if(m_gui && !m_turretTouch && (action==KEY_TOUCH||action==KEY_DRAG))
                                    {
                                          // Splits the screen into 16 columns. With the buttons
                                          // laid out by ui() on an 800x480 screen, the columns are
                                          // 50 pixels wide and the left button at x=208 falls in
                                          // column 4. Columns 0–1 pitch the turret at 12 per
                                          // second, 3–5 and 10–12 steer on the bottom row, and
                                          // 14–15 throttle up or down.
                                          if(e.m_y>=m_guiy)
                                          {
                                                boolean botdown=e.m_y>xScreenHeight-64;
                                                switch(e.m_x/(xScreenWidth>>4))
                                                {
                                                case 0:
                                                case 1:
                                                      if(!botdown)
                                                            turret(0,xTsec*(12));
                                                      else
                                                            turret(0,xTsec*(-12));
                                                      break;
                                                case 3:
                                                case 4:
                                                case 5:
                                                      if(botdown)
                                                            action=KEY_LEFT;
                                                      break;
                                                case 10:
                                                case 11:
                                                case 12:
                                                      if(botdown)
                                                            action=KEY_RIGHT;
                                                      break;
                                                case 14:
                                                case 15:
                                                      if(!botdown)
                                                            action=KEY_UP;
                                                      else
                                                            action=KEY_DOWN;
                                                      break;
                                                default:
                                                      break;
                                                }
                                          }
                                    }
                                    switch(action)
                                    {
                                    // The arrow keys move the turret in turret mode, and the hull
                                    // otherwise. Yaw is 40 per second for the turret and 50 per
                                    // second for the hull heading goal.
                                    case KEY_LEFT:
                                          if(m_turretTouch)
                                                turret(xTsec*(-40),0);
                                          else
                                                tank.m_hgoal=xAdif(tank.m_hgoal,xTsec*(-50));
                                          break;
                                    case KEY_RIGHT:
                                          if(m_turretTouch)
                                                turret(xTsec*(40),0);
                                          else
                                                tank.m_hgoal=xAdif(tank.m_hgoal,xTsec*(50));
                                          break;
                                    case KEY_UP:
                                          if(m_turretTouch)
                                                turret(0,xTsec*(15));
                                          else
                                                tank.m_cup=true;
                                          break;
                                    case KEY_DOWN:
                                          if(m_turretTouch)
                                                turret(0,xTsec*(-15));
                                          else
                                                tank.m_cdown=true;
                                          break;
                                    // Keypad and letter keys always aim the turret: 2 or A pitch
                                    // up and 8 or Z pitch down at 15 per second, 4 and 6 yaw at 30
                                    // per second.
                                    case '2':
                                    case 'A':
                                          turret(0,xTsec*(15));
                                          break;
                                    case '4':
                                          turret(xTsec*(-30),0);
                                          break;
                                    case '6':
                                          turret(xTsec*(30),0);
                                          break;
                                    case '8':
                                    case 'Z':
                                          turret(0,xTsec*(-15));
                                          break;
                                    }
                              }
                        }
                        // Physics steps after input, so this frame's controls take effect in it.
                        Xphob.phStepAll();
                        {
                              // The camera heading eases toward hull goal plus turret angle by
                              // twice the gap per second. At xTsec=0.0167, a 30 degree gap closes
                              // by 1 degree this frame.
                              float a=xAdif(tank.m_hgoal+tank.m_tangle,m_camHeading);
                              xCameraHeadingSet(m_camHeading+2f*a*xTsec);
                        }
                        {
                              float sh=m_camSin;
                              float ch=m_camCos;
                              float x,y,z;
                              x=tank.m_x;
                              y=tank.m_y;
                              z=tank.m_z;
                              // Zoom changes at 1 per second, so a full move between 1 and 0.6
                              // takes 0.4 s.
                              if(m_turretTouch)
                              {
                                    m_turretZoom-=xTsec;
                              }
                              else
                              {
                                    m_turretZoom+=xTsec;
                              }
                              if(m_turretZoom<.6f)
                                    m_turretZoom=.6f;
                              else if(m_turretZoom>1f)
                                    m_turretZoom=1;
                              float dist=m_turretZoom*CAMDIST;
                              // Offsets the camera from the tank by dist along the heading's sine
                              // and negative cosine.
                              x+=sh*dist;
                              y-=ch*dist;
                              {
                                    // The terrain is centred on the camera position before the
                                    // ground height there is read.
                                    m_terrain.moveTo(x,y);
                                    dist=CAMHEIGHT;
                                    if(xScreenWidth>xScreenHeight)dist-=1.25f;
                                    dist*=m_turretZoom;
                              }
                              z+=dist;
                              // Raises the camera to the ground height when it would be below it.
                              float cz=m_tm.tZgetf(x,y);
                              if(z<cz)
                                    z=cz;
                              m_camPos.set(x,y,z);
                              // Aims at a point 0.625*dist above the tank. With dist=2.25 that
                              // point is about 1.41 up.
                              xCameraLookAt(tank.m_x,tank.m_y,tank.m_z+0.625f*dist);
                        }
                        // Must follow the camera placement, because it copies the camera
                        // transform.
                        skyUpdate();

                        // Touching a truck that is still full and not burned starts a 20-tick
                        // resupply. The truck is then marked empty and burned, so later contacts
                        // do nothing.
                        if(m_tank.m_collider==m_truck)
                        {
                              m_tank.m_collider=null;
                              if(m_truck.m_id==Truck.ID_TRUCK_FULL && m_truck.m_damage!=Vehicle.DAMAGE_MAX_ENEMY)
                              {
                                    Xsound.play("stinger");
                                    m_resupply=20;
                                    m_truck.m_id=Truck.ID_TRUCK_EMPTY;
                                    m_truck.m_damage=Vehicle.DAMAGE_MAX_ENEMY;
                                    m_truck.burn();
                              }
                        }

                        // Health is DAMAGE_MAX_PLAYER minus damage, floored at 0. An m_water value
                        // of 4 also forces 0, which ends the level as a loss.
                        int hl=Vehicle.DAMAGE_MAX_PLAYER-tank.m_damage;
                        if(hl<0)hl=0;
                        if(tank.m_water==4)hl=0;
                        // The HUD is redrawn only on blink edges or when health or the enemy count
                        // changed. Resupply ticks happen only here, so with nothing to repair, 20
                        // ticks at two blink edges per 600 ms take about 6 seconds.
                        if(blink() || hl!=m_health || m_tankn!=m_enemies)
                        {
                              if(m_resupply!=0)
                              {
                                    m_resupply--;
                                    if(tank.m_shells<NSHELL)
                                    {
                                          tank.m_shells++;
                                    }
                                    if(tank.m_damage>NDAMAGE)
                                    {
                                          tank.m_damage--;
                                    }
                                    if(tank.m_fuel<NFUEL)
                                    {
                                          // Adds a whole FUEL_UNIT whenever the tank is below
                                          // NFUEL, so 9500 becomes 10500.
                                          tank.m_fuel+=FUEL_UNIT;
                                    }
                              }
                              m_tankn=m_enemies;
                              m_health=hl;
                              uiDraw();
                              // The level ends on zero health, no enemies left, or an empty tank.
                              if(hl==0 || m_tankn==0 || tank.m_fuel<=0)//end game
                              {
                                    if(m_tankn==0)
                                    {
                                          Xsound.play("music3");
                                    }
                                    {
                                          // Full-screen fade overlay: a 16384-unit square with
                                          // alpha blending and no depth test, drawn over the
                                          // sprites.
                                          final Xquads q;
                                          {
                                                Texture2D b=xLoadTexture("fade",false);
                                                Appearance ap=new Appearance();
                                                ap.setTexture(0,b);
                                                {
                                                      CompositingMode m=new CompositingMode();
                                                      m.setDepthTestEnable(false);
                                                      m.setBlending(CompositingMode.ALPHA);
                                                      ap.setCompositingMode(m);
                                                }
                                                final int SCALE=1024*16;
                                                q=new Xquads(1,ap,null);
                                                q.square(0,SCALE,SCALE,0);
                                                q.update(1,1,null);
                                                m_sprites.m_group.addChild(q.m_mesh);
                                          }
                                          q.setXyz(xScreenWidth>>1,xScreenHeight>>1,0);
                                          {
                                                // Alpha rises by 0.2 per second, about 5 s to
                                                // opaque. Physics and radar keep running under the
                                                // fade, and a failed xRender() ends it early.
                                                float i=0;
                                                do
                                                {
                                                      if(blink())
                                                      {
                                                            uiDraw();
                                                      }
                                                      q.m_mesh.setAlphaFactor(i);
                                                      i+=xTsec*.2f;
                                                      Xphob.phStepAll();
                                                      radarDraw();
                                                } while (i<1 &&xRender());
                                          }
                                          m_sprites.del(q);

                                          // A win advances the level and a health loss steps it
                                          // back, possibly to -1, which mapScreen() treats as a
                                          // lost campaign. Running out of fuel keeps the level.
                                          if(m_tankn==0)
                                                m_level++;
                                          else if(hl==0)
                                                m_level--;
                                    }
                                    while(Xevent.xEventGet()!=null);
                                    // Order matters: the map is shown, then initLevelNew() picks a
                                    // spawn point, refills supplies and sets the enemy count, and
                                    // then initLevel() sets up sides, heading and the enemy pool
                                    // for that count.
                                    m_truck.off();
                                    mapScreen();
                                    initLevelNew();
                                    initLevel();
                                    m_terrain.moveTo(m_tank.m_x,m_tank.m_y);
                                    while(Xevent.xEventGet()!=null);
                              }
                        }
                        else
                        {
                              // Frames that skip the HUD redraw still refresh the radar.
                              radarDraw();
                        }

                        if(forcemenu!=0)
                        {
                              if(--forcemenu==0)
                              {
                                    // The menu runs with the user's sound setting. Whatever it
                                    // leaves is kept as the setting to restore next time.
                                    xSoundOff=oldsound;
                                    menuMain();
                                    oldsound=xSoundOff;
                              }
                        }
                        if(!xRender())
                        {
                              break;
                        }
                  }
            }

            /*******************************************************/
            private void about()
            {
                  final Xsprites s=m_sprites;
                  // The box width is the width of the second text line plus 32, and it holds five
                  // font rows.
                  final Xquads q=s.newSprite(120);
                  int w=s.stringWidth("Copyright 2017 Example Studio")+32;
                  int h=s.m_fontHeight;
                  int bh=h*5;
                  s.box(w,bh);
                  s.seekXy(0,h);
                  s.showCenter("Tank Ace Reloaded 1.0.9",w);
                  s.showCenter("Copyright 2017 Example Studio",w);
                  s.showCenter("support@studio.example",w);
                  s.update();
                  // The minus applies before the shift: on a 480-pixel-tall screen with a
                  // 100-pixel box, y=-(380)>>1=-190, the vertical centring offset in the sprite
                  // layer.
                  int y=-(xScreenHeight-bh)>>1;
                  if(w>xScreenWidth)
                  {
                        // shrink to fit the screen width
                        float sc=(float)xScreenWidth/w;
                        q.m_mesh.setScale(sc,sc,sc);
                        w=(int)(w*sc);
                        y+=(int)(bh-bh*sc);
                  }
                  // Subtraction binds before the shift, so the x is (screen width - box width)/2.
                  q.setXyz(xScreenWidth-w>>1,y,2);
                  xFadeIn(q.m_mesh);
                  Xevent e;
                  // Waits for any event other than touch or drag, such as the release of a tap or
                  // a key, or for rendering to stop.
                  do
                  {
                        e=Xevent.xEventGet();
                  } while((e==null || e.m_key==KEY_DRAG || e.m_key==KEY_TOUCH) && xRender());
                  xFadeOut(q.m_mesh);
                  s.del(q);
            }

            /*******************************************************/
            void menuMain()
            {
                  // Entering the menu stops all sounds. Turning on turret mode hides the on-screen
                  // buttons, which ui() draws only outside it.
                  Xsound.stopAll();
                  m_turretTouch=true;
                  uiDraw();
                  // Cleared so that only a side chosen during this visit restarts the level.
                  m_reset=false;
                  // The screen size on entry, used to tell a real resize from other resize events.
                  int sw=xScreenWidth;
                  int sh=xScreenHeight;
                  Xmenu m=new Xmenu(m_sprites,6,"Sound: off   ");
                  m.add("New Game");
                  m.add("Continue");
                  if(xSoundOff)
                  {
                        m.add("Sound: off");
                  }
                  else
                  {
                        m.add("Sound: on ");
                  }
                  m.add("Help");
                  m.add("About");
                  m.add("Exit");
                  // Preselects the entry answered by 'C', handled below as Continue.
                  m.select('C');
                  m.update();

                  float fade=0;
                  final Group q=m.m_group;
                  final Xsprites sprites=m_sprites;

                  boolean stop=false;
                  while(true)
                  {
                        float dt=xTsec;
                        for(;;)
                        {
                              // input() returns 0 when no more input is waiting this frame.
                              int c=m.input();
                              // input is ignored while the menu is still fading in
                              if(fade<.5f && c!=KEY_RESIZE || c==0)
                              {
                                    break;
                              }

                              switch(c)
                              {
                              case KEY_A:
                              case 'C':
                                    stop=true;
                                    break;
                              case KEY_B:
                                    stop=true;
                                    break;
                              case KEY_TOUCH:
                                    if(eject(Xevent.xEventLast()))
                                    {
                                          stop=true;
                                    }
                                    break;
                              case KEY_BACK:
                                    // When m_gtv is set, Back exits the app. Otherwise it closes
                                    // the menu.
                                    if(m_gtv)
                                    {
                                          xExit();
                                          break;
                                    }
                                    stop=true;
                                    break;
                              case KEY_RESIZE:
                                    // On a real size change the menu is rebuilt by a recursive
                                    // call and this call returns without fading.
                                    if(sw!=xScreenWidth || sh!=xScreenHeight)
                                    {
                                          uiDraw();
                                          radarDraw();
                                          m.del();
                                          menuMain();
                                          return;
                                    }
                                    break;
                              // The menu group is faded out and removed, and its alpha set back to
                              // 1, before the about box shows.
                              case 'A':
                              case 'U':
                                    xFadeOut(q);
                                    sprites.remove(q);
                                    q.setAlphaFactor(1);
                                    about();
                                    stop=true;
                                    break;
                              case 'E':
                                    xExit();
                                    stop=true;
                                    break;
                              case 'H':
                                    xFadeOut(q);
                                    sprites.remove(q);
                                    help();
                                    stop=true;
                                    break;
                              case 'N':
                                    xFadeOut(q);
                                    sprites.remove(q);
                                    // A new-game choice returns straight away. menuNewGame()
                                    // clears turret mode itself.
                                    menuNewGame();
                                    return;
                              case 'S':
                                    xSoundOff=!xSoundOff;
                                    if(xSoundOff)
                                    {
                                          m.set(m.m_selected,"Sound: off");
                                    }
                                    else
                                    {
                                          m.set(m.m_selected,"Sound: on ");
                                    }
                                    break;
                              default:
                                    break;
                              }
                        }
                        // The fade-in runs at 2 per second. Full opacity takes 0.5 s, and input is
                        // accepted from 0.25 s.
                        if(fade!=1)
                        {
                              fade+=dt*2;
                              if(fade>1)fade=1;
                              q.setAlphaFactor(fade);
                        }
                        if(!xRender() || stop)
                        {
                              break;
                        }
                  }
                  menuFade(m);
                  m_turretTouch=false;
            }

            /*******************************************************/
            void menuFade(Xmenu m)
            {
                  Xevent e=Xevent.xEventLast();
                  // After KEY_RESIZE the menu is removed without fading. Events are drained during
                  // the fade so taps do not reach the game.
                  if(e==null || e.m_key!=KEY_RESIZE)
                  {
                        float alpha=1;
                        do
                        {
                              // Fades out at 4 per second, about 0.25 s, and consumes one event
                              // per frame.
                              alpha-=xTsec*4;
                              if(alpha<0)alpha=0;
                              m.setAlpha(alpha);
                              Xevent.xEventGet();
                        } while(xRender() && alpha>0);
                  }
                  // The menu is deleted on both paths.
                  m.del();
            }

            /*******************************************************/
            void menuNewGame()
            {
                  // The on-screen controls toggle is offered only on touch devices, which makes 6
                  // entries instead of 5.
                  final boolean dpad=X.m_touch;
                  Xmenu m=new Xmenu(m_sprites,dpad?6:5,"Level:mMedium");
                  m.add("Allied Ace");
                  m.add("German Ace");
                  m.add("Soviet Ace");
                  m.add(levelString(),'L',13);
                  if(dpad)
                  {
                        if(m_gui)m.add("Controls: on ");
                        else m.add("Controls: off");
                  }
                  m.add("Back");
                  // Preselects the entry for the side played last.
                  int defsel=0;
                  switch(m_ace)
                  {
                  case ACE_ALLIED:defsel='A';
                                break;
                  case ACE_GERMAN:defsel='G';
                                break;
                  case ACE_SOVIET:defsel='S';
                                break;
                  }
                  m.select(defsel);
                  m.update();

                  boolean stop=false;
                  while(xRender()&&!stop)
                  {
                        int c=m.input();
                        switch(c)
                        {
                        case KEY_B:
                        case KEY_BACK:
                        case 'B':stop=true;
                                 break;
                        case KEY_TOUCH:
                                 if(eject(Xevent.xEventLast()))
                                 {
                                          stop=true;
                                 }
                                 break;
                        case KEY_RESIZE:
                                 uiDraw();
                                 radarDraw();
                                 stop=true;
                                 break;
                        // Picking a side sets m_reset, so drive() shows the map and starts the
                        // level after this menu closes.
                        case 'A':m_ace=ACE_ALLIED;
                                  m_reset=true;
                                  stop=true;
                                  break;
                        // Toggles the on-screen buttons and redraws the HUD so the change shows at
                        // once.
                        case 'C':m_gui=!m_gui;
                                 if(m_gui)m.set(m.m_selected,"Controls: on ");
                                 else m.set(m.m_selected,"Controls: off");
                                 uiDraw();
                                 break;
                        case 'G':m_ace=ACE_GERMAN;
                                  m_reset=true;
                                  stop=true;
                                  break;
                        // Cycles difficulty 0, 1, 2 and back to 0, and relabels the entry.
                        case 'L':m_difficulty++;
                                 if(m_difficulty>DIFMAX)m_difficulty=0;
                                 m.set(m.m_selected,levelString());
                                 break;
                        case 'S':m_ace=ACE_SOVIET;
                                  m_reset=true;
                                  stop=true;
                                  break;
                        }
                  }
                  m.del();
                  // A new game starts at level 0. initLevelNew() only raises supplies to their
                  // minimums, so the exact fresh values are set afterwards, dropping any fuel
                  // above NFUEL.
                  if(m_reset)
                  {
                        m_level=0;
                        initLevelNew();
                        m_tank.m_damage=NDAMAGE;
                        m_tank.m_shells=NSHELL;
                        m_tank.m_fuel=NFUEL;
                  }
                  m_turretTouch=false;
            }


            void turret(float dx,float dy)
            {
                  // Zero motion does nothing, so holding a key never plays the sound without
                  // moving. Any actual turn also slows the tank for this frame.
                  if(dx!=0||dy!=0)
                  {
                        m_tank.turret(dx,dy);
                        m_tank.slowDown(xTsec);
                        Xsound.playIfNotPlaying(SND_TURRET,"turret2",1);
                  }
            }

            String levelString()
            {
                  String level;
                  switch(m_difficulty)
                  {
                  // Difficulty 2, and any other value outside 0 and 1, reads as hard.
                  case 0:level="Level: easy";break;
                  case 1:level="Level: medium";break;
                  default:
                        level="Level: hard";
                        break;
                  }
                  return level;
            }

            void buy()
            {
                  m_sys.xUrlShow("http://www.amazon.com/gp/mas/dl/android?p=com.example.tar");
            }

            /**
             * True for a touch inside the top-left square of EJECTR pixels, both coordinates
             * strictly less. A null event is false.
             */
            boolean eject(Xevent e)
            {
                  return (e!=null && e.m_x<EJECTR && e.m_y<EJECTR);
            }

            void fire()
            {
                  // A tank whose timer is still positive cannot fire yet, and the call does
                  // nothing.
                  if(!(m_tank.m_timer>0.0f))//if tank can fire
                  {
                        // With no shells a warning sound plays and no shot is made.
                        if(m_tank.m_shells==0)
                        {
                              Xsound.play("stinger5");
                        }
                        else
                        {
                              // Spends a shell and sets the fire flag for the tank to act on. The
                              // HUD is redrawn to show the new count.
                              --m_tank.m_shells;
                              m_tank.m_cfire=true;
                              uiDraw();
                        }
                  }
            }

            /*******************************************************/
            void help()
            {
                  uiOff();
                  final Xsprites s=m_sprites;
                  // sz is the scaled arrow icon size. The text box leaves room for two icons and
                  // 16 pixels, is 240 wide on screens up to 240, and is capped at 800 by 1000.
                  int sz=s.scale(ISZ);
                  final Xquads r=s.newSprite(1000);
                  int h=s.m_fontHeight;
                  int sw=xScreenWidth-(2*sz+16);
                  int dh=xScreenHeight-48;
                  if(xScreenWidth<=240)sw=240;
                  if(sw>800)sw=800;
                  if(dh>1000)dh=1000;
                  // The height is rounded down to whole text rows. On an 800x480 screen with h=20
                  // and sz=32: sw=720, dh=432, rows=21, quardh=420.
                  final int rows=dh/h;
                  final int quardh=rows*h;
                  s.box(sw,quardh);
                  final int pos=r.getPos();
                  final int margin=sz>>1;
                  final int buttonX=sw-sz;
                  int leftM=margin;
                  int leftY=h;
                  final StringBuffer b=new StringBuffer();
                  try
                  {
                        // Picks the help text by touch capability. The buffer holds the resource
                        // name for xResOpen() and is then emptied to hold the text.
                        if(!X.m_touch)
                        {
                              b.append("helptv.txt");
                        }
                        else
                        {
                              b.append("help.txt");
                        }
                        InputStream p=xResOpen(b);
                        b.setLength(0);
                        for(;;)
                        {
                              // Reads one byte at a time, and each byte becomes one char.
                              int c=p.read();
                              if(c==-1)
                              {
                                    p.close();
                                    break;
                              }
                              char ch=(char)c;
                              b.append(ch);
                              // Lays out the text while reading it. leftM is the pen x and leftY
                              // grows by h per line.
                              if(ch=='\n')
                              {
                                    leftM=margin;
                                    leftY+=h;
                              }
                              else if(ch!='\r')
                              {
                                    leftM+=s.charWidth(ch);
                                    if(leftM>=buttonX)
                                    {
                                          // wrap the line at the last space
                                          leftM=margin;
                                          leftY+=h;
                                          // Walks back to the last space. The widths of the
                                          // characters passed are added to leftM, because that
                                          // word moves to the new line. The space becomes a
                                          // newline, and with no space at all none is inserted.
                                          int last=b.length()-1;
                                          while(last>=0 && b.charAt(last)!=' ')
                                          {
                                                leftM+=s.charWidth(b.charAt(last));
                                                --last;
                                          }
                                          if(last>=0)
                                                b.setCharAt(last,'\n');
                                    }
                              }
                        }
                  } catch (IOException e) {}
                  // leftY starts at h, so lines counted are leftY/h-1. vha is the most lines the
                  // view can scroll: 40 lines with 21 rows gives 21.
                  final int nlines=leftY/h-1;
                  int vedge=0;
                  final int vha=nlines-rows+2;
                  s.seekXy(sw-sz,quardh-sz);
                  // Starts at the top, so only the down arrow is drawn.
                  s.show(IDOWN);
                  s.seekXy(margin,h);
                  s.show(b,0,margin,quardh-h);
                  s.update();

                  // The minus applies before the shift, so the box is centred. Its y is passed
                  // negated, like the other sprite placements.
                  final int qx=xScreenWidth-sw>>1;
                  final int qy=xScreenHeight-quardh>>1;
                  r.setXyz(qx,-qy,0);
                  final int qright=qx+sw;
                  final int arrowX=qright-sz;
                  final int qbottom=qy+quardh;
                  xFadeIn(r.m_mesh);
                  int vline=0;
                  boolean stop=false;
                  int wheel=0;
                  while(xRender()&&!stop)
                  {
                        for(Xevent e=Xevent.xEventGet();e!=null;e=Xevent.xEventGet())
                        {
                              // Events left of the arrow column scroll the text. An event at
                              // exactly (0,0) is treated as a wheel step of sz/4 per unit, in the
                              // opposite direction. Other events add their dy.
                              if(e.m_x<arrowX)
                              {
                                    if(e.m_x==0&&e.m_y==0)
                                    {
                                          wheel-=(sz>>2)*e.m_dy;//wheel
                                    }
                                    else
                                          wheel+=e.m_dy;
                              }
                              // A, B, Back and 5 close the help. A corner tap closes it too, and
                              // so does a resize, after redrawing the HUD.
                              switch(e.m_key)
                              {
                              case KEY_A:
                              case KEY_B:
                              case KEY_BACK:
                              case '5':stop=true;
                                      break;
                              case KEY_TOUCH:
                                      if(eject(e))stop=true;
                                      break;
                              case KEY_RESIZE:
                                      stop=true;
                                      uiDraw();
                                      break;
                              }
                        }
                        Xevent e=Xevent.xEventLast();
                        if(e!=null)
                        {
                              // Held up or down scrolls one line per frame. Holding the top or
                              // bottom 40 pixels of the arrow column does the same.
                              switch(e.m_key)
                              {
                              case KEY_UP:
                              case '2': wheel-=h;
                                      break;
                              case KEY_DOWN:
                              case '8': wheel+=h;
                                      break;
                              case KEY_TOUCH:
                              case KEY_DRAG:
                                      if(e.m_x>=arrowX && e.m_x<=qright && e.m_y>=qy && e.m_y<=qbottom)
                                      {
                                            if(e.m_y<=qy+40)
                                            {
                                                  wheel=-h;
                                            }
                                            else if(e.m_y>=qbottom-40)
                                            {
                                                  wheel=h;
                                            }
                                      }
                                      break;
                              }
                              if(wheel!=0)
                              {
                                    // Scrolling up walks vline back through the text. Each newline
                                    // passed adds h, and the walk continues until wheel reaches h.
                                    // From -h it crosses two newlines, and the forward loop then
                                    // steps past one, so vline lands on a line start one line
                                    // earlier.
                                    if(wheel<0)
                                    {
                                          for(;wheel<h&&vline>0;vline--)
                                          {
                                                if(b.charAt(vline)=='\n')
                                                {
                                                      wheel+=h;
                                                      vedge--;
                                                }
                                          }
                                    }
                                    // Moves forward, spending h of wheel per newline passed, until
                                    // wheel is no longer positive or the last scroll position vha
                                    // is reached.
                                    while(wheel>0&&vedge<vha)
                                    {
                                          if(b.charAt(vline)=='\n')
                                          {
                                                wheel-=h;
                                                vedge++;
                                          }
                                          vline++;
                                    }
                                    // Redraws the text from vline, with an up arrow when scrolled
                                    // and a down arrow while more text remains.
                                    s.setCurrent(r);
                                    s.seek(pos,margin,h);
                                    s.show(b,vline,margin,quardh-h);
                                    if(vedge>0)
                                    {
                                          s.seekXy(sw-sz,4);
                                          s.show(IUP);
                                    }
                                    if(vedge<vha)
                                    {
                                          s.seekXy(sw-sz,quardh-sz);
                                          s.show(IDOWN);
                                    }
                                    s.update();
                              }
                        }
                  }
                  xFadeOut(r.m_mesh);
                  s.del(r);
            }


            /*******************************************************/
            void mapScreen()
            {
                  // Hides the HUD and radar, then detaches the scene's children into removed_world
                  // so only the map is drawn. Every exit path puts them back.
                  uiOff();
                  Node removed_world=xWorld.m_child;
                  xWorld.m_child=null;
                  if(m_mapt==null)
                        m_mapt=xLoadTexture("map",false);

                  Appearance ap=new Appearance();
                  ap.setTexture(0,m_mapt);
                  Xquads q=new Xquads(1,ap,null);
                  q.square(0,512,512,0);
                  // Map scale is screen width over 1024, capped at 2. An 800-wide screen gives
                  // 0.78125 and an 800-pixel map.
                  float edge=0.0009765625f*xScreenWidth;
                  if(edge>2)edge=2;
                  q.m_mesh.setScale(edge,edge,1);
                  q.update(1,1,null);
                  q.setXyz(xScreenWidth>>1,xScreenHeight>>1,0);

                  m_sprites.m_group.addChild(q.m_mesh);

                  Xquads map=m_sprites.newSprite(0xf7);
                  int sz=(int)(1024*edge);
                  int mapx=(xScreenWidth>>1)-(sz>>1);
                  int mapy=(xScreenHeight>>1)-(sz>>1);

                  // 1-pixel white grid lines every MAPGRID map pixels, scaled by edge.
                  for(int i=MAPGRID;i<MAPSIZE;i+=MAPGRID)
                        rect(mapx,mapy+(int)(i*edge),sz,1);
                  for(int i=MAPGRID;i<MAPSIZE;i+=MAPGRID)
                        rect(mapx+(int)(i*edge),mapy,1,sz);

                  // These three home flags are drawn once, before tick is taken. Each frame the
                  // loop rewinds the drawing to tick, so they stay in place.
                  m_blink=0;
                  mapFlag(-1,FLAGUKUS,1,6);
                  mapFlag(-1,FLAGGERMAN,7,6);
                  mapFlag(-1,FLAGSOVIET,14,4);

                  int tick=m_sprites.getPos();

                  boolean stop=false;
                  int scroll=xScreenWidth;
                  // Subtraction binds before the shift. On a 480-tall screen at edge 0.78125:
                  // (240-400)>>1 is negative, so the text runs at y=440, 40 pixels above the
                  // bottom.
                  int end1=(xScreenHeight>>1)-(int)(512*edge)>>1;
                  if(end1<0)end1=xScreenHeight-40;
                  else end1=xScreenHeight-end1-32;
                  String msg=null;
                  boolean lost=false;
                  Xquads news=null;
                  Texture2D newsTexture=null;
                  // A negative level means the campaign was lost. It restarts at 0 and shows the
                  // loss newspaper.
                  if(m_level<0)
                  {
                        lost=true;
                        m_level=0;
                        msg="";
                        newsTexture=xLoadTexture("newslose",false);
                  }
                  boolean won=false;
                  // Allied and Soviet players win on reaching level 6. German players need level
                  // 13, because their flags cover both fronts.
                  if(m_level>=6 && (m_ace!=ACE_GERMAN || m_level>=13))
                  {
                        won=true;
                        msg="";
                        newsTexture=xLoadTexture("newswin",false);
                  }
                  if(newsTexture!=null)
                  {
                        Appearance a=new Appearance();
                        a.setTexture(0,newsTexture);
                        news=new Xquads(1,a,null);
                        // The newspaper picture is a quarter of the screen height, at most 400.
                        int szn=xScreenHeight>>2;
                        if(szn>400)szn=400;
                        news.square(0,szn,szn,0);
                        news.update(1,1,null);
                        news.setXyz(xScreenWidth>>1,szn,1);
                        m_sprites.m_group.addChild(news.m_mesh);
                  }
                  Xsound.play(1,"music2",10);

                  int text_width=0;
                  do
                  {
                        // Keeps the 600 ms flash cycle that mapFlag() reads.
                        m_blink+=xTms;
                        if(m_blink>600)m_blink-=600;

                        m_sprites.seek(tick,0,0);
                        // mapFlag(n) draws an own flag once the level reaches n and mapFlagE(n)
                        // keeps an enemy flag while the level is at most n. The newest own flag
                        // hides for the last 200 ms of each cycle. An Allied player on level 2
                        // thus sees cell (3,7) flash between its own and the enemy flag.
                        switch(m_ace)
                        {
                        case ACE_ALLIED:
                              mapFlagE(5,FLAGGERMAN,6,6);
                              mapFlagE(4,FLAGGERMAN,5,6);
                              mapFlagE(3,FLAGGERMAN,4,7);
                              mapFlagE(2,FLAGGERMAN,3,7);
                              mapFlagE(1,FLAGGERMAN,2,7);
                              mapFlagE(0,FLAGGERMAN,1,7);
                              // On a loss the home cell gets an enemy flag, with the home flag
                              // blinking over it, and no orders are shown.
                              if(lost)
                              {
                                    mapFlagE(0,FLAGGERMAN,1,6);
                                    mapFlag(0,FLAGUKUS,1,6);
                                    break;
                              }
                              if(!won)
                              msg="ORDERS FROM ALLIED HQ... ADVANCE AND CLEAR ENEMY FROM FAR BANK.. DISABLE CONVOYS AND SCAVENGE SUPPLIES... NEVER SURRENDER!";
                              mapFlag(0,FLAGUKUS,1,7);
                              mapFlag(1,FLAGUKUS,2,7);
                              mapFlag(2,FLAGUKUS,3,7);
                              mapFlag(3,FLAGUKUS,4,7);
                              mapFlag(4,FLAGUKUS,5,6);
                              mapFlag(5,FLAGUKUS,6,6);
                              mapFlag(6,FLAGUKUS,7,6);
                              break;
                        // German levels alternate fronts, matching initLevel(): odd levels advance
                        // west against Allied flags and even levels advance east against Soviet
                        // ones.
                        case ACE_GERMAN:
                              mapFlagE(11,FLAGUKUS,1,7);
                              mapFlagE(9,FLAGUKUS,2,7);
                              mapFlagE(7,FLAGUKUS,3,7);
                              mapFlagE(5,FLAGUKUS,4,7);
                              mapFlagE(3,FLAGUKUS,5,6);
                              mapFlagE(1,FLAGUKUS,6,6);
                              mapFlagE(10,FLAGSOVIET,13,4);
                              mapFlagE(8,FLAGSOVIET,12,4);
                              mapFlagE(6,FLAGSOVIET,11,5);
                              mapFlagE(4,FLAGSOVIET,10,5);
                              mapFlagE(2,FLAGSOVIET,9,6);
                              mapFlagE(0,FLAGSOVIET,8,6);
                              if(lost)
                              {
                                    mapFlagE(0,FLAGUKUS,7,6);
                                    mapFlag(0,FLAGGERMAN,7,6);
                                    break;
                              }
                              if(!(won)){msg="ORDERS FROM BERLIN... ADVANCE AND CLEAR ENEMY FROM FAR BANK.. DISABLE CONVOYS AND SCAVENGE SUPPLIES... VICTORY OR DEATH!";}
                              mapFlag(0,FLAGGERMAN,8,6);
                              mapFlag(1,FLAGGERMAN,6,6);
                              mapFlag(2,FLAGGERMAN,9,6);
                              mapFlag(3,FLAGGERMAN,5,6);
                              mapFlag(4,FLAGGERMAN,10,5);
                              mapFlag(5,FLAGGERMAN,4,7);
                              mapFlag(6,FLAGGERMAN,11,5);
                              mapFlag(7,FLAGGERMAN,3,7);
                              mapFlag(8,FLAGGERMAN,12,4);
                              mapFlag(9,FLAGGERMAN,2,7);
                              mapFlag(10,FLAGGERMAN,13,4);
                              mapFlag(11,FLAGGERMAN,1,7);
                              mapFlag(12,FLAGGERMAN,14,4);
                              mapFlag(13,FLAGGERMAN,1,6);
                              break;
                        default:
                              mapFlagE(5,FLAGGERMAN,8,6);
                              mapFlagE(4,FLAGGERMAN,9,6);
                              mapFlagE(3,FLAGGERMAN,10,5);
                              mapFlagE(2,FLAGGERMAN,11,5);
                              mapFlagE(1,FLAGGERMAN,12,4);
                              mapFlagE(0,FLAGGERMAN,13,4);
                              if(lost)
                              {
                                    mapFlagE(0,FLAGGERMAN,14,4);
                                    mapFlag(0,FLAGSOVIET,14,4);
                                    break;
                              }
                              if(!(won))
                              {
                              msg="ORDERS FROM COMRADE STALIN... ADVANCE AND CLEAR ENEMY FROM FAR BANK.. DISABLE CONVOYS AND SCAVENGE SUPPLIES... NOT ONE STEP BACK!";
                              }
                              mapFlag(0,FLAGSOVIET,13,4);
                              mapFlag(1,FLAGSOVIET,12,4);
                              mapFlag(2,FLAGSOVIET,11,5);
                              mapFlag(3,FLAGSOVIET,10,5);
                              mapFlag(4,FLAGSOVIET,9,6);
                              mapFlag(5,FLAGSOVIET,8,6);
                              mapFlag(6,FLAGSOVIET,7,6);
                              break;
                        }
                        // The text does not change between frames, so it is measured only once.
                        if(text_width==0)
                        {
                              text_width=m_sprites.stringWidth(msg);
                        }
                        // Scrolls left at 150 pixels per second and wraps to the right edge after
                        // passing fully off the left.
                        scroll-=(int)(xTsec*150);
                        if(scroll<-text_width)
                        {
                              scroll=xScreenWidth;
                              // the orders scroll once; the victory screen waits for input
                              if(!won)
                                    break;
                        }
                        m_sprites.seekXy(scroll,end1);
                        m_sprites.show(msg);
                        m_sprites.update();
                        {
                              // One event per frame. A or a tap release continues, B or Back also
                              // continue, and a resize restores the scene and rebuilds the map by
                              // recursion.
                              Xevent e=Xevent.xEventGet();
                              if(e!=null)switch(e.m_key)
                              {
                              case KEY_A:
                              case KEY_UNTOUCH:
                                        stop=true;
                                        break;
                              case KEY_B:
                              case KEY_BACK:
                                        stop=true;
                                        break;
                              case KEY_RESIZE:
                                        m_sprites.removeQ(q);
                                        m_sprites.removeQ(map);
                                        if(news!=null)
                                              m_sprites.removeQ(news);
                                        xWorld.m_child=removed_world;
                                        mapScreen();
                                        return;
                              }
                        }
                  } while(!stop && xRender());
                  m_sprites.removeQ(q);
                  m_sprites.removeQ(map);
                  if(news!=null)
                        m_sprites.removeQ(news);
                  // After a victory the title shows for 2 seconds. The campaign then resets to
                  // level 0 and the map is shown again with the new orders.
                  if(won)
                  {
                        title();
                        xWait(2000);
                        m_level=0;
                        xWorld.m_child=removed_world;
                        mapScreen();
                  }
                  else
                  {
                        xWorld.m_child=removed_world;
                  }
            }

            /*******************************************************/
            void rect(int x,int y,int w,int h)
            {
                  // Draws a w by h rectangle by stretching the white image.
                  m_sprites.seekXy(x,y);
                  m_sprites.show(IWHITE,w,h);
            }
            /**
             * Own flag of size 62*edge at the map origin plus 1 plus cell*64*edge. At edge
             * 0.78125, cell x=3 lands 151 pixels in and the flag is 48 wide. While m_blink is past
             * 400 it needs one level more, so the newest flag flashes.
             */
            void mapFlag(int level_cmp,int color,int x,int y)
            {
                  if(m_blink>400)
                        level_cmp++;
                  if(m_level>=level_cmp)
                  {
                        float edge=0.0009765625f*xScreenWidth;
                        if(edge>2)edge=2;
                        int s=(int)(62*edge);
                        int sz=(int)(1024*edge);
                        int xx;
                        int yy;
                        xx=(xScreenWidth>>1)-(sz>>1);
                        yy=(xScreenHeight>>1)-(sz>>1);
                        m_sprites.seekXy(xx+1+(int)(x*MAPGRID*edge),yy+1+(int)(y*MAPGRID*edge));
                        m_sprites.show(color,s,s);
                  }
            }
            /**
             * Enemy flag at the same grid spot as mapFlag(), shown while the level is at or below
             * level_cmp, with no flashing.
             */
            void mapFlagE(int level_cmp,int color,int x,int y)
            {
                  if(m_level<=level_cmp)
                  {
                        float edge=0.0009765625f*xScreenWidth;
                        if(edge>2)edge=2;
                        int s=(int)(62*edge);
                        int sz=(int)(1024*edge);
                        int xx;
                        int yy;
                        xx=(xScreenWidth>>1)-(sz>>1);
                        yy=(xScreenHeight>>1)-(sz>>1);
                        m_sprites.seekXy(xx+1+(int)(x*MAPGRID*edge),yy+1+(int)(y*MAPGRID*edge));
                        m_sprites.show(color,s,s);
                  }
            }

            /**
             * Removes the node with this id from the scene when one is found.
             */
            void mdel(int id)
            {
                  Mesh mesh=(Mesh)xWorld.find(id);
                  if(mesh!=null)
                  {
                        xWorld.removeChild(mesh);
                  }
            }


            /*******************************************************/
            void initLevel()
            {
                  int newtanks;
                  // German players fight Allied tanks on odd levels and Soviet tanks on even ones.
                  // Every other side fights German tanks.
                  if(m_ace==ACE_GERMAN)
                  {
                        if((m_level&1)!=0)
                              newtanks=ACE_ALLIED;
                        else
                              newtanks=ACE_SOVIET;
                  }
                  else
                  {
                        newtanks=ACE_GERMAN;
                  }
                  {
                        m_tank.setType(m_ace,m_tanks,newtanks);
                        // Same east test as initLevelNew(). East starts at heading 90 and west at
                        // -90, with the goal, orientation and camera all snapped to it.
                        m_east=(m_ace==ACE_SOVIET)||(m_ace==ACE_GERMAN)&&((m_level&1)!=0);
                        float ang=-90.0f;
                        if(m_east)
                              ang=-ang;
                        m_tank.headingSet(ang);
                        m_tank.m_hgoal=ang;
                        m_tank.m_ap.fromEuler(0,0,ang);
                        xCameraHeadingSet(ang);
                  }
                  // Difficulty+3 enemies, 3 to 5, can be active at once, and no more than m_egen.
                  // All pool tanks are first hidden and removed from physics. The first ones are
                  // re-added at (0,0), which the radar skips until their position changes.
                  int enemies=m_difficulty+3;
                  for(int i=0;i<TANKN;i++)
                  {
                        Tank t=m_tanke[i];
                        t.setType(newtanks,m_tanks,m_ace);
                        t.m_group.setRenderingEnable(false);
                        t.phOff();
                        if(i<m_egen && i<enemies)
                        {
                              t.phSetXy(0,0);
                              t.phOn();
                        }
                  }
                  // The second terrain texture is used against Soviet tanks from level 6, or for a
                  // Soviet player on levels 0 to 3.
                  if(newtanks==ACE_SOVIET && m_level>=6 || m_ace==ACE_SOVIET && m_level<=3)
                  {
                        m_tm.textureSet(m_terrain,1);
                  }
                  else
                  {
                        m_tm.textureSet(m_terrain,0);
                  }
                  // Forces a HUD redraw next frame and starts each level out of turret mode,
                  // zoomed in, with the truck off.
                  m_tankn=-1;
                  m_turretTouch=false;
                  m_turretZoom=.6f;
                  m_truck.off();
            }


            /*******************************************************/
            void initLevelNew()
            {
                  // East spawns draw x from 128–256 and west spawns from 0–128, with y from 0–256.
                  // Draws repeat until m_tank.goodSpot() accepts one.
                  boolean east=m_ace==ACE_SOVIET||m_ace==ACE_GERMAN&&((m_level&1)!=0);
                  int xtry,ytry;
                  do
                  {
                        if(east)
                        {
                              xtry=xRanRange(128,256);
                        }
                        else
                        {
                              xtry=xRanRange(0,128);
                        }
                        ytry=xRanRange(0,256);
                  } while(!m_tank.goodSpot(xtry,ytry));
                  m_tank.phSetXy(xtry,ytry);
                  // Damage is capped down to NDAMAGE, and shells and fuel are raised to full.
                  // Values already better than full are kept.
                  if(m_tank.m_damage>NDAMAGE)
                  {
                        m_tank.m_damage=NDAMAGE;
                  }
                  if(m_tank.m_shells<NSHELL)
                  {
                        m_tank.m_shells=NSHELL;
                  }
                  if(m_tank.m_fuel<NFUEL)
                  {
                        m_tank.m_fuel=NFUEL;
                  }
                  m_tankn=-1;
                  // Enemies for the level: difficulty+10+level. m_egen starts equal to it.
                  m_enemies=m_difficulty+NENEMY+m_level;
                  m_egen=m_enemies;
            }

            /*******************************************************/
            private void title()
            {
                  xRender();
                  final Texture2D t=xLoadTexture("title",false);
                  Appearance a=new Appearance();
                  a.setTexture(0,t);
                  Xquads title=new Xquads(1,a,null);
                  title.square(0,256,256,0);
                  // Scales by the shorter side minus 32, over 512, capped at 1.5. A 480-tall
                  // landscape screen gives 448/512=0.875.
                  int sz=(xScreenWidth>xScreenHeight)?xScreenHeight:xScreenWidth;
                  sz-=32;
                  float sz1=((float)(sz))/512;
                  if(sz1>1.5f)sz1=1.5f;
                  title.m_mesh.setScale(sz1,sz1,sz1);
                  title.update(1,1,null);
                  m_sprites.m_group.addChild(title.m_mesh);
                  title.setXyz(xScreenWidth>>1,xScreenHeight>>1,0);
                  // The title stays for six rendered frames and is then removed.
                  xRender();
                  for(int i=0;i<5;i++)
                  {
                        xRender();
                  }
                  m_sprites.del(title);
            }

            /*******************************************************/
            boolean blink()
            {
                  // True when this frame crosses the 300 ms mark or wraps past 600, so twice per
                  // cycle. At 290 with xTms=20 it crosses 300 and returns true.
                  boolean ret=false;
                  if(m_blink<(600/2) && m_blink+xTms>=(600/2))//msecs also
                  {
                        ret=true;
                  }
                  m_blink+=xTms;
                  if(m_blink>600)
                  {
                        m_blink-=600;
                        ret=true;
                  }
                  return ret;
            }

            /*******************************************************/
            void radarDraw()
            {
                  // Radar range in world units. Farther objects are clamped to the rim.
                  float r=58;
                  final Xsprites s=m_sprites;
                  // The radar sprite is created once at 60% opacity and redrawn in place
                  // afterwards. Screens larger than 320 in both directions get it full size at the
                  // top right. Smaller ones get half size, halfway down.
                  if(m_radar==null)
                  {
                        m_radar=s.newSprite(8);
                        m_radar.m_mesh.setAlphaFactor(.6f);
                  }
                  else
                  {
                        s.setCurrent(m_radar);
                  }
                  if(xScreenWidth>320 && xScreenHeight>320)
                  {
                        m_radar.m_mesh.setScale(1,1,1);
                        m_radar.setXyz(xScreenWidth-s.scale(256),s.scale(-16),0);
                  }
                  else
                  {
                        final float sc=.5f;
                        m_radar.m_mesh.setScale(sc,sc,1);
                        m_radar.setXyz(xScreenWidth-120-8,(xScreenHeight>>1)-8,0);
                  }

                  // Rewinds the sprite and draws the disc before the dots.
                  s.seek(0,0,0);
                  s.show(CIRCLE);
                  {
                        float sh=m_camSin;
                        float ch=m_camCos;
                        float msh=2*sh;
                        float mch=2*ch;
                        {
                              float gx,gy;
                              gx=m_tank.m_x;
                              gy=m_tank.m_y;
                              boolean enemies=true;
                              for(Xphob ph=Xphob.m_all;ph!=null;ph=ph.m_phNext)
                              {
                                    // Skips objects with zero radius, the player, and anything at
                                    // exactly (0,0).
                                    if(ph.m_radius==0)
                                          continue;
                                    if(ph==m_tank)
                                          continue;
                                    if(ph.m_x!=0||ph.m_y!=0)
                                    {
                                          float x,y;
                                          x=ph.m_x-gx;
                                          // y is flipped. The offset is rotated by the camera
                                          // heading and doubled around centre 118, so 58 units map
                                          // to 116 pixels. An object 100 units away is pulled in
                                          // to 58 and drawn at the rim.
                                          y=gy-ph.m_y;
                                          float d=xDistApprox(x,y);
                                          // clamp far objects to the radar edge
                                          if(d>r)
                                          {
                                                float a=r/d;
                                                x*=a;
                                                y*=a;
                                          }
                                          s.seekXy(s.scale(118+(int)(x*mch-y*msh)),s.scale(118+(int)(x*msh+y*mch)));
                                          // Objects at enemy maximum damage show as black dots. A
                                          // live object with m_id 0 suppresses the rim marker.
                                          if(ph.m_damage>=Vehicle.DAMAGE_MAX_ENEMY)
                                                s.show(DOTBLACK);
                                          else
                                          {
                                                if(ph.m_id==0)
                                                      enemies=false;
                                                s.show(DOT);
                                          }
                                    }
                              }
                              // With no live m_id 0 object found, a marker is drawn on the rim, on
                              // the side given by m_east.
                              if(enemies)
                              {
                                    float rim=r;
                                    if(m_east)
                                          rim=-rim;
                                    s.seekXy(s.scale(118+(int)(rim*mch)),s.scale(118+(int)(rim*msh)));
                                    s.show(DOT);
                              }
                        }
                  }
                  s.update();
            }

            /*******************************************************/
            void ui(final boolean on)
            {
                  // Icons sit at x=16 on touch devices and x=64 otherwise. Screens up to 320 in
                  // either direction use 32-pixel stat icons and 16-pixel buttons instead of 70
                  // and 32.
                  int human_icon_x=64;
                  if(X.m_touch)
                  {
                        human_icon_x=16;
                  }
                  int d1=70;
                  int human_shifty=20;
                  int human_digits_x=human_icon_x+70+4;
                  final Xsprites s=m_sprites;
                  boolean view=m_gui && !m_turretTouch && !m_menu;
                  // Created once, at 60% opacity, or 40% on small screens.
                  if(m_ui==null)
                  {
                        m_ui=s.newSprite(24);
                        float alpha=(xScreenWidth>320 && xScreenHeight>320)?0.6f:0.4f;
                        m_ui.m_mesh.setAlphaFactor(alpha);
                  }
                  else
                  {
                        s.setCurrent(m_ui);
                  }
                  int d=32;
                  if(xScreenWidth<=320 || xScreenHeight<=320)
                  {
                        d=16;
                        d1=32;
                        human_shifty=0;
                        human_digits_x=human_icon_x+32+4;
                  }
                  s.seek(0,d,32);
                  // The menu icon is drawn on touch devices even when on is false. That is how
                  // uiOff() clears the stats.
                  if(X.m_touch){s.show(IMENU,d,d);}
                  if(!on)
                        {s.update();return;}
                  // blink_view is true in the second half of the 600 ms cycle. A stat at zero is
                  // drawn only then, so it flashes.
                  boolean blink_view=(m_blink>=600/2);
                  // Integer division, so 999 raw fuel shows as 0 and flashes.
                  final int fuel_units=m_tank.m_fuel/FUEL_UNIT;
                  if(m_tankn<0)
                  {
                        m_tankn=0;
                  }
                  int human_icon_y=54;
                  if(m_tankn>0 || blink_view)
                  {
                        s.seekXy(human_icon_x,human_icon_y);
                        s.show(TANKS,d1,d1);
                        s.seekXy(human_digits_x,human_icon_y+human_shifty+8);
                        s.showInt(m_tankn);
                  }
                  human_icon_y+=d1;
                  if(fuel_units>0 || blink_view)
                  {
                        s.seekXy(human_icon_x-6,human_icon_y);
                        s.show(FUEL,d1,d1);
                        s.seekXy(human_digits_x,human_icon_y+human_shifty+4);
                        s.showInt(fuel_units);
                  }
                  human_icon_y+=d1;
                  if(m_health>0 || blink_view)
                  {
                        s.seekXy(human_icon_x,human_icon_y);
                        s.show(HEALTH,d1,d1);
                        s.seekXy(human_digits_x,human_icon_y+human_shifty);
                        s.showInt(m_health);
                  }
                  human_icon_y+=d1;
                  if(m_tank.m_shells!=0 || blink_view)
                  {
                        s.seekXy(human_icon_x+22,human_icon_y);
                        s.show(AMMO,d1,d1);
                        s.seekXy(human_digits_x,human_icon_y+human_shifty);
                        s.showInt(m_tank.m_shells);
                  }

                  // on-screen control buttons
                  if(view)
                  {
                        // Buttons in five columns, step=(width-3d)/4. On 800x480 with d=32:
                        // columns at 32, 208, 384, 560 and 736, the row at 416, row spacing 96, so
                        // m_guiy=320. These positions line up with the 16-column hit test in
                        // drive().
                        int step=xScreenWidth-d-d-d>>2;
                        int ex=d;
                        int ey=xScreenHeight-d-d;
                        int w;
                        if(xScreenWidth<xScreenHeight)
                              w=step;
                        else
                              w=xScreenHeight-d-d-d>>2;
                        {
                              final String manufacturer=Build.MANUFACTURER;
                              // On devices whose Build.MANUFACTURER equals the tested string, the
                              // buttons move up 8 pixels.
                              if("Amazon".equals(manufacturer))
                                    ey-=8;
                        }
                        m_guiy=ey-w;
                        s.seekXy(ex,ey-w);
                        s.show(IPLUS,d,d);
                        s.seekXy(ex,ey);
                        s.show(IMINUS,d,d);

                        ex+=step;
                        s.seekXy(ex,ey);
                        s.show(ILEFT,d,d);

                        ex+=step;
                        s.seekXy(ex,ey);
                        s.show(IFIRE,d,d);

                        ex+=step;
                        s.seekXy(ex,ey);
                        s.show(IRIGHT,d,d);

                        ex+=step;
                        s.seekXy(ex,ey);
                        s.show(IDOWN,d,d);

                        s.seekXy(ex,ey-w);
                        s.show(IUP,d,d);
                  }
                  s.update();
            }

            /**
             * Draws the full HUD.
             */
            void uiDraw(){ui(true);}
            /**
             * Redraws the HUD with stats off and moves the radar drawing to (-1000,-1000), off
             * screen. It does nothing before the HUD exists.
             */
            void uiOff()
            {
                  if(m_ui!=null)
                  {
                        final Xsprites s=m_sprites;
                        ui(false);
                        if(m_radar!=null)
                        {
                              s.setCurrent(m_radar);
                              s.seek(0,-1000,-1000);
                              s.update();
                        }
                  }
            }

            boolean xPrefsLoad()
            {
                  boolean loaded=true;
                  // Forces the first HUD redraw.
                  m_health=-1;
                  m_tankn=-1;
                  if (m_prefs==null)
                        m_prefs=new byte[PREFN];
                  if (xPrefsRead("tankacer",m_prefs))
                  {
                        // Option bits: 1 sound off, 2 music off, 4 on-screen controls off. Bits
                        // only ever turn sound or music off here, never on.
                        byte b=m_prefs[POPT];
                        if((b&1)!=0)
                              xSoundOff=true;
                        if((b&2)!=0)
                              xMusicOff=true;
                        if((b&0x4)==0)
                              m_gui=true;
                        // Side, level and difficulty are single bytes clamped to their ranges.
                        m_ace=xgetr(PACE,ACE_ALLIED,ACE_SOVIET);
                        m_level=xgetr(PLEVEL,0,13);
                        m_difficulty=xgetr(PDIFFICULTY,0,DIFMAX);
                        m_tank.m_damage=xget(PDAMAGE);
                        // Fuel was saved in FUEL_UNIT steps, so 10500 is saved as 10 and loads as
                        // 10000.
                        m_tank.m_fuel=xget(PFUEL)*FUEL_UNIT;
                        m_tank.m_shells=xget(PSHELLS);
                        m_enemies=xget(PTANKS);
                        m_egen=m_enemies;
                        {
                              // Position is stored as 16-bit fixed point in 1/128 steps: x=100.5
                              // is stored as 12864 and loads back exactly.
                              float x=xget(PX)*(1f/(1<<7));
                              float y=xget(PY)*(1f/(1<<7));
                              m_tank.phSetXy(x,y);
                        }
                  }
                  else//load defaults
                  {
                        // With no saved record: fresh damage, a new spawn and enemy count, and
                        // on-screen controls on when the device has touch.
                        m_tank.m_damage=NDAMAGE;
                        initLevelNew();
                        m_gui=m_touch;
                        loaded=false;
                  }
                  return loaded;
            }

            /************************************************/
            @Override
            public void xPrefsSave()
            {
                  // Skipped when called before init() has built the tank.
                  if(m_tank!=null)
                  {
                        if(m_prefs==null)
                              m_prefs=new byte[PREFN];
                        m_prefs[POPT]=(byte)     (
                                    ((!m_gui)?4:0)
                                    |(xMusicOff?2:0)
                                    |(xSoundOff?1:0)
                              );
                        m_prefs[PACE]=(byte)m_ace;
                        m_prefs[PLEVEL]=(byte)m_level;
                        m_prefs[PDIFFICULTY]=(byte)m_difficulty;
                        xput(PDAMAGE,m_tank.m_damage);
                        xput(PFUEL,m_tank.m_fuel/FUEL_UNIT);
                        xput(PSHELLS,m_tank.m_shells);
                        xput(PTANKS,m_enemies);

                        xput(PX,(int)(m_tank.m_x*(1<<7)));
                        xput(PY,(int)(m_tank.m_y*(1<<7)));
                        xPrefsWrite("tankacer",m_prefs);
                  }
            }
            void xput(int a,int d)
            {
                  // Little-endian: the low byte goes at a and the next byte at a+1. Only the low
                  // 16 bits are kept.
                  m_prefs[a]=(byte)d;
                  m_prefs[a+1]=(byte)(d>>8);
            }
            int xget(int a)
            {
                  // The low byte is read unsigned and the high byte signed, giving -32768 to
                  // 32767. Bytes 0x40 and 0x32 give 12864.
                  return (m_prefs[a]&0xff)+(m_prefs[a+1]<<8);
            }
            int xgetr(int x,int min,int max)
            {
                  // Reads the single signed byte at offset x and clamps it to min..max.
                  x=m_prefs[x];
                  if(x<min)
                        x=min;
                  else if(x>max)
                        x=max;
                  return x;
            }
}
