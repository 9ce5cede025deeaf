// Stand-in for the sound device: nothing is played.
package age.of.civilizations2.jakowski.lukasz;

class SoundsManager {
	protected static final int SOUND_CLICK3 = 3;
	protected static final float PERC_VOLUME_SELECT_PROVINCE = 0.5f;

	protected final void playSound(int sound, float volume) {}
}
