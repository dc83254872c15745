package se.cytatia.bim.adapter;

/**
 * A button inside a list row, by row position.
 */
public interface OnClickBimListener {

    public void onClick(int position);

}
