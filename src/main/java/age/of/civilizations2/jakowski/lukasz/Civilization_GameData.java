/*
 * Holds a civ's game data beside the main Civilization fields: aggression, war plans, vassals,
 * leader, skill points, report lines and loan debt. The vassal list keeps one entry for each
 * vassal civ. The size fields are set to their list's size after each change made here or in the
 * diplomacy code.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class Civilization_GameData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected float civAggresionLevel = 0.0f;
	protected final Plans civPlans = new Plans();
	protected final List<Vassal> lVassals = new ArrayList<>();
	protected int iVassalsSize = 0;
	/**
	 * Null until setLeader is called.
	 */
	protected LeaderOfCiv_GameData leaderData = null;
	protected final Skills skills = new Skills();
	protected List<String> reportData = new ArrayList<>();
	// Money the civ owes on its loans.
	protected long iLoan = 0L;

	protected final void setLeader(LeaderOfCiv_GameData leader) {
		leaderData = leader;
	}

	protected final void addVassal(int civID) {
		// Removing first keeps one entry per vassal, so adding a civ twice does not list it twice.
		removeVassal(civID);
		lVassals.add(new Vassal(civID));
		// Updated after each change so it matches lVassals.size().
		iVassalsSize = lVassals.size();
	}

	protected final void removeVassal(int civID) {
		lVassals.removeIf(vassal -> vassal.iCivID == civID);
		iVassalsSize = lVassals.size();
	}

	static class Vassal implements Serializable {
		private static final long serialVersionUID = 1L;
		protected final int iCivID;

		protected Vassal(int civID) {
			iCivID = civID;
		}
	}

	static class Plans implements Serializable {
		private static final long serialVersionUID = 1L;
		protected final List<WarPreparation> warPreparations = new ArrayList<>();
		/**
		 * Plans does not update this itself; whoever adds a preparation must set it, as
		 * acceptPrepareForWar does.
		 */
		protected int iWarPreparationsSize = 0;
	}

	static class WarPreparation implements Serializable {
		private static final long serialVersionUID = 1L;
		protected final int onCivID;
		protected int iNumOfTurnsLeft;

		protected WarPreparation(int onCivID, int turns) {
			this.onCivID = onCivID;
			iNumOfTurnsLeft = turns;
		}
	}

	// Points put into each skill.
	static class Skills implements Serializable {
		private static final long serialVersionUID = 1L;
		protected int POINTS_ADMINISTRATION, POINTS_COLONIZATION, POINTS_ECONOMY_GROWTH, POINTS_INCOME_PRODUCTION,
			POINTS_INCOME_TAXATION, POINTS_MILITARY_UPKEEP, POINTS_POP_GROWTH, POINTS_RESEARCH;
	}
}
