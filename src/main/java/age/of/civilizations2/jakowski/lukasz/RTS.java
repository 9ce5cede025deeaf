package age.of.civilizations2.jakowski.lukasz;

// The turn's clock: it runs while the player gives orders and stops once the player is ready.
class RTS {
	protected static boolean PAUSE = false;
	protected static long lTurnStartTime = System.currentTimeMillis();

	protected static final void pauseUnpauseM() {
		PAUSE = !PAUSE;
	}

	protected static final void resetTimeM() {
		lTurnStartTime = System.currentTimeMillis();
	}
}
