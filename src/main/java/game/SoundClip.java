/*
 * Holds one loaded sound's bytes, its priority and its format code.
 */
package game;

final class SoundClip
{

    SoundClip()
    {
        data = null;
        type = 0;
    }

    public byte data[];
    public byte priority = 0;
    public byte type; //1-Amr 2-Midi
}
