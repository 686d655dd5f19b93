/*
 * getName and getPhoneNumber only read back the pair's key and value. The constructor always
 * passes 0 as the pair's third argument.
 */
package unnamed;

/**
 * One phone contact: the name is the pair's key, the phone number its value, so contacts sort by
 * name with KeyValuePair's Chinese collation.
 */
public class ContactInfo extends KeyValuePair {

    public ContactInfo(String name, String phoneNumber) {
        super(name, phoneNumber, 0);
    }

    public String getName() {
        return getKey();
    }

    public String getPhoneNumber() {
        return getValue();
    }
}
