/*
 * Abstract BaseClickable that adds a type parameter T and declares no members.
 */
package app.ui.base;

public abstract class GenericClickable<T> extends BaseClickable {
}
