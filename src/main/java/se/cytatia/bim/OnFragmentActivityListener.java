package se.cytatia.bim;

/**
 * What every bim host activity offers the fragments it holds.
 */
public interface OnFragmentActivityListener {

	public void enableProgressBar(boolean enable);

	/**
	 * A fragment is done; the code is one of constants/FinishMsgId.
	 */
	public void onFinish(int code);

}
