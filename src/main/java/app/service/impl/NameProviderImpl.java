/*
 * NameProvider whose tag() returns a constant empty string.
 */
package app.service.impl;

import app.service.NameProvider;

public class NameProviderImpl implements NameProvider {

    public String tag = NameProviderImpl.class.getSimpleName();

    @Override
    public String tag() {
        return "";
    }
}
