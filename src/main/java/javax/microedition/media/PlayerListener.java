package javax.microedition.media;

/**
 * Receives player events; END_OF_MEDIA is compared by reference.
 */
public interface PlayerListener {
  String END_OF_MEDIA = "endOfMedia";

  void playerUpdate(Player player, String event, Object eventData);
}
