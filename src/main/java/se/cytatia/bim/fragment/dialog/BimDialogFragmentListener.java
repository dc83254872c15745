package se.cytatia.bim.fragment.dialog;

/**
 * The answer of a bim dialog fragment.
 */
public interface BimDialogFragmentListener {

	public void onPositiveButton();

	public void onNegativeButton();

	public void onDismiss();

}
