// Stand-in for the game's AI: the computer civs plan nothing here.
package age.of.civilizations2.jakowski.lukasz;

class AI {
	// Provinces that can be held (land ones); Game_NextTurnUpdate counts them.
	protected int PLAYABLE_PROVINCES = 1;

	protected final void updateExpand() {}
}
