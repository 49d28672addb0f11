/*
 * Callback for a dialog's OK button; BaseActivity declares a method with the same signature, which
 * finishes the screen.
 */
package in.wellenix.sellqwik.screens;

public interface DialogClickListener {
	void okClicked();
}
