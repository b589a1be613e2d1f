/*
 * Stand-in, not the real thing: a small replacement for the ksoap2 library (not served here).
 * A SOAP method call: the method element in its namespace and its properties in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String mNamespace;

    final String mName;

    final List<String> mPropertyNames = new ArrayList<String>();

    final List<Object> mPropertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public SoapObject addProperty(String name, Object value) {
        mPropertyNames.add(name);
        mPropertyValues.add(value);
        return this;
    }
}
