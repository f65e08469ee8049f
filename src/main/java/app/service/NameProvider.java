/*
 * Contract for an object that supplies a tag string.
 */
package app.service;

public interface NameProvider {
    String tag();
}
