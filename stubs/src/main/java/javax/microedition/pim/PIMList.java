/*
 * Stand-in for the JSR-75 PIM list (see PIM): the members MoMID calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items();

    int stringArraySize(int field);

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int field, int element);

    void close();
}
