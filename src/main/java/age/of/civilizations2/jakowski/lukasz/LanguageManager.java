/*
 * Loads two libGDX I18N bundles from internal files, one for interface texts and one for
 * civilization names by tag, and looks keys up in them.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.I18NBundle;

class LanguageManager {
	private final I18NBundle bundle = I18NBundle.createBundle(Gdx.files.internal("game/languages/Bundle"));
	private final I18NBundle civilizations = I18NBundle.createBundle(Gdx.files.internal("game/languages/civilizations/Bundle"));

	protected final String get(String key) { return bundle.get(key); }
	protected final String getCiv(String tag) { return civilizations.get(tag); }
}
