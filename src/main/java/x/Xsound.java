/*
 * Keeps a linked list of sound entries, each wrapping one media Player built from a file name, and
 * plays them on numbered channels. findSound finds or creates an entry, and the play methods set
 * its channel and repeats and then call start. start refuses while xSoundOff or m_pause is set. At
 * end of media, playerUpdate repeats the entry, starts its queued m_playNext, or under m_nomix
 * restarts another entry still marked playing.
 */
package x;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Xsound
extends X
implements PlayerListener
{
    /**
     * When set, playBackground starts nothing while any entry is marked playing. An ending entry
     * also restarts the player of the first other entry still marked playing, if there is one,
     * instead of repeating or running its queue.
     */
    public static boolean m_nomix;
    public static boolean m_pause;
    public static Xsound  m_sounds;
    public Player         m_player;
    public String         m_filename;
    public Xsound         m_next;
           /**
            * Entry to start when this one ends with no repeats left; playMultiple may point it at
            * this entry itself.
            */
           Xsound         m_playNext;
    public boolean        m_playing;

           int            m_channel;
           /**
            * Repeats still owed, set by the channel play methods to the requested count minus one.
            */
           int            m_rpt;


    public Xsound()
    {
    }

    /**
     * Empties the list. Each entry is unlinked first, then its listener is removed so no later
     * player event reaches it, then it is stopped and its player released.
     */
    public static void dispose()
    {
        while (m_sounds != null)
        {

            final Xsound s = m_sounds;

            m_sounds = m_sounds.m_next;

            try
            {
                s.m_player.removePlayerListener(s);
            }
            catch (final Throwable e)
            {
            }

            s.stop();

            try
            {
                m_sys.xAudioRelease(s.m_player);
            }
            catch (final Throwable e)
            {
            }
        }
    }

    /**
     * Linear search by file name; a match whose player failed to load is loaded again. A new entry
     * is prepended even if loading fails, and its null player is then ignored by start.
     */
    static final Xsound findSound(final String filename)
    {

        for (Xsound s = m_sounds; s != null; s = s.m_next)
        {

            if (!s.m_filename.equals(filename))
            {
                continue;
            }

            if (s.m_player == null)
            {
                s.loadSound(filename);
            }

            return s;
        }

        final Xsound s = new Xsound();

        s.loadSound(filename);

        s.m_next = m_sounds;
        m_sounds = s;

        return s;
    }

    public static final Xsound isPlaying(final int channel)
    {

        for (Xsound s = m_sounds; s != null; s = s.m_next)
        {

            if (s.m_channel == channel && s.m_playing)
            {
                return s;
            }
        }

        return null;
    }

    /**
     * A .ogg name selects the ogg type and drops its four-character extension, so "music.ogg"
     * opens "music". m_filename keeps the full name so findSound still matches it.
     */
    private final void loadSound(String filename)
    {

        try
        {
            m_filename = filename;

            String fmt = "audio/x-wav";

            if (filename.endsWith(".ogg"))
            {
                fmt = "audio/ogg";
                filename = filename.substring(0, filename.length() - 4);
            }

            m_player = Manager.createPlayer(filename, fmt);
        }
        catch (final Throwable e)
        {
        }
    }

    /**
     * Returns null while sound is off or paused. If the same file is already on the channel it is
     * rewound rather than restarted; a different one is stopped, which drops its repeats and
     * queue.
     */
    public static Xsound play(final int channel, final String filename, final int repeat)
    {

        Xsound s = null;

        if (!xSoundOff && !m_pause)
        {

            s = isPlaying(channel);

            if (s != null && s.m_playing)
            {
                if (s.m_filename.equals(filename))
                {
                    s.m_player.setMediaTime(0L);
                    return s;
                }

                s.stop();
            }

            s = Xsound.findSound(filename);
            // If the found entry is already playing elsewhere, start returns at once, but its
            // channel and repeats are still reassigned here.
            s.m_channel = channel;
            s.m_rpt = repeat - 1;
            s.start();
        }

        return s;
    }

    static public Xsound play(final String filename)
    {

        Xsound s = null;

        if (!xSoundOff && !m_pause)
        {
            s = Xsound.findSound(filename);
            s.start();
        }

        return s;
    }

    public static void playBackground(final String filename)
    {

        if (!m_nomix)
        {
            play(filename);
            return;
        }

        for (Xsound s = m_sounds; s != null; s = s.m_next)
        {
            if (s.m_playing)
            {
                return;
            }
        }

        play(filename);
    }

    /**
     * Unlike play, the same file already on the channel keeps running without being rewound.
     */
    public static void playIfNotPlaying(final int channel, final String filename, final int repeat)
    {
        if (xSoundOff || m_pause)
        {
            return;
        }

        final Xsound s = isPlaying(channel);

        if (s == null || !s.m_filename.equals(filename))
        {
            play(channel, filename, repeat);
        }
    }

    /**
     * While the entry plays it queues itself, so it plays once more when it ends; repeated calls
     * only set the same link again.
     */
    static public void playMultiple(final String filename)
    {

        if (xSoundOff || m_pause)
        {
            return;
        }

        final Xsound s = findSound(filename);

        if (s.m_playing)
        {
            s.m_playNext = s;
        }
        else
        {
            s.start();
        }
    }

    /**
     * On a busy channel the new entry is queued behind the current one, with its channel and
     * repeats set ahead of time for playerUpdate.
     */
    public static void playNext(final int channel, final String filename, final int repeat)
    {

        if (xSoundOff || m_pause)
        {
            return;
        }

        final Xsound s1 = isPlaying(channel);

        if (s1 == null)
        {
            play(channel, filename, repeat);
        }
        else
        {
            final Xsound s2 = findSound(filename);

            s1.m_playNext = s2;
            s2.m_rpt = repeat - 1;
            s2.m_channel = channel;
        }
    }

    static public void stopAll()
    {
        for (Xsound s = m_sounds; s != null; s = s.m_next)
        {
            if (s.m_playing)
            {
                s.stop();
            }
        }
    }

    /**
     * Events are matched by reference against END_OF_MEDIA, and all other events are ignored.
     */
    public void playerUpdate(final Player player, final String event, final Object eventData)
    {
        if (event == PlayerListener.END_OF_MEDIA)
        {

            m_playing = false;

            if (m_nomix)
            {
                for (Xsound s = m_sounds; s != null; s = s.m_next)
                {
                    if (s.m_playing)
                    {
                        try
                        {
                            s.m_player.start();
                        }
                        catch (final Throwable e)
                        {
                        }
                        return;
                    }
                }
            }

            // Repeats come before the queue, which runs only once m_rpt reaches zero and stays set
            // through them.
            if (m_rpt != 0)
            {
                // start clears m_playNext, so the queued entry is saved and restored around the
                // call.
                final Xsound next = m_playNext;
                m_rpt--;
                start();
                m_playNext = next;
            }
            else if (m_playNext != null)
            {

                /* PLAY NEXT ON QUEUE */

                m_playNext.start();
            }
        }
    }

    /**
     * Sets m_playing and clears the queue before the player starts. Refused when sound is off or
     * paused, when the entry is already playing, or when it has no player.
     */
    public void start()
    {

        if (xSoundOff || m_pause)
        {
            return;
        }

        if (m_playing)
        {
            return;
        }

        if (m_player == null)
        {
            return;
        }

        m_playing = true;
        m_playNext = null;

        try
        {
            m_player.setLoopCount(m_rpt);
            m_player.start();
        }
        catch (final Throwable e)
        {
        }
    }

    public void stop()
    {

        if (m_player == null)
        {
            return;
        }

        // Zeroing the repeats and queue keeps a stopped entry from repeating or handing off.
        // m_playing is cleared only if the player's stop did not throw.
        try
        {
            m_rpt = 0;        /* STOP THE LOOP COUNT */
            m_playNext = null;
            m_player.stop();
            m_playing = false;
        }
        catch (final Throwable e)
        {
        }
    }
}
