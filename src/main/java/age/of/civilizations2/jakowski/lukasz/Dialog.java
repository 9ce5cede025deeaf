package age.of.civilizations2.jakowski.lukasz;

// The dialogs the game can show; CFG.iDialogType holds the shown one.
class Dialog {
	// Offers to open CFG.GO_TO_LINK.
	protected static final int GO_TO_LINK = 0;
}
