/*
 * Abstract ViewBase subtype that also implements View.OnClickListener, leaving onClick to its
 * subclasses.
 */
package app.ui.base;

import android.view.View;

public abstract class BaseClickable extends ViewBase implements View.OnClickListener {
}
