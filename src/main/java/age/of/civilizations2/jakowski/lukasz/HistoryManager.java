/*
 * Keeps history logs in the order they are added, stamping each with the current
 * Game_Calendar.TURN_ID.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

class HistoryManager {
	protected final List<HistoryLog> lHistory = new ArrayList<>();

	protected final void addHistoryLog(HistoryLog log) {
		log.iTurnID = Game_Calendar.TURN_ID;
		lHistory.add(log);
	}
}
