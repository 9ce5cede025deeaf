/*
 * A serializable record of a leader's name, tag, and a day, month and year, each set on its own;
 * only the name can be read back.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;

class LeaderOfCiv_GameData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sName, sTag;
	private int iDay, iMonth, iYear;

	protected final String getName() { return sName; }
	protected final void setName(String name) { sName = name; }
	protected final void setTag(String tag) { sTag = tag; }
	protected final void setDay(int day) { iDay = day; }
	protected final void setMonth(int month) { iMonth = month; }
	protected final void setYear(int year) { iYear = year; }
}
