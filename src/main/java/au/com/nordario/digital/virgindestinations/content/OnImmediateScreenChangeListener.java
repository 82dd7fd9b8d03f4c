package au.com.nordario.digital.virgindestinations.content;

/**
 * Two callbacks, one for entering a screen and one for leaving it.
 */
public interface OnImmediateScreenChangeListener {
	void onImmediateScreenEnter();

	void onImmediateScreenExit();
}
