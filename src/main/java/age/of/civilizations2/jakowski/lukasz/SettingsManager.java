/*
 * Holds two instance flags, both false until something sets them.
 */
package age.of.civilizations2.jakowski.lukasz;

class SettingsManager {
	protected boolean CONTINUOUS_RENDERING = false;
	protected boolean CONFIRM_NO_ORDERS = false;
}
