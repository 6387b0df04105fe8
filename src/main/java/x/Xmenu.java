/*
 * Builds a vertically centered column of text buttons and turns queued input events into a chosen
 * item. add stacks each item below the previous one and stores its id as the mesh user id; input
 * drains the event queue, moving the highlight or returning an id. Highlighting dims every other
 * mesh to DIM. m_y is the layout cursor during add and, after select resets it, a drag
 * accumulator.
 */
package x;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

/*
 * Menu of text buttons.
 */
public class Xmenu extends X {
  static final float DIM = 0.75f; // sprite dimming 
  static final int TS = 10; // tolerance

  int m_bh;     // button item height
  int m_spacey; // spacing y
  int m_width;  // button width
  int m_y;      // base y
  int m_qn;
  Xsprites m_sprites;

  public Group m_group;
  public Xquads m_selected;
  public int m_selectIndex;
  Xquads[] m_q;

  /*
   * Constructor
   */
  public Xmenu(Xsprites sprites, int qn, String title) {
    m_sprites = sprites;
    m_width = sprites.stringWidth(title) + 48;
    int sh = xScreenHeight;
    m_spacey = sh / (qn + 1);
    m_bh = sprites.getHeight(BUTTON);
    if (m_spacey > m_bh * 2) m_spacey = m_bh * 2;
    // Shift binds after subtraction, so this centers the block: sh=320, qn=3, bh=30 gives spacing
    // 80 capped to 60, block height 150, top y 85.
    m_y = sh - ((qn - 1) * m_spacey + m_bh) >> 1;

    // sprites
    m_group = new Group();
    sprites.m_group.addChild(m_group);

    // items
    m_q = new Xquads[qn];
  }

  /*
   * add item with the given user id; qn1 quads are reserved for the text
   */
  public Xquads add(String str, int type, int qn1) {
    Xsprites q2d = m_sprites;
    // Three quads for the left, middle and right frame pieces plus qn1 for the text; at most qn
    // items fit in m_q.
    Xquads s = q2d.newSprite(qn1 + 3);
    m_q[m_qn++] = s;

    q2d.removeQ(s);
    m_group.addChild(s.m_mesh);
    s.m_mesh.setUserID(type);
    s.setPick(xScreenWidth - m_width >> 1, m_y, m_width, m_bh);

    set(s, str);
    m_y += m_spacey;
    return s;
  }
  public void add(String str) {
    add(str, str.charAt(0), str.length());
  }

  /*
   * Delete
   */
  public void del() {
    m_sprites.remove(m_group);
    for (int i = 0; i < m_qn; i++) m_sys.xMeshDelete(m_q[i]);
  }

  /*
   * Input.
   */
  public int input() {
    int type = 0;
    Xevent event;
    while ((event = Xevent.xEventGet()) != null) {
      type = event.m_key;
      switch (type) {
        case 0: // released
          // A key-0 event at 0,0 adds its dy to m_y; reaching 4 highlights the previous item and
          // reports KEY_UP, reaching -4 the next with KEY_DOWN, and m_y restarts at 0.
          if (event.m_x == 0 && event.m_y == 0) {
            m_y += event.m_dy;
            if (m_y >= 4) {
              if (type != KEY_UP) {
                selectIndex(m_selectIndex - 1);
                type = KEY_UP;
              }
              m_y = 0;
            } else if (m_y <= -4) {
              if (type != KEY_DOWN) {
                selectIndex(m_selectIndex + 1);
                type = KEY_DOWN;
              }
              m_y = 0;
            }
          }
          break;
        case KEY_UP: // previous
          selectIndex(m_selectIndex - 1); break;
        case KEY_DOWN: // next
          selectIndex(m_selectIndex + 1); break;
        case KEY_A: // select
          // Returns the highlighted id; with nothing highlighted this event reports 0.
          if (m_selected != null) return m_selected.m_mesh.getUserID();
          type = 0;
          break;
        case KEY_TOUCH: {
          // A press or drag selects the item under the pointer and reports KEY_UP; a miss clears
          // the selection.
          Xquads sp = pick(event.m_x, event.m_y);
          if (sp != null) {
            select(sp.m_mesh.getUserID());
            type = KEY_UP;
          } else {
            select(0); // unselect all
          }
          break;
        }
        case KEY_UNTOUCH: {
          // A release near an item highlights and returns its id; a miss lets the loop continue.
          Xquads sp = pick(event.m_x, event.m_y);
          event.m_x = 0;
          if (sp != null) {
            type = sp.m_mesh.getUserID();
            select(type);
            return type;
          }
          break;
        }
      }
    }
    return type;
  }

  /*
   * Pick sprite.
   */
  public Xquads pick(int x, int y) {
    for (int i = 0, qn1 = m_qn; i < qn1; i++) {
      Xquads s = m_q[i];
      // Rectangles are widened by TS pixels on each side; the first item in add order wins where
      // widened areas overlap.
      if (x >= s.m_x0 - TS && x <= s.m_x1 + TS && y >= s.m_y0 - TS && y <= s.m_y1 + TS) return s;
    }
    return null;
  }

  /*
   * Select item.
   */
  public void select(int type) {
    m_selected = null;
    for(int i = 0, qn = m_qn; i < qn; i++) { // show icons
      Xquads s = m_q[i];
      Node mesh = s.m_mesh;
      // Every item with this id is lit, but m_selected keeps the last match; with no match
      // m_selected stays null.
      if (mesh.getUserID() == type) {
        m_selected = s;
        m_selectIndex = i;
        mesh.setAlphaFactor(1);
      } else {
        mesh.setAlphaFactor(DIM);
      }
    }
    m_y = 0;
  }

  /*
   * select item
   */
  public void selectIndex(int i) {
    int qn = m_qn;
    // Wraps around: with 3 items, -1 becomes 2 and 3 becomes 0.
    if (i < 0) {
      i = qn - 1;
    } else if (i>= qn) {
      i = 0;
    }
    for(int j = 0; j < qn; j++) { // show selected icon
      Xquads s = m_q[j];
      Node mesh = s.m_mesh;
      if (j == i) {
        mesh.setAlphaFactor(1);
        m_selectIndex = j;
        m_selected = s;
      } else { 
        mesh.setAlphaFactor(DIM);
      }
    }
  }

  /*
   * Set sprite.
   */
  public void set(Xquads quads, String title) {
    Xsprites q2d = m_sprites;
    q2d.setCurrent(quads);

    // init
    short[] xywh = q2d.m_xywh;
    // The BUTTON record gives the source x, y, w, h of the button frame.
    int x = xywh[BUTTON * 4];
    int y = xywh[BUTTON * 4 + 1];
    int w = xywh[BUTTON * 4 + 2];
    int w2 = w >> 1;
    int h = xywh[BUTTON * 4 + 3];
    int ht = m_bh;

    // pos texturec
    int stringWidth = q2d.stringWidth(title);
    int x0 = quads.m_x0;
    int y0 = quads.m_y0;
    // Left spans x to x1 of the BUTTON frame, middle stretches the column x1 to x1+1, right spans
    // x1 to x1+w2; widths w2, m_width - w and w2 add up to m_width, e.g. 20 + 80 + 20 = 120 for
    // w=40.
    int x1 = x + w2;
    quads.seek(0, x0, y0);

    // left middle right
    if (xScreenWidth >= 176 && xScreenHeight >= 220) {
      quads.add(x, y, x1, y + h, w2, ht); // left
      quads.add(x1, y, x1 + 1, y + h, m_width - w, ht); // middle
      quads.add(x1, y, x1 + w2, y + h, w2, ht); // right
    }

    // title
    int fH = m_sprites.getFontHeight();
    quads.seekXy(xScreenWidth - stringWidth >> 1, y0 + (ht - fH >> 1));
    q2d.show(title);
    quads.update(q2d.m_tscale);
  }

  /*
   * setAlpha.
   */
  final public void setAlpha(float alpha) { m_group.setAlphaFactor(alpha); }

  /*
   * update.
   */
  public void update() { m_sprites.update(); }
}
