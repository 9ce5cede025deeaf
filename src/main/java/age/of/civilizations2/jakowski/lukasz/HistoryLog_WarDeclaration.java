/*
 * History line with language key HistoryLog_WarDeclaration, linking two civs.
 */
package age.of.civilizations2.jakowski.lukasz;

class HistoryLog_WarDeclaration extends HistoryLog {
	protected HistoryLog_WarDeclaration(int civA, int civB) {
		super("HistoryLog_WarDeclaration", civA, civB);
	}
}
