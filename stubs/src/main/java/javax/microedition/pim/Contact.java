/*
 * Stand-in for the JSR-75 contact (see PIM): the members MoMID calls, with the JSR-75 values.
 */
package javax.microedition.pim;

public interface Contact {
    int ADDR = 100;
    int EMAIL = 103;
    int NAME = 106;
    int NOTE = 108;
    int ORG = 109;
    int TEL = 115;
    int TITLE = 116;

    int ATTR_NONE = 0;
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_PREFERRED = 128;

    int NAME_GIVEN = 1;
    int ADDR_STREET = 2;
    int ADDR_POSTALCODE = 5;

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void commit();
}
