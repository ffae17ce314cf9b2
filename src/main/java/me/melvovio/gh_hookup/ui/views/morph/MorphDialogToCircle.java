package me.melvovio.gh_hookup.ui.views.morph;

/**
 * Return transition: the card shrinks back into the circle and its content fades out.
 */
public class MorphDialogToCircle extends MorphCircleToDialog {

    public MorphDialogToCircle() {
        super(true);
    }
}
