// Replacement for MultiContactPicker's RxContacts, which the registry does not serve: holds the phone number type.
package com.wafflecopter.multicontactpicker;

public final class RxContacts {
    private RxContacts() {
    }

    public static class PhoneNumber {
        private final String number;

        public PhoneNumber(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
