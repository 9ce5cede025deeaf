/*
 * History line with language key HistoryLog_IsVassal, linking two civs.
 */
package age.of.civilizations2.jakowski.lukasz;

class HistoryLog_IsVassal extends HistoryLog {
	protected HistoryLog_IsVassal(int civA, int civB) {
		super("HistoryLog_IsVassal", civA, civB);
	}
}
