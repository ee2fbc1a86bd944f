package common;

import android.widget.ImageView;

/** A cell of the board: its view, the view's id and its drawable, which is its type. */
public class GameCell {
    public ImageView view;
    public int id;
    public int type;
}
