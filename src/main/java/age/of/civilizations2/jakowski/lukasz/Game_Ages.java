/*
 * The age of a year is the last age whose beginning year it has reached; 1500 gives 2.
 */
package age.of.civilizations2.jakowski.lukasz;

class Game_Ages {
	// The year each age begins.
	private final int[] lBeginningYears = {-10000, 500, 1450, 1750, 1900};

	protected final int getAgeOfYear(int year) {
		int age = 0;
		while(age + 1 < lBeginningYears.length && year >= lBeginningYears[age + 1]) {
			++age;
		}
		return age;
	}
}
