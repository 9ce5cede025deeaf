package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

// A leader and the civilizations (by tag) it may lead.
class Leader_GameData {
	protected final List<String> lCivs = new ArrayList<>();
	protected LeaderOfCiv_GameData leaderOfCiv;

	protected final void addCiv(String tag) { lCivs.add(tag); }
	protected final void setLeaderOfCiv(LeaderOfCiv_GameData leader) { leaderOfCiv = leader; }
}
