package x;

/*
 * Stroke key (always called in sequence pressed-released).
 * Mouse (pressed (pressed, [dragged], released)?)
 */
public class Xevent {
  public int m_dx, m_dy;
  public int m_key;
  public int m_x, m_y;  // mouse coords
  public boolean m_new;

  // handle
  static Xevent head;
  public Xevent m_next;
  static Xevent tail;

  // init
  public static void init() {
    // A one-node ring whose sentinel points to itself; any pending events are dropped.
    head = new Xevent();
    head.m_next = head;
    tail = head;
  }

  // add event
  static public void xEventAdd(int key, boolean b, int x, int y, int dx, int dy) {
    // create or restore event
    Xevent es = tail;
    if (!b) {
      // only one key released of the same type
      if (es.m_key == key && key != 0 && !es.m_new) {
        es.m_key = 0; // ignore
        return;
      }
      key = 0;
    }
    if (es.m_new) {
      // merge consecutive drag events
      if (key == X.KEY_DRAG && es.m_key == X.KEY_DRAG) {
        es.m_dx += dx;
        es.m_dy += dy;
        es.m_x = x;
        es.m_y = y;
        return;
      }
      // allocate
      Xevent ee = es.m_next;
      // Reuse the next node only if it is consumed and not head; otherwise insert a new one, so
      // the ring only grows.
      if (ee.m_new || ee == head) {
        ee = new Xevent();
        ee.m_next = es.m_next;
        es.m_next = ee;
      }
      es = ee;
    }

    // fill
    es.m_key = key;
    es.m_x = x;
    es.m_y = y;
    es.m_dx = dx;
    es.m_dy = dy;
    es.m_new = true;

    // update
    tail = es;
  }

  // get event
  static public Xevent xEventGet() {
    Xevent es = head;
    // head may be already consumed; look one node further.
    if (!es.m_new) {
      es = es.m_next;
      if (es.m_new) {
        head = es;
      } else {
      // fail
        return null;
      }
    }
    es.m_new = false;
    return es;
  }
  
  static public Xevent xEventLast() { return head; }
}
