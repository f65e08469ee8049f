/*
 * Empty abstract root class, extended by BaseClickable.
 */
package app.ui.base;

public abstract class ViewBase {

}
