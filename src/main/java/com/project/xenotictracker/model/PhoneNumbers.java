/*
 * Stores three numbers that only the constructor sets. With no getters or setters, the values
 * leave the object through JSON serialization, which reads the fields directly.
 */
package com.project.xenotictracker.model;

/** The SOS numbers to save, sent as JSON in the "phoneNumbers" field. */
public class PhoneNumbers {

    private String number1;
    private String number2;
    private String number3;

    public PhoneNumbers(String number1, String number2, String number3) {
        this.number1 = number1;
        this.number2 = number2;
        this.number3 = number3;
    }
}
